/*
 * Finds blood donors near a stored location, filtered by blood group, gender, state and city, and
 * shows them as a list of cards. The spinners, the blood group buttons and the distance screen's
 * result each start a SearchDonors task. That task posts a JSON request through Networking and
 * rebuilds userList from the JSON array it gets back, and its onPostExecute hands the list to a
 * fresh VerticalAdapter. Picking a state first runs LoadCity, which refills the city spinner and
 * then searches again. Tapping a card opens Profile, and its call icon dials the donor once
 * CALL_PHONE is granted.
 */
package com.bl.raktam;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Search extends AppCompatActivity implements View.OnClickListener {

    /**
     * Blood group code sent as "src". Codes 0 to 7 match the labels in onBindViewHolder (0 A+, 1
     * O+, 2 B+, 3 AB+, 4 A-, 5 O-, 6 B-, 7 AB-), and the all button sets 20. It starts at 0, so
     * the search run from onCreate sends the A+ code.
     */
    int _bloodgroup=0;
    /**
     * Replaced by a new list on the background thread of each search. Each adapter is built around
     * whichever list is current when onPostExecute runs.
     */
    ArrayList<UserModel> userList = new ArrayList<>();
    TextView aplus,oplus,bplus,abplus,aminus,bminus,abminus,ominus,all;
    private SharedPreferences sharedPreferences;
    /**
     * Read once in onCreate from preferences and sent unchanged as strings. lat and lng default to
     * an empty string when never stored.
     */
    String lat,lng,id,radius;
    RadioButton male,female;
    Spinner state;
    Spinner city;
    /**
     * Spinner indexes. 0 is the placeholder entry in both lists, and when nothing is picked the
     * request sends that placeholder text as the state or city.
     */
    int statePosition=0,cityPosition=0;
    /**
     * Always begins with the "Select City" placeholder at index 0. LoadCity replaces the whole
     * list rather than editing it.
     */
    ArrayList<String> citylist = new ArrayList<String>();
    /**
     * Index 0 is a placeholder. The state spinner's position indexes straight into this array, and
     * the chosen name goes both into the LoadCity request and into the search's state field.
     */
    String []states={"Select State","Andaman & Nicobar Islands","Andhra Pradesh","Arunachal Pradesh","Assam","Bihar","Chandigarh","Chhattisgarh","Dadra & Nagar Haveli","Daman & Diu","Delhi","Goa","Gujarat","Haryana","Himachal Pradesh","Jammu & Kashmir","Jharkhand","Karnataka","Kerala","Lakshadweep","Madhya Pradesh","Maharastra","Manipur","Meghalaya","Mizoram","Nagaland","Orissa","Pondicherry","Punjab","Rajasthan","Sikkim","Tamil Nadu","Tripura","Uttar Pradesh","Uttarakhand","West Bengal"};

    /**
     * Holds whichever adapter was built last. The state spinner keeps its own adapter after this
     * field moves on to a city one.
     */
    ArrayAdapter<String> dataAdapter ;
    private RecyclerView vertical_recycler_view;
    /**
     * Raw response text shared by both task types. When a request fails it holds the exception
     * message instead.
     */
    String res;

    /**
     * Wires the views, reads the stored location, id and radius, fills both spinners and runs one
     * search straight away. radius defaults to "5" when nothing is stored, and the subtitle shows
     * whatever value was read.
     */
    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        citylist.add("Select City");
        state = findViewById(R.id.state);
        city = findViewById(R.id.city);
        aplus = findViewById(R.id.aplus);
        oplus = findViewById(R.id.oplus);
        bplus = findViewById(R.id.bplus);
        abplus = findViewById(R.id.abplus);
        aminus = findViewById(R.id.aminus);
        bminus = findViewById(R.id.bminus);
        ominus = findViewById(R.id.ominus);
        abminus = findViewById(R.id.abminus);
        aplus.setOnClickListener(this);
        bplus.setOnClickListener(this);
        oplus.setOnClickListener(this);
        abplus.setOnClickListener(this);
        aminus.setOnClickListener(this);
        bminus.setOnClickListener(this);
        abminus.setOnClickListener(this);
        ominus.setOnClickListener(this);
        all = findViewById(R.id.all);
        all.setOnClickListener(this);

        // The all choice is hidden, so from this point only the eight group buttons set
        // _bloodgroup.
        all.setVisibility(View.GONE);
        male = findViewById(R.id.male);
        female = findViewById(R.id.female);
        male.setOnClickListener(this);
        female.setOnClickListener(this);
        sharedPreferences = getSharedPreferences("BLDFF", MODE_PRIVATE);
        lat = sharedPreferences.getString("LAT","");
        lng = sharedPreferences.getString("LND","");
        id = sharedPreferences.getString("ID","");
        radius=sharedPreferences.getString("RADIUS","5");
        getSupportActionBar().setSubtitle("Search within "+radius+" km");
        vertical_recycler_view = findViewById(R.id.vertical_recycler_view);

        dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, states);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        state.setAdapter(dataAdapter);


        // dataAdapter is reassigned, so from here it refers to the city spinner's adapter over the
        // current citylist.
        dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, citylist);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        city.setAdapter(dataAdapter);

        // Selecting a real state loads its cities. The placeholder at 0 only records the position
        // and starts no load.
        state.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                statePosition=position;
                if(statePosition!=0)
                {
                    new LoadCity(states[statePosition]).execute();
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        // Picking a real city searches again. Choosing the placeholder only records the position,
        // so the last results stay on screen.
        city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                cityPosition=position;
                if(cityPosition!=0)
                {
                    new SearchDonors().execute();
                }

            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        // Runs with the starting filters: group code 0, the gender of whichever radio button is
        // checked, and the placeholder state and city.
        new SearchDonors().execute();
    }

    /**
     * Posts one search request and rebuilds userList from the reply. The gender is captured on the
     * UI thread in the constructor. Blood group, state, city and radius are read only when
     * doInBackground runs.
     */
    private class SearchDonors extends AsyncTask<Void, Void, Void> {
        String gender="";
        boolean failed=false;
        ProgressDialog progressDialog;
        public SearchDonors()
        {
            // Gender is "1" only when male is checked. Any other state, including neither button
            // checked, sends "0".
            if(male.isChecked())
                gender="1";
            else
                gender="0";
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Search.this);
            progressDialog.setMessage("Searching...");
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A new adapter and layout manager are set after every search, so the list is rebuilt
            // from scratch each time.
            VerticalAdapter verticalAdapter = new VerticalAdapter(userList);
            RecyclerView.LayoutManager verticalLayoutManager
                    = new LinearLayoutManager(Search.this, RecyclerView.VERTICAL, false);
            vertical_recycler_view.setLayoutManager(verticalLayoutManager);
            vertical_recycler_view.setAdapter(verticalAdapter);
            progressDialog.dismiss();
            // failed is set only by the parsing step, so a failed request surfaces here through
            // its unparsable response text.
            if(failed)
                Toast.makeText(Search.this, "Search Failed", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try
            {
                // The whole filter goes as one JSON string under the x-data key of the map given
                // to Networking.Post.
                HashMap<String, String> h = new HashMap<>();
                JSONObject json = new JSONObject();

                json.put("src",""+_bloodgroup);
                json.put("api","search");
                json.put("lng",lng);
                json.put("lat",lat);
                json.put("id",id);
                json.put("gender",gender);
                json.put("state",states[statePosition]);
                // LoadCity resets cityPosition to 0 whenever it finishes, which keeps this index
                // within the new citylist.
                json.put("city",citylist.get(cityPosition));
                // radius is sent as text, for example "5", not as a number.
                json.put("range",radius);


                h.put("x-data", json.toString());
                Networking c = new Networking(Search.this);
                res = c.Post(h);
            }
            catch (Exception e)
            {
                // On failure res holds the exception text. Parsing it below then fails, which
                // leaves the list empty and shows "Search Failed".
                res = e.getMessage();
            }
            try
            {
                // A new list is made before parsing, so the shown adapter keeps its own list and any
                // failure shows an empty one. A row missing a key ends the loop, and rows parsed
                // before it stay.
                userList = new ArrayList<>();
                // Any reply that is not a JSON array throws here and counts as a failure.
                JSONArray jsonarray = new JSONArray(res);
                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject jsonobject = jsonarray.getJSONObject(i);
                    UserModel u = new UserModel();
                    u.id=jsonobject.getString("id");
                    u.email=jsonobject.getString("email");
                    // The reply key for the address is "addressx", not "address".
                    u.address=jsonobject.getString("addressx");
                    u.name=jsonobject.getString("name");
                    u.state=jsonobject.getString("state");
                    u.city=jsonobject.getString("city");
                    u.mobile=jsonobject.getString("mobile");
                    u.bloodgroup=jsonobject.getString("bloodgroup");
                    u.lastdate=jsonobject.getString("lastdate");
                    u.profilepic=jsonobject.getString("profilepic");
                    // distance stays text here. onBindViewHolder parses it as a double for
                    // display.
                    u.distance=jsonobject.getString("distance");
                    u.diseasedesc=jsonobject.getString("diseasedesc");
                    u.blooddonatebefore=jsonobject.getString("blooddonatebefore");
                    userList.add(u);
                }
            }
            catch (Exception e)
            {
                failed=true;
                res = e.getMessage();
            }



            return null;
        }
    }

    /**
     * Fetches the cities of one state, swaps in a new citylist and city adapter, and then runs a
     * search. The state name is fixed when the spinner listener builds the task.
     */
    private class LoadCity extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        String name="";
        boolean failed=false;
        public LoadCity(String name) {
            this.name=name;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Search.this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if(failed)
                Toast.makeText(Search.this, "Cities Not Loaded", Toast.LENGTH_SHORT).show();
            // Reset before the new adapter is set, so the next search indexes the new list at its
            // placeholder instead of at a position from the old list.
            cityPosition=0;
            dataAdapter = new ArrayAdapter<String>(Search.this,
                    android.R.layout.simple_spinner_item, citylist);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            city.setAdapter(dataAdapter);
            // A search runs even when the cities failed to load, using the chosen state and the
            // placeholder city.
            new SearchDonors().execute();
        }

        @Override
        protected Void doInBackground(Void... params) {


            try
            {
                HashMap<String, String> h = new HashMap<>();
                JSONObject json = new JSONObject();
                // The request carries the state name exactly as it appears in states, for example
                // "Tamil Nadu".
                json.put("name",name);
                json.put("api","getcity");
                h.put("x-data", json.toString());
                Networking c = new Networking(Search.this);
                res = c.Post(h);
            }
            catch (Exception e)
            {
                res = e.getMessage();
            }
            // A new list is made even when the request failed, so the placeholder always stays at
            // index 0 and the list may hold nothing else. The shown spinner keeps the old list.
            citylist = new ArrayList<String>();
            citylist.add("Select City");
            try
            {
                JSONArray jsonarray = new JSONArray(res);
                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject jsonobject = jsonarray.getJSONObject(i);
                    // Each element must have a city_name. An element without one ends the loop,
                    // and the cities read before it are kept.
                    citylist.add(jsonobject.getString("city_name"));
                }


            }

            catch (Exception e)
            {
                failed=true;
            }

            return null;
        }
    }



    /**
     * Resets all nine group buttons, the hidden all button included, to the unselected background
     * and dark text before onClick highlights the new choice.
     */
    private void clearAll()
    {
        all.setBackground(getResources().getDrawable(R.drawable.nonselected));
        aplus.setBackground(getResources().getDrawable(R.drawable.nonselected));
        bplus.setBackground(getResources().getDrawable(R.drawable.nonselected));
        abplus.setBackground(getResources().getDrawable(R.drawable.nonselected));
        oplus.setBackground(getResources().getDrawable(R.drawable.nonselected));
        aminus.setBackground(getResources().getDrawable(R.drawable.nonselected));
        bminus.setBackground(getResources().getDrawable(R.drawable.nonselected));
        abminus.setBackground(getResources().getDrawable(R.drawable.nonselected));
        ominus.setBackground(getResources().getDrawable(R.drawable.nonselected));

        all.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        aplus.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        bplus.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        abplus.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        oplus.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        aminus.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        bminus.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        ominus.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        abminus.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
    }


    /**
     * The gender buttons only move the check and start no search; the new gender applies from the
     * next search on. Each group button clears every highlight, marks itself, stores its code and
     * searches at once.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.male:male.setChecked(true);female.setChecked(false);break;
            case R.id.female:male.setChecked(false);female.setChecked(true);break;
            case R.id.all:
                clearAll();
                all.setBackground(getResources().getDrawable(R.drawable.selected));
                all.setTextColor(Color.WHITE);
                // 20 lies outside the 0 to 7 codes that the list labels.
                _bloodgroup=20;
                new SearchDonors().execute();
                break;
            case R.id.aplus:
                clearAll();
                _bloodgroup=0;
                aplus.setBackground(getResources().getDrawable(R.drawable.selected));
                aplus.setTextColor(Color.WHITE);
                new SearchDonors().execute();
                break;
            case R.id.oplus:
                clearAll();
                _bloodgroup=1;
                oplus.setBackground(getResources().getDrawable(R.drawable.selected));
                oplus.setTextColor(Color.WHITE);
                new SearchDonors().execute();
                break;
            case R.id.bplus:
                clearAll();
                _bloodgroup=2;
                bplus.setBackground(getResources().getDrawable(R.drawable.selected));
                bplus.setTextColor(Color.WHITE);
                new SearchDonors().execute();
                break;
            case R.id.abplus:
                clearAll();
                _bloodgroup=3;
                abplus.setBackground(getResources().getDrawable(R.drawable.selected));
                abplus.setTextColor(Color.WHITE);
                new SearchDonors().execute();
                break;
            case R.id.aminus:
                clearAll();
                _bloodgroup=4;
                aminus.setBackground(getResources().getDrawable(R.drawable.selected));
                aminus.setTextColor(Color.WHITE);
                new SearchDonors().execute();
                break;
            case R.id.bminus:
                clearAll();
                // The codes do not follow button order: B- is 6 and O- is 5, matching the labels
                // in onBindViewHolder.
                _bloodgroup=6;
                bminus.setBackground(getResources().getDrawable(R.drawable.selected));
                bminus.setTextColor(Color.WHITE);
                new SearchDonors().execute();
                break;
            case R.id.abminus:
                clearAll();
                _bloodgroup=7;
                abminus.setBackground(getResources().getDrawable(R.drawable.selected));
                abminus.setTextColor(Color.WHITE);
                new SearchDonors().execute();
                break;
            case R.id.ominus:
                clearAll();
                _bloodgroup=5;
                ominus.setBackground(getResources().getDrawable(R.drawable.selected));
                ominus.setTextColor(Color.WHITE);
                new SearchDonors().execute();
                break;

        }

    }

    /**
     * Shows one card per donor from the list passed in. It holds that list object, so a later
     * search that assigns a new userList does not change an adapter already built.
     */
    public class VerticalAdapter extends RecyclerView.Adapter<VerticalAdapter.MyViewHolder> {

        private List<UserModel> verticalList;

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView name, bloodgroup,unit;
            CardView main;
            ImageView call;
            ImageView imageview;
            public MyViewHolder(View view) {
                super(view);
                name =  view.findViewById(R.id.name);
                bloodgroup =  view.findViewById(R.id.bloodgroup);
                main =  view.findViewById(R.id.main);
                call =  view.findViewById(R.id.call);
                unit = view.findViewById(R.id.unit);
                imageview = view.findViewById(R.id.imageview);
            }
        }

        public VerticalAdapter(List<UserModel> verticalList) {
            this.verticalList = verticalList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycleview_row, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder( MyViewHolder holder, int position) {
            // m is final so that the two click listeners below can capture this row's donor.
            final UserModel m  = verticalList.get(position);
            // An empty or blank picture name shows the bundled nouser image. Otherwise the name is
            // appended to a fixed image base address and loaded by Picasso.
            if(m.profilepic.trim().equals(""))
            {
                Picasso.get().load(R.drawable.nouser).into(holder.imageview);
            }
            else
            {
                Picasso.get().load("https://images.example/blood/img/"+m.profilepic).into(holder.imageview);
            }
            holder.name.setText(m.name);
            // distance is shown with two decimals, for example "3.14159" becomes "Distance : 3.14
            // km".
            holder.unit.setText("Distance : "+String.format("%.2f",Double.parseDouble(m.distance))+" km");
                // The last donation date is added on a second line only when blooddonatebefore is
                // exactly "1".
                if(m.blooddonatebefore.equals("1"))
                {
                    holder.unit.append("\nLast Donation : "+m.lastdate);
                }



            // Maps the numeric group code to its label, using the same codes the group buttons
            // send as src.
            switch (Integer.parseInt(m.bloodgroup))
            {
                case 0:holder.bloodgroup.setText("Blood Group : A+");break;
                case 1:holder.bloodgroup.setText("Blood Group : O+");break;
                case 2:holder.bloodgroup.setText("Blood Group : B+");break;
                case 3:holder.bloodgroup.setText("Blood Group : AB+");break;
                case 4:holder.bloodgroup.setText("Blood Group : A-");break;
                case 5:holder.bloodgroup.setText("Blood Group : O-");break;
                case 6:holder.bloodgroup.setText("Blood Group : B-");break;
                case 7:holder.bloodgroup.setText("Blood Group : AB-");break;

            }

            // Both listeners are set again on every bind, so a recycled view always acts on the
            // donor now bound to it.
            holder.call.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v) {
                        calls(m.mobile);
                }

            });

            holder.main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    profile(m);
                }
            });
        }

        @Override
        public int getItemCount() {
            return verticalList.size();
        }

    }

    /**
     * Passes the donor's fields to Profile as string extras. The email key is "EMAIl" as written,
     * so the receiving screen must use the same spelling. lastdate, distance and id are not
     * passed.
     */
    private void profile(UserModel m)
    {
        Intent I = new Intent(this,Profile.class);
        I.putExtra("NAME",m.name);
        I.putExtra("MOBILE",m.mobile);
        I.putExtra("EMAIl",m.email);
        I.putExtra("PIC",m.profilepic);
        I.putExtra("BLOODGROUP",m.bloodgroup);
        I.putExtra("ADDRESS",m.address);
        I.putExtra("diseasedesc",m.diseasedesc);
        I.putExtra("state",m.state);
        I.putExtra("city",m.city);
        startActivity(I);
    }

    /**
     * Keeps the number across the permission prompt so onRequestPermissionsResult can dial it
     * after a grant. Only the latest number is kept.
     */
    String pendingMobile;
    /**
     * ACTION_CALL dials straight away and needs CALL_PHONE. Without that permission it shows the
     * request prompt under code 198, and the call waits for the answer.
     */
    private void calls(String mobile)
    {
        pendingMobile=mobile;
        try
        {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + mobile));
                startActivity(callIntent);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE},198);
            }
        }
        catch(Exception e)
        {
            Toast.makeText(this, "Call Failed", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  String permissions[],  int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 198: {
                // An empty result array counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    calls(pendingMobile);
                } else {
                    Toast.makeText(this, "Permission Not Granted", Toast.LENGTH_SHORT).show();

                }
                return;
            }
        }
    }

    /**
     * Up returns through onBackPressed. The range item opens MaximumDistance and waits for its
     * result under request code 100.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if(id == R.id.action_range){
            startActivityForResult( new Intent(this, MaximumDistance.class), 100);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,  Intent data) {
        // Only an OK result for code 100 changes radius. The value from the "R" extra updates the
        // subtitle and reruns the search, but this method does not store it in preferences.
        if (resultCode == RESULT_OK && requestCode == 100) {
            radius=data.getStringExtra("R");
            getSupportActionBar().setSubtitle("Search within "+radius+" km");
            new SearchDonors().execute();
        }
    }



    /**
     * Returns the last known location from the network provider if it is enabled, otherwise from
     * GPS. It returns null when there is no fix, when permission is missing or when an exception
     * occurs. Without fine location permission it asks under request code 1; with both providers
     * off it opens location settings. The listener ignores every update, so the result comes only
     * from getLastKnownLocation.
     */
    public Location getLocation() {
        Location location = null;
        if (ContextCompat.checkSelfPermission(Search.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);

                LocationListener locationListener = new LocationListener()
                {

                    @Override
                    public void onLocationChanged(Location location)
                    {

                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras)
                    {

                    }

                    @Override
                    public void onProviderEnabled(String provider)
                    {

                    }

                    @Override
                    public void onProviderDisabled(String provider)
                    {

                    }
                };

                boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                if (!isNetworkEnabled && !isGPSEnabled) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                } else {
                    if (isNetworkEnabled) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 10, locationListener);
                        if (locationManager != null) {
                            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        }
                    } else {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 10, locationListener);
                        Log.d("GPS", "GPS Enabled");
                        if (locationManager != null) {
                            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        } else {
            ActivityCompat.requestPermissions(Search.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        return location;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.rangex, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
