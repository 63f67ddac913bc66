/*
 * Holds the update checker's log tag, manifest JSON keys and manifest URL; the update.url system
 * property overrides the URL.
 */
package com.telraren.eitvplay.util.update;

class Constants {

    static final String TAG = "UpdateChecker";

    static final String APK_VERSION_CODE = "versionCode";
    static final String APK_DOWNLOAD_URL = "url";

    static final String UPDATE_URL = System.getProperty("update.url", "https://updates.example/updates/androidtv/tvapp/update.json");


}
