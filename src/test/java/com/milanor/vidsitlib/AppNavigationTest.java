/*
 * Uses Robolectric to press every android:onClick button of MainActivity and InfoActivity, each on
 * a fresh instance of the screen. It then sets up any activity the click starts, so a crash in
 * that screen fails the test. A click must either start something or show a dialog. The button
 * counts are pinned, so adding or removing a button needs the numbers changed.
 */
package com.milanor.vidsitlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.milanor.vidsitlib.activities.MainActivity;
import com.milanor.vidsitlib.info.InfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import mediastore.MediaStoreProvider;

/** Every button of the main screen and of the Info hub opens its screen without a crash. */
@RunWith(RobolectricTestRunner.class)
public class AppNavigationTest {

    @Test
    public void everyButtonOfTheMainScreenAndTheInfoHubOpensItsScreen() {
        // Registers the media store provider under the "media" authority, so screens that query it
        // get a provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        assertEquals(9, pressEveryButton(MainActivity.class));
        assertEquals(10, pressEveryButton(InfoActivity.class));
    }

    /** Presses each clickable view of a fresh screen and starts the app screen it asks for; returns how many there were. */
    private static int pressEveryButton(Class<? extends Activity> screen) {
        List<Integer> buttons = new ArrayList<>();
        // A throwaway instance is used only to find the button indexes, in the same depth-first
        // order that collectViews walks.
        collectButtons(Robolectric.buildActivity(screen).setup().get().getWindow().getDecorView(), buttons, new int[1]);
        for (int index : buttons) {
            // A fresh screen for each button keeps one click's effects from reaching the next. The
            // same layout keeps each index pointing at the same button.
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            List<View> views = new ArrayList<>();
            collectViews(activity.getWindow().getDecorView(), views);
            views.get(index).performClick();
            // Runs work the click posted to the main looper before checking what was started.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                assertNotNull("button " + index + " of " + screen.getSimpleName() + " opens nothing",
                        ShadowDialog.getLatestDialog());
            } else if (next.getComponent() != null) {
                Robolectric.buildActivity(activityClass(next), next).setup();
            }
        }
        return buttons.size();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A class name that cannot be loaded fails the test.
            throw new AssertionError(e);
        }
    }

    private static void collectViews(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectViews(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    /**
     * index is a counter shared across the recursion and advanced for every view, shown or not, so
     * each recorded number is the view's place in collectViews' list.
     */
    private static void collectButtons(View view, List<Integer> buttons, int[] index) {
        // The buttons that the layout binds to the screen's handlers with android:onClick.
        if (view.isShown() && view.hasOnClickListeners()
                && shadowOf(view).getOnClickListener().getClass().getSimpleName().equals("DeclaredOnClickListener")) {
            buttons.add(index[0]);
        }
        index[0]++;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectButtons(((ViewGroup) view).getChildAt(i), buttons, index);
            }
        }
    }
}
