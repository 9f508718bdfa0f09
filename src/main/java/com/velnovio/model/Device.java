/*
 * Records a remote peer by uid, name, platform letter and an integer connection type. It decides
 * from that type, and sometimes a stored preference, whether a connection is allowed, and maps the
 * platform letter to an icon drawable.
 */
package com.velnovio.model;

import android.content.Context;

import com.velnovio.R;
import com.velnovio.util.AppPreferences;

import java.io.Serializable;

/**
 * Remote device known by uid, name and platform.
 */
public class Device implements Serializable
{

    private String uid, name, platform;
    private int connectionType;

    public Device(String uid, String name, String platform, int connectionType) {

        this.uid = uid;
        this.name = name;
        this.platform = platform;
        this.connectionType = connectionType;
    }

    public String getName() {
        return name;
    }

    /**
     * A connection type of 3 or higher is always allowed and type 1 is always refused. Any other
     * value (0, 2 or a negative) defers to the allow-all-server preference. For example, type 2
     * with the preference off gives false.
     */
    public boolean canConnect(Context c) {
        return connectionType >= 3 ? true : (connectionType == 1 ? false
                : AppPreferences.getInstance(c).isAllowAllServer());
    }

    public void setName(String name) {
        // The current name must be non-null, or equals throws.
        if (!this.name.equals(name)) {
            this.name = name;
        }
    }

    public String getUid() {
        return uid;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    public boolean isAndroid() {
        return "A".equals(platform);
    }

    public boolean isWindows() {
        return "W".equals(platform);
    }

    public boolean isMac() {
        return "M".equals(platform);
    }

    public boolean isLinux() {
        return "L".equals(platform);
    }

    /**
     * Platform letters A, W, M and L each map to an icon. Any other or null platform gives 0.
     */
    public int getIconResource() {
        int ret = 0;
        if (isAndroid()) {
            ret = R.drawable.android_icon_large;
        } else if (isWindows()) {
            ret = R.drawable.windows_icon_large;
        } else if (isMac()) {
            ret = R.drawable.apple_icon_large;
        } else if (isLinux()) {
            ret = R.drawable.linux_icon_large;
        }
        return ret;
    }
}
