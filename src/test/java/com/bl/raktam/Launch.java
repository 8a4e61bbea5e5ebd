package com.bl.raktam;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs the stub donor server, opens Search as the launcher activity, prints the first
 * search's cards and writes the screen to target/search.png. Run with mvn -q test -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        SearchTest app = new SearchTest();
        app.start();
        try {
            Search search = app.open();
            System.out.println(search.getSupportActionBar().getSubtitle());
            for (View card : app.cards(search))
                System.out.println(text(card, R.id.name) + " | " + text(card, R.id.bloodgroup) + " | " + text(card, R.id.unit));
            // Picasso decodes on its own threads and hands results over after 200 ms.
            for (int i = 0; i < 10; i++) {
                Thread.sleep(100);
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
            }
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

    static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }
}
