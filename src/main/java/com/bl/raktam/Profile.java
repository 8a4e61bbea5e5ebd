/*
 * Fills the profile screen from string extras of the starting intent and loads the donor picture
 * with Picasso. The blood group extra is a numeric code that is turned into a label through
 * groups. The picture extra is a file name appended to a fixed image address, and a bundled
 * placeholder is used when it is blank.
 */
package com.bl.raktam;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

/**
 * Shows the donor that Search opened, from the extras that Search puts.
 */
public class Profile extends AppCompatActivity {

    /** Labels of the blood group codes, in the order that Search uses. */
    String[] groups = {"A+", "O+", "B+", "AB+", "A-", "O-", "B-", "AB-"};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);
        Intent i = getIntent();
        ((TextView) findViewById(R.id.name)).setText(i.getStringExtra("NAME"));
        ((TextView) findViewById(R.id.mobile)).setText(i.getStringExtra("MOBILE"));
        ((TextView) findViewById(R.id.email)).setText(i.getStringExtra("EMAIl"));
        ((TextView) findViewById(R.id.address)).setText(i.getStringExtra("ADDRESS"));
        ((TextView) findViewById(R.id.diseasedesc)).setText(i.getStringExtra("diseasedesc"));
        ((TextView) findViewById(R.id.state)).setText(i.getStringExtra("state"));
        ((TextView) findViewById(R.id.city)).setText(i.getStringExtra("city"));
        // parseInt throws if the extra is missing or not an integer, which aborts onCreate. A code
        // outside 0..7 leaves the field as the layout has it; for example, 5 shows O-.
        int code = Integer.parseInt(i.getStringExtra("BLOODGROUP"));
        if (code >= 0 && code < groups.length)
            ((TextView) findViewById(R.id.bloodgroup)).setText("Blood Group : " + groups[code]);
        String pic = i.getStringExtra("PIC");
        ImageView imageview = findViewById(R.id.imageview);
        if (pic == null || pic.trim().equals(""))
            Picasso.get().load(R.drawable.nouser).into(imageview);
        else
            Picasso.get().load("https://images.example/blood/img/" + pic).into(imageview);
    }
}
