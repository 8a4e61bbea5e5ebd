/*
 * Drives the Search activity end to end under Robolectric against a DonorServer that answers from
 * stubs/donors.json on the port of the app's server_url. Before each test, start launches that
 * server and routes AsyncTask work to a paused executor, so a test chooses when background
 * searches run. It also registers Picasso's provider and seeds the signed-in preferences. open
 * launches whatever the manifest names as launcher, and settle drains the executor and main looper
 * until both are quiet. After that, the card helpers read the RecyclerView's laid-out children.
 */
package com.bl.raktam;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import donorserver.DonorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The 1000dp-tall screen gives the list room to lay out every card these tests expect, which
 * matters because cards reads only attached children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SearchTest {

    Application app;
    DonorServer server;
    /**
     * Submitted tasks wait here until runAll is called, so background work runs only where a test
     * or settle asks for it.
     */
    PausedExecutorService executor = new PausedExecutorService();

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new DonorServer(app.getString(R.string.server_url), "stubs/donors.json");
        // This must happen before any activity starts, so that every AsyncTask the app runs lands
        // in the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // setupContentProvider creates the provider and calls its onCreate, which gives
        // Picasso.get() the context it needs in the activities.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // A signed-in donor (id 10) near India Gate, as the app's sign-in leaves the preferences.
        app.getSharedPreferences("BLDFF", 0).edit()
                .putString("LAT", "28.6129").putString("LND", "77.2295").putString("ID", "10").commit();
    }

    @After
    public void stop() {
        // Frees the port so that the next test's fresh server can bind it.
        server.stop();
    }

    /** Opens the launcher activity as the app does and waits for its first search. */
    Search open() throws Exception {
        // The launcher is read from the manifest instead of naming Search, so the cast below fails
        // if the manifest launches another activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, resume and visible. settle then lets the
        // first search finish before the test looks at the list.
        Search search = (Search) Robolectric.buildActivity(main, launch).setup().get();
        settle();
        return search;
    }

    void settle() {
        // The non-short-circuit | evaluates both sides on every pass, so queued background tasks
        // still run when the looper is idle. The loop ends only when runAll found nothing and the
        // looper is idle, because a finished task can post to the looper and a looper task can
        // queue new work.
        while (executor.runAll() > 0 | !shadowOf(getMainLooper()).isIdle())
            shadowOf(getMainLooper()).idle();
    }

    List<View> cards(Search search) {
        RecyclerView list = search.findViewById(R.id.vertical_recycler_view);
        List<View> cards = new ArrayList<>();
        // Only children the RecyclerView has laid out are counted, so this reflects what is on
        // screen, not the adapter's item count.
        for (int i = 0; i < list.getChildCount(); i++)
            cards.add(list.getChildAt(i));
        return cards;
    }

    List<String> names(Search search) {
        List<String> names = new ArrayList<>();
        for (View card : cards(search))
            names.add(text(card, R.id.name));
        return names;
    }

    /**
     * Throws if id is absent from view or is not a TextView, which surfaces layout mismatches as
     * test errors.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Picasso decodes on its own threads and hands results over after 200 ms. */
    static void waitForPicture(ImageView picture) throws InterruptedException {
        // Runs up to ten rounds, each with a 100 ms real sleep for Picasso's threads and 250 ms of
        // looper time, enough to pass its handover delay. If no picture arrives after about a
        // second it returns silently, so callers assert the drawable themselves.
        for (int i = 0; i < 10 && picture.getDrawable() == null; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    @Test
    public void opensWithSubtitleSpinnersAndFirstSearch() throws Exception {
        Search search = open();
        // With no stored RADIUS the subtitle falls back to 5 km. At the seeded location only two
        // donors come back, ordered by distance.
        assertEquals("Search within 5 km", search.getSupportActionBar().getSubtitle());
        assertEquals("Andhra Pradesh", search.state.getAdapter().getItem(2));
        assertEquals("Select City", search.city.getAdapter().getItem(0));
        assertEquals(Arrays.asList("Asha Verma", "Priya Singh"), names(search));
    }

    @Test
    public void chipHighlightsItselfAndSearchesItsGroup() throws Exception {
        // A 50 km radius widens the first search to four donors, so the chip filters by group
        // rather than by distance.
        app.getSharedPreferences("BLDFF", 0).edit().putString("RADIUS", "50").commit();
        Search search = open();
        RecyclerView.Adapter<?> shown = ((RecyclerView) search.findViewById(R.id.vertical_recycler_view)).getAdapter();
        search.ominus.performClick();
        // Only the background task runs here, without idling the looper, so results are not yet
        // posted to the main thread and the adapter shown before must be untouched.
        executor.runAll();
        assertEquals("the shown list stays as it is while the next search runs", 4, shown.getItemCount());
        settle();
        assertEquals(Arrays.asList("Sunita Yadav"), names(search));
        assertEquals("Blood Group : O-", text(cards(search).get(0), R.id.bloodgroup));
        // A second chip takes over the selected background and white text, and the first chip gets
        // its unselected look back. The "all" control is hidden once a single group is chosen.
        search.bplus.performClick();
        settle();
        assertEquals(R.drawable.selected, shadowOf(search.bplus.getBackground()).getCreatedFromResId());
        assertEquals(Color.WHITE, search.bplus.getCurrentTextColor());
        assertEquals(R.drawable.nonselected, shadowOf(search.ominus.getBackground()).getCreatedFromResId());
        assertEquals(app.getColor(R.color.colorPrimaryDark), search.ominus.getCurrentTextColor());
        assertEquals(View.GONE, search.all.getVisibility());
        assertEquals(Arrays.asList("Kavita Rao"), names(search));
    }

    @Test
    public void genderButtonsExcludeEachOtherAndFilterTheNextSearch() throws Exception {
        Search search = open();
        // Checking male first shows that the buttons exclude each other. The chip search after it
        // returns only the matching male donor, so the chosen gender reaches the request.
        search.male.performClick();
        assertTrue(search.male.isChecked() && !search.female.isChecked());
        search.aplus.performClick();
        settle();
        assertEquals(Arrays.asList("Rahul Mehta"), names(search));
        search.female.performClick();
        assertTrue(search.female.isChecked() && !search.male.isChecked());
    }

    @Test
    public void stateLoadsItsCitiesAndSearchesInIt() throws Exception {
        app.getSharedPreferences("BLDFF", 0).edit().putString("RADIUS", "50").commit();
        Search search = open();
        assertEquals(Arrays.asList("Asha Verma", "Priya Singh", "Neha Gupta", "Meera Kapoor"), names(search));
        // setSelection fires the state listener, which must both load the state's cities and
        // search within that state; settle runs both requests.
        search.state.setSelection(Arrays.asList(search.states).indexOf("Haryana"));
        settle();
        // citylist keeps the placeholder at index 0, followed by the server's cities in the order
        // they were sent.
        assertEquals(Arrays.asList("Select City", "Gurgaon", "Faridabad"), search.citylist);
        assertEquals(3, search.city.getAdapter().getCount());
        assertEquals(Arrays.asList("Meera Kapoor"), names(search));
    }

    @Test
    public void citySearchesWithStateAndCity() throws Exception {
        app.getSharedPreferences("BLDFF", 0).edit().putString("RADIUS", "50").commit();
        Search search = open();
        search.state.setSelection(Arrays.asList(search.states).indexOf("Delhi"));
        settle();
        // A city chosen after its state narrows the search to both, so only donors in that city
        // remain.
        search.city.setSelection(search.citylist.indexOf("New Delhi"));
        settle();
        assertEquals(Arrays.asList("Asha Verma", "Priya Singh"), names(search));
        // A new state searches with the placeholder city, before the city spinner is laid out again.
        int haryana = Arrays.asList(search.states).indexOf("Haryana");
        // Calling the listener directly and stepping the looper, the executor and one main task by
        // hand fixes the order in which the queued work runs. Had the search kept the New Delhi
        // city with Haryana as state, it would find no one, so getting one Haryana donor proves
        // that the placeholder city was sent.
        search.state.getOnItemSelectedListener().onItemSelected(search.state, null, haryana, haryana);
        shadowOf(getMainLooper()).idle();
        executor.runAll();
        shadowOf(getMainLooper()).runOneTask();
        settle();
        assertEquals(Arrays.asList("Meera Kapoor"), names(search));
    }

    @Test
    public void cardShowsNameGroupDistanceAndPicture() throws Exception {
        Search search = open();
        View card = cards(search).get(0);
        assertEquals("Asha Verma", text(card, R.id.name));
        assertEquals("Blood Group : A+", text(card, R.id.bloodgroup));
        // Distance is shown with two decimals, and the last donation date follows on a second
        // line.
        assertEquals("Distance : 2.00 km\nLast Donation : 2026-06-01", text(card, R.id.unit));
        waitForPicture(card.findViewById(R.id.imageview));
        assertNotNull(((ImageView) card.findViewById(R.id.imageview)).getDrawable());
    }

    @Test
    public void callDialsWhenGrantedAndAsksOtherwise() throws Exception {
        Search search = open();
        ShadowActivity shadow = shadowOf(search);
        // Without CALL_PHONE the first tap asks for it with code 198 and starts no call. The only
        // started activity is the permission request itself, which the following assertNull
        // confirms.
        cards(search).get(0).findViewById(R.id.call).performClick();
        assertEquals(198, shadow.getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivity().getAction());
        assertNull(shadow.getNextStartedActivity());
        // A denial shows a toast. A grant afterwards places the call for the card that was tapped,
        // and from then on a tap on another card dials its own number directly.
        search.onRequestPermissionsResult(198, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Not Granted", ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        search.onRequestPermissionsResult(198, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:9810000001"), call.getData());
        cards(search).get(1).findViewById(R.id.call).performClick();
        assertEquals(Uri.parse("tel:9810000002"), shadow.getNextStartedActivity().getData());
    }

    @Test
    public void cardOpensProfileWhichShowsTheDonor() throws Exception {
        Search search = open();
        // Building Profile from the very intent Search started checks that the extras Search puts
        // match the keys Profile reads, including the numeric blood group code.
        cards(search).get(1).performClick();
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(Profile.class.getName(), intent.getComponent().getClassName());
        Profile profile = Robolectric.buildActivity(Profile.class, intent).setup().get();
        List<String> texts = new ArrayList<>();
        for (int id : new int[]{R.id.name, R.id.mobile, R.id.email, R.id.address, R.id.bloodgroup, R.id.diseasedesc, R.id.state, R.id.city})
            texts.add(text(profile.getWindow().getDecorView(), id));
        assertEquals(Arrays.asList("Priya Singh", "9810000002", "priya@example.com", "4 Connaught Place",
                "Blood Group : A+", "None", "Delhi", "New Delhi"), texts);
    }

    @Test
    public void rangeItemSetsTheRadiusOfTheNextSearch() throws Exception {
        Search search = open();
        // The range item starts MaximumDistance for a result with request code 100. The test
        // builds that activity from the same intent and hands its result back with receiveResult.
        shadowOf(search).clickMenuItem(R.id.action_range);
        ShadowActivity.IntentForResult request = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(100, request.requestCode);
        MaximumDistance distance = Robolectric.buildActivity(MaximumDistance.class, request.intent).setup().get();
        assertEquals("5", distance.radius.getText().toString());
        distance.radius.setText("");
        distance.findViewById(R.id.save).performClick();
        // A blank entry keeps the activity open with a toast, while 20 is saved and returned with
        // RESULT_OK.
        assertFalse(distance.isFinishing());
        assertEquals("Enter the distance in km", ShadowToast.getTextOfLatestToast());
        distance.radius.setText("20");
        distance.findViewById(R.id.save).performClick();
        assertTrue(distance.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(distance).getResultCode());
        // The returned value must update the subtitle and rerun the search at 20 km, which adds
        // the one donor that lies beyond 5 km but within 20 km.
        shadowOf(search).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(distance).getResultIntent());
        settle();
        assertEquals("Search within 20 km", search.getSupportActionBar().getSubtitle());
        assertEquals(Arrays.asList("Asha Verma", "Priya Singh", "Neha Gupta"), names(search));
    }

    @Test
    public void homeArrowGoesBack() throws Exception {
        Search search = open();
        assertTrue(shadowOf(search).clickMenuItem(android.R.id.home));
        assertTrue(search.isFinishing());
    }

    @Test
    public void getLocationPrefersNetworkAsksPermissionAndOpensSettings() throws Exception {
        Search search = open();
        // Without location permission getLocation returns null and requests the permission with
        // code 1.
        assertNull(search.getLocation());
        assertEquals(1, shadowOf(search).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The two providers report different latitudes, so getting 28.6 shows that the network fix
        // wins while network is enabled. Turning network off falls back to GPS. With neither
        // provider on, getLocation returns null and opens the location settings screen.
        Location network = new Location(LocationManager.NETWORK_PROVIDER);
        network.setLatitude(28.6);
        locations.simulateLocation(network);
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(19.0);
        locations.simulateLocation(gps);
        assertEquals(28.6, search.getLocation().getLatitude(), 0);

        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals(19.0, search.getLocation().getLatitude(), 0);

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertNull(search.getLocation());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(search).getNextStartedActivity().getAction());
    }

    @Test
    public void unreachableServerLeavesTheListEmpty() throws Exception {
        // With nothing listening the request fails, and the activity must simply show no cards.
        server.stop();
        Search search = open();
        assertEquals(0, names(search).size());
        // Starts a fresh server so that the stop in @After acts on a running one.
        server = new DonorServer(app.getString(R.string.server_url), "stubs/donors.json");
    }
}
