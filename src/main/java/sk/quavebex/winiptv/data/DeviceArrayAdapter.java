/*
 * Shows the user's devices in a list of plain text rows, one row per device, each showing its
 * alias.
 */
package sk.quavebex.winiptv.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the user's devices by alias.
 */
public class DeviceArrayAdapter extends ArrayAdapter<Device> {

    public DeviceArrayAdapter(Context context, ArrayList<Device> devices) {
        super(context, android.R.layout.simple_list_item_1, devices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // simple_list_item_1 is a single TextView, so the cast holds; its text is replaced by the
        // alias instead of the item's toString.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getAlias());
        return view;
    }
}
