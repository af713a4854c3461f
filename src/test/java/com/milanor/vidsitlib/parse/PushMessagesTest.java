/*
 * Feeds push payloads to the app as Parse broadcasts and checks the notification each one produces
 * and what tapping it opens. push() clears old notifications, sends {"alert": text} to the app's
 * own push receiver and expects exactly one notification. tap() fires that notification's content
 * intent and reads the activity the app was asked to start. The alert's "##" marks decide the
 * result: a known tag gives a set text plus the survey link or a lesson flag, and text before a
 * link shows that text and opens the link. Plain text, or text followed by a mark and something
 * that is not a link, opens MainActivity.
 */
package com.milanor.vidsitlib.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.milanor.vidsitlib.R;
import com.milanor.vidsitlib.activities.MainActivity;
import com.milanor.vidsitlib.activities.SampleLessonsActivity;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;

/** Pushes arrive as Parse's push service hands them on: a broadcast to the app's push receiver. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushMessagesTest.ShadowTaskStackBuilder.class)
public class PushMessagesTest {

    /** Robolectric records no start made through a TaskStackBuilder (Parse opens the app so): hand it to the context. */
    @Implements(TaskStackBuilder.class)
    public static class ShadowTaskStackBuilder {
        /**
         * Robolectric fills this with the builder being shadowed, so the intents stacked on it can
         * be read.
         */
        @RealObject private TaskStackBuilder builder;

        @Implementation
        protected void startActivities(Bundle options) {
            // Passing the stack's intents to the application records them where
            // shadowOf(app).getNextStartedActivity() finds them.
            RuntimeEnvironment.getApplication().startActivities(builder.getIntents(), options);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private Notification push(String alert) throws Exception {
        // Clearing first makes the size check below count only this push's notification.
        nm.cancelAll();
        // setPackage limits the broadcast to this app's own receivers.
        app.sendBroadcast(new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE)
                .setPackage(app.getPackageName())
                .putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, new JSONObject().put("alert", alert).toString()));
        // Broadcast delivery runs on the main looper, so it is drained before the notifications
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        return shadowOf(nm).getAllNotifications().get(0);
    }

    private Intent tap(Notification n) throws Exception {
        // contentIntent is a PendingIntent; send() starts what it wraps.
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private void assertOpensUrl(String alert, String text, String url) throws Exception {
        Notification n = push(alert);
        assertEquals(text, text(n));
        Intent opened = tap(n);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());
    }

    private Intent assertOpensApp(String alert, String text) throws Exception {
        Notification n = push(alert);
        assertEquals(text, text(n));
        Intent opened = tap(n);
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        return opened;
    }

    @Test
    public void eachTagGivesItsTextAndTapResult() throws Exception {
        String name = app.getString(R.string.app_name);
        String survey = app.getString(R.string.survey_url);
        // The survey tag's text is the tagsurvey string with the app name filled in, and tapping
        // it opens the survey URL.
        assertOpensUrl("##survey##", String.format(app.getString(R.string.tagsurvey), name), survey);
        // Text after a known tag is dropped: "##features## soon" shows only tagfeatures.
        assertOpensUrl("##features## soon", app.getString(R.string.tagfeatures), survey);
        // Text before "##" is shown, and the link after it is what opens.
        assertOpensUrl("New song out##http://example.com/song", "New song out", "http://example.com/song");
        assertFalse(assertOpensApp("Hello singers", "Hello singers").getBooleanExtra("lesson", false));

        Intent lesson = assertOpensApp("##lesson##", String.format(app.getString(R.string.taglesson), name));
        assertTrue(lesson.getBooleanExtra("lesson", false));
        // MainActivity started with the lesson flag passes it on to SampleLessonsActivity.
        ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class, lesson).setup();
        MainActivity main = launched.get();
        Intent samples = shadowOf(main).getNextStartedActivity();
        assertEquals(SampleLessonsActivity.class.getName(), samples.getComponent().getClassName());
        assertTrue(samples.getBooleanExtra("lesson", false));
        // The flag is spent: coming back to the playlists does not open the lessons again.
        launched.pause().resume();
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void textAfterTheMarkThatIsNoLinkOpensTheApp() throws Exception {
        // Text after the mark that is not a link is dropped, and no lesson extra is set at all,
        // not even a false one.
        assertFalse(assertOpensApp("Sing along##tonight", "Sing along").hasExtra("lesson"));
    }
}
