package com.milanor.vidsitlib.rssreader;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.SAXException;

/**
 * Downloads an RSS feed through Volley and posts the result to a Handler as one Message whose
 * Bundle carries "ERROR" and, on success, parallel "TITLE", "URL" and "THUMBNAIL" arrays.
 */
public class RSSParser implements Response.Listener<String>,
		Response.ErrorListener {

	/**
	 * Whether debug logging is enabled.
	 */
	private final boolean mDebug;

	/**
	 * Used to keep track of if this Lookup has been cancelled or not.
	 */
	protected boolean mCancelled = false;

	/**
	 * Used to make a queue of URL requests to send off to RSS Server.
	 */
	private RequestQueue mRequestQueue;

	/**
	 * Handler to communicate with parent activity (which runs on UIThread).
	 */
	private Handler mActionUIUpdateControllerHandler;

	/**
	 * Constructor used initialize the parser.
	 * 
	 * @param debugMode
	 *            Set debugging information on or off.
	 * @param requestQueue
	 *            Volley RequestQueue, which holds all the RSS Server URL
	 *            requests.
	 * @param messageHandler
	 *            Handler from Activity.
	 */
	public RSSParser(boolean debugMode, RequestQueue requestQueue,
			Handler messageHandler) {
		mDebug = debugMode;
		mRequestQueue = requestQueue;
		mActionUIUpdateControllerHandler = messageHandler;
	}

	/**
	 * Method used to start downloading the RSS feed, cancelling any running
	 * requests first.
	 * 
	 * @param cxt
	 *            Android context.
	 * @param apiURL
	 *            RSS URL.
	 */
	public final void doLookup(Context cxt, String apiURL) {

		// Stop what is running, as new request needs a new controller
		// operation.
		cancel();

		// cancel() sets the flag to true, so it must be cleared again after cancelling and before
		// the new request is queued.
		mCancelled = false;

		StringRequest strRequest = new StringRequest(Request.Method.GET,
				apiURL, this, this);
		strRequest.setTag(this);

		mRequestQueue.add(strRequest);
	}

	/**
	 * Method used to cancel any request to the download.
	 */
	public final void cancel() {
		// The filter accepts only the requests this parser added, which carry it as their tag;
		// the others in the shared queue go on.
		mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				// do I have to cancel this?
				return request.getTag() == RSSParser.this;
			}
		});
		mCancelled = true;
	}

	@Override
	public final void onErrorResponse(VolleyError error) {
		// The error Message carries only ERROR=true; the receiver must not expect the feed arrays
		// in it.
		Bundle bundle = new Bundle();
		bundle.putBoolean("ERROR", true);
		Message msg = new Message();
		msg.setData(bundle);

		// Send result over to UI Thread, since we have finished downloading XML
		mActionUIUpdateControllerHandler.sendMessage(msg);

		if (mDebug)
			Log.e(getClass().toString(),
					String.format("Volley Error: %s", error.toString()));
	}

	@Override
	public void onResponse(String response) {
		try {
			// A parse failure is printed below and sent as an error Message, as a download error is.
			RssFeed feed = RssReader.read(response);
			ArrayList<RssItem> rssItems = feed.getRssItems();

			// Return all data as arrays
			String[] rssTitle = new String[rssItems.size()];
			// All three arrays have the same length and index i in each describes the same item;
			// the receiver relies on this pairing.
			String[] rssUrl = new String[rssItems.size()];
			String[] rssThumb = new String[rssItems.size()];

			int iCount = 0;
			for (RssItem rssitem : rssItems) {
				rssTitle[iCount] = rssitem.getTitle();
				rssUrl[iCount] = rssitem.getLink();
				rssThumb[iCount] = rssitem.getThumbnail();
				iCount++;
			}

			Bundle bundle = new Bundle();
			bundle.putBoolean("ERROR", false);
			bundle.putStringArray("TITLE", rssTitle);
			bundle.putStringArray("URL", rssUrl);
			bundle.putStringArray("THUMBNAIL", rssThumb);

			Message msg = new Message();
			msg.setData(bundle);

			// Send result over to UI Thread, since we have finished
			// downloading XML
			mActionUIUpdateControllerHandler.sendMessage(msg);
		} catch (SAXException e) {
			e.printStackTrace();
			onErrorResponse(new VolleyError(e));
		} catch (IOException e) {
			e.printStackTrace();
			onErrorResponse(new VolleyError(e));
		}
	}
}
