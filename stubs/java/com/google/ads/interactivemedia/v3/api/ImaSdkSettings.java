/* Stand-in for the IMA SDK's settings; see ImaSdkFactory. */
package com.google.ads.interactivemedia.v3.api;

public class ImaSdkSettings {
    private String language;

    public void setLanguage(String language) {
        this.language = language;
    }
}
