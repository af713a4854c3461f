package com.milanor.vidsitlib.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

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
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public static void copyFile(File src, File dst) throws IOException {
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
}
