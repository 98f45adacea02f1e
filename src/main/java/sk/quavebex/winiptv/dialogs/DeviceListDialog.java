/*
 * Shows a title-less dialog that lists the devices found in a JSON response. Only entries whose
 * "remote_access" flag is true become Device rows. The constructor just stores the context,
 * activity and JSON, and onCreate parses them through getDeviceList, which it calls twice. Tapping
 * a row passes the chosen Device and the activity to TvNetworking.switchChannel and then dismisses
 * the dialog. When the list is empty or parsing throws, the "no device" text stays visible and no
 * click listener is attached.
 */
package sk.quavebex.winiptv.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.winiptv.MainActivity;
import sk.quavebex.winiptv.R;
import sk.quavebex.winiptv.data.Device;
import sk.quavebex.winiptv.data.DeviceArrayAdapter;
import sk.quavebex.winiptv.networking.TvNetworking;

/**
 * Manages Device list.
 */
public class DeviceListDialog extends Dialog {
    /**
     * Main application {@link Context}.
     */
    private Context context;

    /**
     * Main application {@link MainActivity}.
     */
    private MainActivity activity;

    /**
     * JSON containing data about Device list.
     */
    private JSONObject deviceJson;

    /**
     * Main {@link Device} adapter.
     */
    private DeviceArrayAdapter deviceAdapter;

    /**
     * Main constructor.
     *
     * @param context    {@link Context} of caller function.
     * @param activity   {@link MainActivity}.
     * @param deviceJson {@link JSONObject} response data.
     */
    public DeviceListDialog(Context context, MainActivity activity, JSONObject deviceJson) {
        super(context);
        this.context = context;
        this.deviceJson = deviceJson;
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android accepts window features only before content is set, so this call must stay ahead
        // of setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_device_list);

        ListView deviceListView = (ListView) findViewById(R.id.device_listView);

        final TextView no_device_textView = (TextView) findViewById(R.id.no_device_textView);
        // The empty-state text is shown first and hidden only after a non-empty list is parsed, so
        // a JSONException leaves it visible.
        no_device_textView.setVisibility(View.VISIBLE);
        try {
            deviceAdapter = new DeviceArrayAdapter(context, getDeviceList());
            deviceListView.setAdapter(deviceAdapter);
            // getDeviceList parses deviceJson again here instead of reusing the adapter's list;
            // both calls read the same stored object.
            if (getDeviceList().size() > 0) {
                // The listener is attached only when at least one device exists, so an empty list
                // has no click handling.
                deviceListView.setOnItemClickListener(deviceListClickListener);
                no_device_textView.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * {@link AdapterView.OnItemClickListener} for changing {@link sk.quavebex.winiptv.data.Device}.
     */
    private AdapterView.OnItemClickListener deviceListClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // i is the tapped row position, which indexes the adapter's devices in the order
            // getDeviceList built them.
            TvNetworking.switchChannel(deviceAdapter.getItem(i), activity);
            dismiss();
        }
    };

    /**
     * Parses {@link ArrayList} of {@link Device} from {@code deviceJson} attribute.
     *
     * @return {@link ArrayList} of {@link Device}.
     * @throws JSONException
     */
    private ArrayList<Device> getDeviceList() throws JSONException {
        ArrayList<Device> arrayList = new ArrayList<>();
        // Expects the shape {"device_data": {"device_list": [...]}}; a missing key or a wrong type
        // throws JSONException, which onCreate catches.
        JSONArray deviceListJson = deviceJson.getJSONObject("device_data").getJSONArray("device_list");

        for (int i = 0; i < deviceListJson.length(); i++) {
            // This local shadows the field of the same name and holds one array element.
            JSONObject deviceJson = deviceListJson.getJSONObject(i);
            // A missing "remote_access" key throws, and entries with false are skipped; for
            // example, three entries flagged true, false, true yield two Devices in their original
            // order.
            if (deviceJson.getBoolean("remote_access")) {
                Device device = new Device(deviceJson.getString("device_id"), deviceJson.getString("alias"));
                arrayList.add(device);
            }
        }

        return arrayList;
    }
}
