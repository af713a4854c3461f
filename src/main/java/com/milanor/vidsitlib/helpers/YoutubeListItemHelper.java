package com.milanor.vidsitlib.helpers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a download list (see YTD): the YouTube video id, the file name and the folder it is
 * saved in, its status (one of the json_status_* strings), its type ("VIDEO" or another), its size
 * as shown, the current speed in KB/s and the progress in percent (-1 while unknown).
 */
public class YoutubeListItemHelper {

    /**
     * Final fields are fixed per download. Only status, size, speed and progress change as it
     * runs.
     */
    private final String ytId;
    private final String filename;
    private final String path;
    private final String type;
    private String status;
    private String size;
    private long speed;
    private int progress;

    public YoutubeListItemHelper(String ytId, String filename, String path, String type,
                                 String status, String size, long speed, int progress) {
        this.ytId = ytId;
        this.filename = filename;
        this.path = path;
        this.type = type;
        this.status = status;
        this.size = size;
        this.speed = speed;
        this.progress = progress;
    }

    public String getYtId() {
        return ytId;
    }

    public String getFilename() {
        return filename;
    }

    public String getPath() {
        return path;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public long getSpeed() {
        return speed;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("ytId", ytId).put("filename", filename).put("path", path)
                .put("type", type).put("status", status).put("size", size).put("speed", speed)
                .put("progress", progress);
    }

    /**
     * Keys must match toJson. Missing keys give empty strings, "VIDEO" for type, and 0 for speed
     * and progress.
     */
    public static YoutubeListItemHelper fromJson(JSONObject o) {
        return new YoutubeListItemHelper(o.optString("ytId"), o.optString("filename"),
                o.optString("path"), o.optString("type", "VIDEO"), o.optString("status"),
                o.optString("size"), o.optLong("speed"), o.optInt("progress"));
    }
}
