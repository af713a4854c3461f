/*
 * Builds the launcher activity on a fixed 360x640dp xhdpi screen with native graphics, draws its
 * whole window into a bitmap, saves that as a PNG and prints the texts shown. The media provider
 * and YoutubeHost come up before the activity is built, and the host is stopped in the finally
 * block, so it stops even when setup, drawing or writing throws.
 */
package com.milanor.vidsitlib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milanor.vidsitlib.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import mediastore.MediaStoreProvider;
import youtubehost.YoutubeHost;

/**
 * The start (see README): runs the launcher activity under Robolectric with the stand-ins of
 * stubs/ set up, saves its screen as a PNG and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        YoutubeHost host = YoutubeHost.start(new File("stubs/youtubehost/files")).useAsProxy();
        try {
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View root = activity.getWindow().getDecorView();
            // setup() has already laid out the decor view, so the bitmap takes its real size; for
            // 360dp at xhdpi's 2x density that is 720 pixels wide.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The start.png system property overrides the output path; the default path is
            // relative to the working directory.
            File png = new File(System.getProperty("start.png", "target/main-screen.png"));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to " + png.getAbsolutePath());
            printTexts(root);
        } finally {
            host.stop();
        }
    }

    /**
     * Walks the view tree depth first, a parent before its children in index order; a view that is
     * not VISIBLE is skipped along with its whole subtree, and empty texts are not printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
