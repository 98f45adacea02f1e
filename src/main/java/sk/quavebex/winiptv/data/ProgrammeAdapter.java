package sk.quavebex.winiptv.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import sk.quavebex.winiptv.R;

/**
 * Reuses convertView. Every visibility is therefore set on both branches, so state from a recycled
 * row never carries over.
 */
public class ProgrammeAdapter extends ArrayAdapter<Programme> {

    public ProgrammeAdapter(Context context, ArrayList<Programme> programmes) {
        super(context, R.layout.item_programme, programmes);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Programme programme = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_programme, parent, false);
        }
        // Lookup view for data population
        TextView programme_name_textView = (TextView) convertView.findViewById(R.id.programme_name_textView);
        TextView start_time_textView = (TextView) convertView.findViewById(R.id.start_time_textView);
        TextView programme_desc_textView = (TextView) convertView.findViewById(R.id.programme_desc_textView);
        TextView duration_textView = (TextView) convertView.findViewById(R.id.duration_textView);

        // Populate the data into the template view using the data object
        programme_name_textView.setText(programme.title);
        start_time_textView.setText(programme.getStartTime());
        // Duration is in seconds. For example, 5400 displays as 90min, and anything under 60 shows
        // 0min.
        duration_textView.setText(String.valueOf(programme.duration / 60) + "min");
        // The org.json getString call turns a JSON null into the string "null", so that literal is
        // what marks a missing description.
        if (!programme.description.equals("null")) {
            programme_desc_textView.setVisibility(View.VISIBLE);
            programme_desc_textView.setText(programme.description);
        } else {
            programme_desc_textView.setVisibility(View.GONE);
        }

        ImageView archive_icon_imageView = (ImageView) convertView.findViewById(R.id.archive_icon_imageView);

        if(programme.archived) {
            archive_icon_imageView.setVisibility(View.VISIBLE);
        } else {
            archive_icon_imageView.setVisibility(View.GONE);
        }

        // Return the completed view to render on screen
        return convertView;
    }
}
