/*
 * Lets the user set the search radius. onCreate fills the field from the stored radius, or "5"
 * when none is stored, and the save button checks, stores and returns the value before finishing.
 * The value stays trimmed text and is never parsed here, so any non-blank entry, even one that is
 * not a number, is saved and handed back.
 */
package com.bl.raktam;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Edits the search radius in km. Saves it as "RADIUS" in the "BLDFF" preferences and returns it
 * under "R".
 */
public class MaximumDistance extends AppCompatActivity {

    EditText radius;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maximum_distance);
        // Declared final so that the anonymous click listener below can capture it.
        final SharedPreferences sharedPreferences = getSharedPreferences("BLDFF", MODE_PRIVATE);
        radius = findViewById(R.id.radius);
        radius.setText(sharedPreferences.getString("RADIUS", "5"));
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String r = radius.getText().toString().trim();
                // A blank entry shows a toast and leaves the activity open, so nothing is stored
                // and no result is set.
                if (r.equals("")) {
                    Toast.makeText(MaximumDistance.this, "Enter the distance in km", Toast.LENGTH_SHORT).show();
                    return;
                }
                sharedPreferences.edit().putString("RADIUS", r).apply();
                setResult(RESULT_OK, new Intent().putExtra("R", r));
                finish();
            }
        });
    }
}
