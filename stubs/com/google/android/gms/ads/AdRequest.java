package com.google.android.gms.ads;

/** Stand-in for the ad service's AdRequest: an empty request, since no ad service is reached. */
public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
