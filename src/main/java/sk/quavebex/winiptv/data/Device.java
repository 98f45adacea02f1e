/*
 * Collects device facts into a JSON object. These are the manufacturer, model, OS and app
 * versions, the Android ID and an IP address from Utils, plus a tablet or phone type taken from
 * the isTablet boolean resource. getDevice returns null rather than a partial object if the
 * package lookup or a put fails. Instances only carry an ID and alias pair.
 */
package sk.quavebex.winiptv.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.winiptv.R;

public class Device {

    private String id;
    private String alias;

    public Device(String id, String alias) {
        this.id = id;
        this.alias = alias;
    }

    public static JSONObject getDevice(Context context) {
        JSONObject jDevice= new JSONObject();

        try {
            // Looks up this app's own package to read its versionName. A NameNotFoundException is
            // caught below.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Boolean resources can differ by resource qualifier, so the reported type follows
            // whichever isTablet value the device's configuration selects.
            boolean tablet = context.getResources().getBoolean(R.bool.isTablet);

            jDevice.put("vendor", Build.MANUFACTURER);
            jDevice.put("model", Build.MODEL);
            jDevice.put("os_version", Build.VERSION.RELEASE);
            jDevice.put("app_version", pInfo.versionName);
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            jDevice.put("id", androidId);
            jDevice.put("ip", Utils.getIPAddress(true));
            if (tablet) {
                jDevice.put("type", "tablet");
            } else {
                jDevice.put("type", "phone");
            }
            jDevice.put("os", "Android");
            jDevice.put("service", "MOBILE");
        } catch (JSONException | PackageManager.NameNotFoundException e) {
             e.printStackTrace();
             // Null marks failure, so callers must check for it instead of using a half-filled
             // object.
             jDevice = null;
        }

        return jDevice;
    }

    public static String getDeviceId(Context context) {
        // The same value getDevice stores under id.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getId() {
        return id;
    }

    public String getAlias() {
        return alias;
    }
}
