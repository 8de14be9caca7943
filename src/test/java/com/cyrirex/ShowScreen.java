/*
 * Builds the chosen player activity, then handles each service start it queued, in order. Each
 * IntentService is built from its intent's component class and run with handleIntent, and the main
 * looper is idled after each one so broadcasts reach the screen. Starts queued during handling are
 * picked up too, because the loop asks again for the next started service. Finally it prints the
 * title, activity class, column count and each child's text.
 */
package com.cyrirex;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/**
 * Not a test: README's start command. It starts the player screen named by -Dscreen (1504 or
 * 1502) in Robolectric, runs the playlist manager requests that the screen sends, as Android
 * would, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {
    @Test
    public void show() throws Exception {
        // Any value other than 1502, or no property at all, picks
        // Audioplayer_1597687504_a15362e18f.
        Class<? extends PlayerActivity> screen = "1502".equals(System.getProperty("screen"))
                ? Audioplayer_1597687502_f618a0e5f7.class : Audioplayer_1597687504_a15362e18f.class;
        PlayerActivity activity = Robolectric.buildActivity(screen).setup().get();
        ShadowApplication application = shadowOf(activity.getApplication());
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            Robolectric.buildIntentService(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(IntentService.class), intent).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
        RecyclerView grid = activity.trackList;
        StringBuilder shown = new StringBuilder("\n" + activity.getTitle() + " ("
                + screen.getSimpleName() + "), a grid of "
                + ((GridLayoutManager) grid.getLayoutManager()).getSpanCount() + " columns:\n");
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Only children currently laid out in the grid are printed, and each is cast to
            // TextView, so any other item view throws ClassCastException.
            shown.append("  [").append(((TextView) grid.getChildAt(i)).getText()).append("]\n");
        }
        System.out.println(shown);
    }
}
