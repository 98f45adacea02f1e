/*
 * Binds Channel objects to rows of the item_channel_big layout for an ArrayAdapter-backed list.
 * getView reuses a recycled row when one is given and loads the logo through the shared Universal
 * Image Loader instance. It shows the current programme's start time, title and description only
 * when the channel has one. The public enableEdit flag is read each time a row is bound, so a
 * change shows only on rows bound after it. Logos fade in the first time each URI loads, through a
 * listener whose record of seen URIs is static.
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
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import sk.quavebex.winiptv.R;

public class ChannelBigAdapter extends ArrayAdapter<Channel>
        {

    /**
     * One listener serves every row of this adapter. Its record of faded-in URIs is static, so it
     * is shared with all other instances of this adapter.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    /**
     * Caches logos in memory and on disk and resets a recycled ImageView before loading, so a row
     * does not briefly show the previous channel's logo. It also stretches images to the target
     * size. SimpleBitmapDisplayer shows the bitmap without animation, and any fade comes from the
     * listener instead.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .resetViewBeforeLoading(true)
            .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
            .displayer(new SimpleBitmapDisplayer())
            .build();

    public boolean enableEdit = false;

    /**
     * The list goes to ArrayAdapter, which serves getItem and the row count for getView.
     */
    public ChannelBigAdapter(Context context, ArrayList<Channel> channels)
   {
       super(context, R.layout.item_channel_big, channels);
   }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Channel channel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_channel_big, parent, false);
        }
        // Lookup view for data population
        TextView name = (TextView) convertView.findViewById(R.id.channel_name_big_textView);
        TextView startTime = (TextView) convertView.findViewById(R.id.actual_start_textView);
        TextView subtitle = (TextView) convertView.findViewById(R.id.subtitle_textView);
        TextView programmeName = (TextView) convertView.findViewById(R.id.programme_description_big_textView);
        ImageView logo = (ImageView) convertView.findViewById(R.id.channel_list_big_imageView);
        // Set on every bind because the logo view may come from a recycled row.
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);

        ImageLoader.getInstance().displayImage(channel.logo, logo, options, animateFirstListener);

        // Populate the data into the template view using the data object
        name.setText(channel.name);
        //set actual
        if (channel.actual != null){
            // All three programme views are made visible again, because a recycled row may have
            // hidden them for a channel without a current programme.
            startTime.setVisibility(View.VISIBLE);
            subtitle.setVisibility(View.VISIBLE);
            programmeName.setVisibility(View.VISIBLE);

            startTime.setText(channel.actual.getStartTime());
            programmeName.setText(channel.actual.title);
            // A description equal to the literal text null counts as absent, and its view is
            // hidden.
            if (!channel.actual.description.equals("null")) {
                subtitle.setText(channel.actual.description);
            } else {
                subtitle.setVisibility(View.GONE);
            }
        } else {
            startTime.setVisibility(View.GONE);
            subtitle.setVisibility(View.GONE);
            programmeName.setVisibility(View.GONE);
        }

        ImageView editImageView = (ImageView) convertView.findViewById(R.id.edit_imageView);
        // Both branches set the visibility, so a recycled row never keeps the edit icon state of
        // the channel it showed before.
        if (!enableEdit) {
            editImageView.setVisibility(View.GONE);
        } else {
            editImageView.setVisibility(View.VISIBLE);
        }

        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Fades a logo in the first time its URI finishes loading, then records the URI. Later loads
     * of the same URI, in any row or instance, appear without the fade.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so the record lasts as long as the class is loaded. It is a synchronized list,
         * and contains scans it one entry at a time, so the cost grows with the number of distinct
         * logos seen.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap is passed over without recording the URI, so a later successful load
            // of it can still fade in.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // The image fades in over 500 ms. The URI is then recorded so later loads of it
                    // skip this step.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
