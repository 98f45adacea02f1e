/*
 * Shows the archive's genres in a list of plain text rows, one row per genre, each showing its
 * title.
 */
package sk.quavebex.winiptv.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the archive's genres by title.
 */
public class GenreAdapter extends ArrayAdapter<Genre> {

    public GenreAdapter(Context context, ArrayList<Genre> genres) {
        super(context, android.R.layout.simple_list_item_1, genres);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // simple_list_item_1 is a single TextView, so the cast holds; its text is replaced by the
        // title instead of the item's toString.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).title);
        return view;
    }
}
