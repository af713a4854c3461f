package com.milanor.vidsitlib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.milanor.vidsitlib.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class Utils {

    /**
     * Applies the configured app language (string app_language) to the default Locale and the
     * resources; an empty setting keeps the device's language.
     */
    public static void langInit(Context context) {
        String lang = context.getString(R.string.app_language);
        if (lang.isEmpty())
            return;
        // Sets both the JVM default and the resources, so formatting and string lookup agree.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public static void copyFile(File src, File dst) throws IOException {
        // Overwrites dst. Both streams are closed even when a read or write fails.
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0)
                    out.write(buf, 0, len);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Loads the banner of a screen's ad bar (ad_bar layout): the bar shows once an ad loads and
     * hides when none does, or when ads are off (bool show_ad).
     */
    public static void loadAdBanner(final Activity activity) {
        // The layout must hold adView, closeAdView and adBar. Any id missing would end in a
        // NullPointerException.
        if (activity.getResources().getBoolean(R.bool.show_ad)) {
            AdView adView = (AdView) activity.findViewById(R.id.adView);
            activity.findViewById(R.id.closeAdView).setVisibility(View.GONE);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The bar shows only after an ad has loaded.
                    activity.findViewById(R.id.adBar).setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    activity.findViewById(R.id.adBar).setVisibility(View.GONE);
                }
            });
            adView.loadAd(new AdRequest.Builder().build());
        } else {
            activity.findViewById(R.id.adBar).setVisibility(View.GONE);
        }
    }
}
