package com.bl.raktam;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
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
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    Application app;
    DonorServer server;
    PausedExecutorService executor = new PausedExecutorService();

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new DonorServer(app.getString(R.string.server_url), "stubs/donors.json");
        ShadowPausedAsyncTask.overrideExecutor(executor);
        Robolectric.setupContentProvider(PicassoProvider.class);
        // A signed-in donor (id 10) near India Gate, as the app's sign-in leaves the preferences.
        app.getSharedPreferences("BLDFF", 0).edit()
                .putString("LAT", "28.6129").putString("LND", "77.2295").putString("ID", "10").commit();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Opens the launcher activity as the app does and waits for its first search. */
    Search open() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Search search = (Search) Robolectric.buildActivity(main, launch).setup().get();
        settle();
        return search;
    }

    void settle() {
        while (executor.runAll() > 0 | !shadowOf(getMainLooper()).isIdle())
            shadowOf(getMainLooper()).idle();
    }

    List<View> cards(Search search) {
        RecyclerView list = search.findViewById(R.id.vertical_recycler_view);
        List<View> cards = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            cards.add(list.getChildAt(i));
        return cards;
    }

    List<String> names(Search search) {
        List<String> names = new ArrayList<>();
        for (View card : cards(search))
            names.add(((TextView) card.findViewById(R.id.name)).getText().toString());
        return names;
    }

    @Test
    public void opensWithSubtitleSpinnersAndFirstSearch() throws Exception {
        Search search = open();
        assertEquals("Search within 5 km", search.getSupportActionBar().getSubtitle());
        assertEquals("Andhra Pradesh", search.state.getAdapter().getItem(2));
        assertEquals("Select City", search.city.getAdapter().getItem(0));
        assertEquals(Arrays.asList("Asha Verma", "Priya Singh"), names(search));
    }
}
