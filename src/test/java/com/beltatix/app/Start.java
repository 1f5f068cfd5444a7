/*
 * Test helper and runnable entry point for the activity. launch builds the activity from a
 * home-screen or link intent and lets one frame pass. describe turns its loaded URL, selected tab
 * and three overlays into text, which StartTest compares and start prints.
 */
package com.beltatix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Starts MainActivity under Robolectric, as a launcher or a link would, and prints what a user
 * would see. Run it with: mvn -q test -Dtest=Start [-Durl=https://storybook.example/books]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        System.out.println(describe(launch(System.getProperty("url", ""))));
    }

    /**
     * Launches the app from the home screen, or from a link when url is not empty. The clock moves
     * only as a test moves it, as on a phone, instead of by a frame for each animation frame.
     */
    static MainActivity launch(String url) {
        ShadowChoreographer.setPaused(true);
        // An empty url means a launcher start with ACTION_MAIN; anything else becomes an
        // ACTION_VIEW link with that URL as its data.
        Intent intent = url.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // setup takes the activity through create, start and resume before the first frame.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The first frame lays the window out and attaches its views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        return activity;
    }

    static String describe(MainActivity activity) {
        // The tab is printed by its resource entry name, so the text matches the menu ids.
        return "loaded: " + shadowOf(activity.webView).getLastLoadedUrl()
                + "\ntab: " + activity.getResources().getResourceEntryName(activity.bottomNav.getSelectedItemId())
                + "\nsplash: " + shown(activity.splashScreen)
                + "\noffline screen: " + shown(activity.splashOverlay)
                + "\nvideo: " + shown(activity.videoContainer);
    }

    private static String shown(View view) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both print as hidden.
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
