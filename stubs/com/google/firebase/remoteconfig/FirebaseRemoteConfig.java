// Stand-in (stubs/): Remote Config replacement serving the values of the defaults XML resource; fetch and activate complete at once.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> values = new HashMap<>();
    private final FirebaseRemoteConfigInfo info = new FirebaseRemoteConfigInfo();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        info.settings = settings;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return info;
    }

    /** Reads the {@code <entry><key/><value/></entry>} pairs of an XML resource of the running application. */
    public synchronized void setDefaults(int resourceId) {
        XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId);
        values.clear();
        try {
            String tag = null, key = null, value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) tag = parser.getName();
                else if (event == XmlPullParser.TEXT && "key".equals(tag)) key = parser.getText().trim();
                else if (event == XmlPullParser.TEXT && "value".equals(tag)) value = parser.getText();
                else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                    if ("entry".equals(parser.getName()) && key != null) values.put(key, value != null ? value : "");
                    if ("entry".equals(parser.getName())) key = value = null;
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read the defaults resource " + resourceId, e);
        } finally {
            parser.close();
        }
    }

    /** There is no server: the fetch succeeds at once and brings nothing new. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Tasks.forResult(null);
    }

    /**
     * Always false here, because a fetch never brings values; the real method returns true when
     * fetched values were activated.
     */
    public boolean activateFetched() {
        return false;
    }

    public synchronized String getString(String key) {
        String value = values.get(key);
        return value != null ? value : "";
    }
}
