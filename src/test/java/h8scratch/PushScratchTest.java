package h8scratch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushScratchTest {
    @Test
    public void push() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent i = new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName());
        i.putExtra("com.parse.Data", "{\"alert\":\"hi##http://x.org/a\"}");
        app.sendBroadcast(i);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService("notification");
        System.out.println("NOTIFS " + shadowOf(nm).getAllNotifications());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        System.out.println("TEXT " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("STARTED " + shadowOf(app).getNextStartedActivity());
        i = new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName());
        i.putExtra("com.parse.Data", "{\"alert\":\"##lesson##\"}");
        app.sendBroadcast(i);
        shadowOf(Looper.getMainLooper()).idle();
        n = shadowOf(nm).getAllNotifications().get(1);
        System.out.println("TEXT " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent s = shadowOf(app).getNextStartedActivity();
        System.out.println("STARTED " + s + " " + (s == null ? null : s.getExtras()));
    }
}
