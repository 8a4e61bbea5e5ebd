/*
 * Runs the app once under Robolectric with native graphics and asserts nothing. It reuses
 * SearchTest's server, preferences and helpers, prints the subtitle and each card's name, group
 * and distance line, waits for the first card's picture and saves a PNG of the whole window.
 */
package com.bl.raktam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the stub donor server, opens Search as the launcher activity, prints the first
 * search's cards and writes the screen to target/search.png. Run with mvn -q test -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        // SearchTest is built by hand, so JUnit runs no @Before or @After for it. start and stop
        // are therefore called here, with stop in finally so that the server's port is always
        // freed.
        SearchTest app = new SearchTest();
        app.start();
        try {
            Search search = app.open();
            System.out.println(search.getSupportActionBar().getSubtitle());
            for (View card : app.cards(search))
                System.out.println(SearchTest.text(card, R.id.name) + " | " + SearchTest.text(card, R.id.bloodgroup) + " | " + SearchTest.text(card, R.id.unit));
            SearchTest.waitForPicture(app.cards(search).get(0).findViewById(R.id.imageview));
            View screen = search.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/search.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to target/search.png");
        } finally {
            app.stop();
        }
    }

}
