/*
 * Reads and writes app settings held in the shared preferences returned by
 * UIApplication.getPreferences(), through one lazily created shared instance. Each setter commits
 * its change at once. setNightMode also posts SKIN_MODIFIED, but only when the value actually
 * changes. The push methods pause or resume the push client and record the state as 1 or 0.
 */
package com.norromex.reader.model;

import android.content.SharedPreferences;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.norromex.reader.ui.UIApplication;
import com.norromex.reader.util.NotificationCenter;

public class SettingsManager {
    private static SettingsManager _instance;
    public static String SKIN_MODIFIED = "skin_changed";
    public static final String FONT_SIZE = "font_size";

    /**
     * Double-checked creation: the lock is taken only while no instance exists yet.
     */
    public static SettingsManager sharedManager() {
        if (_instance == null) {
            synchronized(SettingsManager.class) {
                if (_instance == null) {
                    _instance = new SettingsManager();
                }
            }
        }
        return _instance;
    }

    public void setNightMode(boolean night) {
        // The old value must be read before the write below. Afterwards inNightMode would already
        // return the new value, and a change would never be detected.
        boolean changed = (night != inNightMode()) ? true : false;

        SharedPreferences sp = UIApplication.getPreferences();
        sp.edit().putBoolean("night_mode", night).commit();

        if (changed) {
            NotificationCenter.defaultCenter().postNotification(SKIN_MODIFIED, null);
        }
    }

    public boolean inNightMode() {
        return UIApplication.getPreferences().getBoolean("night_mode", false);
    }

    public int getFontSize() {
        // Returns 1 when no size has been saved.
        return UIApplication.getPreferences().getInt(FONT_SIZE, 1);
    }

    public void setFontSize(int size) {
        SharedPreferences sp = UIApplication.getPreferences();
        sp.edit().putInt(FONT_SIZE, size).commit();
    }

    public int getUsageCount() {
        // Returns 0 until a count has been saved.
        return UIApplication.getPreferences().getInt("app_usage_count", 0);
    }

    public void setUsageCount(int count) {
        SharedPreferences sp = UIApplication.getPreferences();
        sp.edit().putInt("app_usage_count", count).commit();
    }

    public boolean isPushStopped() {
        int val = UIApplication.getPreferences().getInt("mipush_stopped", 0);
        return (val == 1)? true : false;
    }

    public void stopPush() {
        MiPushClient.pausePush(UIApplication.getApp(), null);
        SharedPreferences sp = UIApplication.getPreferences();
        sp.edit().putInt("mipush_stopped", 1).commit();
    }

    public void resumePush() {
        MiPushClient.resumePush(UIApplication.getApp(), null);
        SharedPreferences sp = UIApplication.getPreferences();
        sp.edit().putInt("mipush_stopped", 0).commit();
    }
}
