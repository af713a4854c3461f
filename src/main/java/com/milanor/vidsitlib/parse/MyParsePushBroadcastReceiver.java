/*
 * Rewrites incoming Parse push messages before the base receiver handles them, and chooses what
 * happens when one is opened. onPushReceive reads the alert from the push JSON and checks it
 * against special prefixes or a "##" separator. It replaces the alert text, and puts the rewritten
 * JSON and any "url" or "lesson" extra back into the intent before calling super. onPushOpen then
 * reads that "url" extra and opens it in a viewer app, or else falls back to the default
 * behaviour.
 */
package com.milanor.vidsitlib.parse;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.parse.ParsePushBroadcastReceiver;
import com.milanor.vidsitlib.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MyParsePushBroadcastReceiver extends ParsePushBroadcastReceiver {
    @Override
    public void onPushReceive(Context context, Intent intent) {
        try {
            JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));

            // When the payload has no "alert" key, msg stays empty and none of the branches below
            // match, so the intent reaches super unchanged.
            String msg = "";

            if (json.has("alert"))
                msg = json.getString("alert");

            String surveyToken = "##survey##";
            String featureToken = "##features##";
            String lessonToken = "##lesson##";

            // The fixed prefixes are tested before the general "##" case. Otherwise a message such
            // as "##survey##…" would be split as if it were "text##url".
            if (msg.startsWith(surveyToken)) {
                json.put("alert", String.format(context.getString(R.string.tagsurvey), context.getString(R.string.app_name)));
                intent.putExtra("url", context.getString(R.string.survey_url));
                intent.putExtra("com.parse.Data", json.toString());
            }
            else if (msg.startsWith(featureToken)) {
                json.put("alert", context.getString(R.string.tagfeatures));
                intent.putExtra("url", context.getString(R.string.survey_url));
                intent.putExtra("com.parse.Data", json.toString());
            }
            else if (msg.startsWith(lessonToken)) {
                json.put("alert", String.format(context.getString(R.string.taglesson), context.getString(R.string.app_name)));
                intent.putExtra("com.parse.Data", json.toString());
                intent.putExtra("lesson", true);
            }
            else if (msg.contains("##")) {
                // Format: "<alert text>##<url>"
                String[] tokens = msg.split("##");
                json.put("alert", tokens[0]);
                if (tokens.length > 1)
                    intent.putExtra("url", tokens[1]);
                intent.putExtra("com.parse.Data", json.toString());
            }
        } catch (JSONException e) {
            Log.d("jsonexc", "JSONException: " + e.getMessage());
        }

        super.onPushReceive(context, intent);
    }


    @Override
    public void onPushOpen(Context context, Intent intent) {
        String url = intent.getExtras().getString("url");
        // The "http" prefix accepts both http and https. Any other value, or no url at all, goes
        // to the default open handling.
        if (url != null && url.startsWith("http")) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called from a
                // receiver's Context rather than from an Activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            } catch(Exception ex) {
                ex.printStackTrace();
                super.onPushOpen(context, intent);
            }
        }
        else
            super.onPushOpen(context, intent);
    }
}
