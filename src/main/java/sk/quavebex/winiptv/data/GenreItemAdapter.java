/*
 * Shows archive genre entries in a list: each row is inflated from one of two layouts, chosen by
 * the item's type, and filled from a GenreItem. Cover images are loaded asynchronously through the
 * shared ImageLoader with memory and disk caching. A listener nested in the adapter fades an image
 * in only the first time its URI finishes loading. It keeps those URIs in a static list, so every
 * adapter instance shares it.
 */
package sk.quavebex.winiptv.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import sk.quavebex.winiptv.R;

public class GenreItemAdapter extends ArrayAdapter<GenreItem> {

    /**
     * One listener per adapter, but its record of shown URIs is static, so the fade-in happens
     * once per URI across all adapters.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    private DisplayImageOptions options;

    public GenreItemAdapter(Context context, ArrayList<GenreItem> genreItems) {
        super(context, R.layout.genre_item_playable, genreItems);
        // Images are cached in memory and on disk and shown without animation by
        // SimpleBitmapDisplayer; resetViewBeforeLoading clears the ImageView before a load starts.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        GenreItem genreItem = getItem(position);
        // A fresh view is inflated every time, since the layout depends on the item type
        View view;

        // Playable items use the detailed layout; every other type, series, season or unknown,
        // falls through to the series layout.
        if (genreItem.type == Constants.ARCHIVE_ITEM_TYPE_PLAYABLE) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.genre_item_playable, parent, false);
            ImageView show_cover_imageView = (ImageView) view.findViewById(R.id.show_cover_imageView);
            TextView programme_title_textView = (TextView) view.findViewById(R.id.programme_title_textView);
            TextView archive_channel_name_textView = (TextView) view.findViewById(R.id.archive_channel_name_textView);
            TextView duration_textView = (TextView) view.findViewById(R.id.duration_textView);
            TextView day_textView = (TextView) view.findViewById(R.id.day_textView);
            TextView time_textView = (TextView) view.findViewById(R.id.time_textView);
            TextView description_textView = (TextView) view.findViewById(R.id.description_textView);

            ImageLoader.getInstance().displayImage(genreItem.iconURL,
                    show_cover_imageView, options, animateFirstListener);

            programme_title_textView.setText(genreItem.title);
            archive_channel_name_textView.setText(genreItem.channel);
            // Duration in whole minutes from the millisecond difference, truncated: a 20:00 to
            // 21:30 item gives 5400000 / 1000 / 60 = 90.
            int duration = (int)((genreItem.stop.getTime() - genreItem.start.getTime()) / 1000 / 60);
            duration_textView.setText(String.valueOf(duration) + "min.");
            // The day and the time come from the same start Date, formatted separately in the
            // device locale.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            day_textView.setText(sdf.format(genreItem.start));
            SimpleDateFormat stf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            time_textView.setText(stf.format(genreItem.start));
            description_textView.setText(genreItem.description);
        } else {
            // The series layout is used for both series and season items; the switch below decides
            // which count labels show.
            view = LayoutInflater.from(getContext()).inflate(R.layout.genre_item_series, parent, false);
            ImageView showCoverImageView = (ImageView) view.findViewById(R.id.show_cover_imageView);
            TextView programme_title_textView = (TextView) view.findViewById(R.id.programme_title_textView);
            TextView season_count_textView = (TextView) view.findViewById(R.id.season_count_textView);
            TextView episodes_count_textView = (TextView) view.findViewById(R.id.episodes_count_textView);

            ImageLoader.getInstance().displayImage(genreItem.iconURL,
                    showCoverImageView, options, animateFirstListener);

            programme_title_textView.setText(genreItem.title);

            switch (genreItem.type) {
                case Constants.ARCHIVE_ITEM_TYPE_SERIES:
                    // Visibility is set in both cases.
                    season_count_textView.setVisibility(View.VISIBLE);
                    season_count_textView.setText(getContext().getString(R.string.seasons) + String.valueOf(genreItem.seasonCount));
                    episodes_count_textView.setText(getContext().getString(R.string.episodes) + String.valueOf(genreItem.programmeCount));
                    break;
                case Constants.ARCHIVE_ITEM_TYPE_SEASON:
                    season_count_textView.setVisibility(View.GONE);
                    episodes_count_textView.setText(getContext().getString(R.string.episodes) + String.valueOf(genreItem.programmeCount));
                    break;
                // Any other non-playable type shows only the cover and title, with the count
                // labels as the layout defines them.
                default:
                    break;
            }
        }

        // Return the completed view to render on screen
        return view;
    }

    /**
     * Adds a one-time fade-in on top of the instant display configured in the options.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Synchronized because image loading callbacks may run off the UI thread. Each distinct
         * URI that finishes loading is added once and never removed.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A failed or empty load leaves the URI unrecorded, so a later successful load still
            // fades in.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // The image fades in over 500 ms.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
