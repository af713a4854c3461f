/*
 * Launches MainActivity again and again under Robolectric and checks on which launches the survey
 * prompt shows and what each of its buttons does. The launch count lives in the private shared
 * preferences file "USER_ID" under "UsageCount". launchedBefore writes that count directly to jump
 * ahead, and launch() then rebuilds the activity and picks up whichever prompt is showing.
 */
package com.milanor.vidsitlib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.milanor.vidsitlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SurveyPromptTest {

    /**
     * Activity from the latest launch; the tests read from it the intent a button press started.
     */
    private MainActivity main;

    /** Starts the app once more; the survey prompt that it shows, or null. */
    private AlertDialog launch() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The latest dialog can be one left over from an earlier launch and already dismissed, so
        // only a dialog that is still showing counts as this launch's prompt.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (d == null || !d.isShowing()) {
            return null;
        }
        assertEquals("New Feature Requests? Ask Now.", shadowOf(d).getMessage().toString());
        return d;
    }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Dialog button clicks are handled through the main looper, so it is drained before the
        // caller checks what the press did.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Skips launches: the count of those made so far, as the app keeps it. */
    private static void launchedBefore(int count) {
        // commit() writes at once, so the very next launch already sees the new count.
        RuntimeEnvironment.getApplication().getSharedPreferences("USER_ID", Context.MODE_PRIVATE).edit()
                .putInt("UsageCount", count).commit();
    }

    @Test
    public void promptOnThirdAndThirteenthLaunchUntilNo() {
        for (int n = 1; n <= 13; n++) {
            AlertDialog d = launch();
            // A prompt is expected on launches 3 and 13 only; every other launch must return null.
            assertEquals("prompt on launch " + n, n == 3 || n == 13, d != null);
            if (n == 3) {
                press(d, AlertDialog.BUTTON_NEUTRAL);
            } else if (n == 13) {
                press(d, AlertDialog.BUTTON_NEGATIVE);
                assertNull(shadowOf(main).getNextStartedActivity());
            }
        }
        launchedBefore(22);
        assertNull(launch());
    }

    @Test
    public void yesOpensTheSurveyAndStopsThePrompt() {
        launchedBefore(2);
        AlertDialog third = launch();
        assertNotNull(third);
        press(third, AlertDialog.BUTTON_POSITIVE);
        Intent survey = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, survey.getAction());
        assertEquals(main.getString(R.string.survey_url), survey.getDataString());
        launchedBefore(12);
        assertNull(launch());
    }
}
