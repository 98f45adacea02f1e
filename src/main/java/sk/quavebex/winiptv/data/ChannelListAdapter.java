/*
 * RecyclerView adapter for a channel list that can be reordered by dragging, built on
 * DragItemAdapter. Each item is a pair of a long ID and a Channel. getItemId reports that ID, and
 * binding copies it into the ViewHolder, which hands it to the owning ChannelListFragment on
 * click. Binding mirrors ChannelBigAdapter: the logo goes through Universal Image Loader, the
 * programme views appear only when the channel has a current programme, and enableEdit shows or
 * hides the edit icon. The fragment field must be set before any row is clicked.
 */
package sk.quavebex.winiptv.data;

import android.graphics.Bitmap;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import sk.quavebex.winiptv.R;
import sk.quavebex.winiptv.fragments.ChannelListFragment;

public class ChannelListAdapter extends DragItemAdapter<Pair<Long, Channel>, ChannelListAdapter.ViewHolder> {

    /**
     * Row layout inflated in onCreateViewHolder and the view ID that each ViewHolder gives the
     * drag library as its grab handle.
     */
    private int mLayoutId;
    private int mGrabHandleId;
    /**
     * Passed to each ViewHolder to choose whether a long press starts a drag.
     */
    private boolean mDragOnLongPress;

    /**
     * This nested listener class has its own static URI record, separate from ChannelBigAdapter's.
     * A logo already faded in there is therefore still treated as new here.
     */
    private ImageLoadingListener animateFirstListener = new ChannelListAdapter.AnimateFirstDisplayListener();
    private DisplayImageOptions options;

    /**
     * Read on every bind, so rows pick up a change only when they are bound again.
     */
    public boolean enableEdit = false;
    /**
     * Receives item clicks. It must be assigned before the first click, because onItemClicked
     * calls it directly.
     */
    public ChannelListFragment fragment;

    public ChannelListAdapter(ArrayList<Pair<Long, Channel>> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        // Stable IDs come from each pair's first value, so those values must be unique in the list
        // for moves and rebinding to track the right item.
        setHasStableIds(true);
        setItemList(list);
        // Same settings as ChannelBigAdapter: memory and disk cache, view reset before load, exact
        // stretch, and no animation from the displayer itself.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .displayer(new SimpleBitmapDisplayer()).build();
    }

    @Override
    public ChannelListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new ChannelListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChannelListAdapter.ViewHolder holder, int position) {
        // The base call runs first so the drag library can do its own binding for this position
        // before the row is filled.
        super.onBindViewHolder(holder, position);
        Channel channel = mItemList.get(position).second;

        ImageLoader.getInstance().displayImage(channel.logo, holder.logo, options, animateFirstListener);
        // Holders are recycled across positions, so the ID must be refreshed on every bind or a
        // click would report the previous item.
        holder.id = mItemList.get(position).first;

        holder.nameText.setText(channel.name);
        //set actual
        if (channel.actual != null){
            // Views are made visible again because a recycled holder may have hidden them for a
            // channel without a current programme.
            holder.startTime.setVisibility(View.VISIBLE);
            holder.description.setVisibility(View.VISIBLE);
            holder.programmeName.setVisibility(View.VISIBLE);

            holder.startTime.setText(channel.actual.getStartTime());
            holder.programmeName.setText(channel.actual.title);
            // The literal text null counts as no description, and the view is hidden.
            if (!channel.actual.description.equals("null")) {
                holder.description.setText(channel.actual.description);
            } else {
                holder.description.setVisibility(View.GONE);
            }
        } else {
            holder.startTime.setVisibility(View.GONE);
            holder.description.setVisibility(View.GONE);
            holder.programmeName.setVisibility(View.GONE);
        }

        // Both branches set the visibility, so a recycled holder never keeps the icon state of its
        // previous item.
        if (!enableEdit) {
            holder.editImageView.setVisibility(View.GONE);
        } else {
            holder.editImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public long getItemId(int position) {
        // Returns the pair's first value. For the pair (42, channel) the ID is 42 wherever the row
        // is dragged to.
        return mItemList.get(position).first;
    }

    /**
     * Records each logo URI the first time it loads with a bitmap. The static list is shared by
     * all instances of this nested class.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // With a duration of 0 the fade ends at once, so logos here appear without a
                    // visible animation while their URIs are still recorded.
                    FadeInBitmapDisplayer.animate(imageView, 0);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    /**
     * Non-static inner class, so the constructor can read mGrabHandleId and mDragOnLongPress and
     * clicks can reach the adapter's fragment.
     */
    public class ViewHolder extends DragItemAdapter.ViewHolder {
        public TextView nameText;
        public TextView startTime;
        public TextView description;
        public TextView programmeName;
        public ImageView logo;
        public ImageView editImageView;

        /**
         * ID of the pair last bound to this holder, set in onBindViewHolder.
         */
        public long id;

        public ViewHolder(final View itemView) {
            super(itemView, mGrabHandleId, mDragOnLongPress);
            // The row layout must contain these view IDs. If the logo view is missing,
            // setScaleType below fails on a null view.
            nameText = (TextView) itemView.findViewById(R.id.channel_name_big_textView);
            startTime = (TextView) itemView.findViewById(R.id.actual_start_textView);
            description = (TextView) itemView.findViewById(R.id.subtitle_textView);
            programmeName = (TextView) itemView.findViewById(R.id.programme_description_big_textView);
            logo = (ImageView) itemView.findViewById(R.id.channel_list_big_imageView);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);

            editImageView = (ImageView) itemView.findViewById(R.id.edit_imageView);
        }

        @Override
        public void onItemClicked(View view) {
            // Forwards the stored ID rather than a position, so the fragment still gets the right
            // channel after rows were reordered.
            fragment.itemClick(id);
        }

        @Override
        public boolean onItemLongClicked(View view) {
            // Returns true, reporting the long press as handled after the toast is shown.
            Toast.makeText(view.getContext(), "Item long clicked", Toast.LENGTH_SHORT).show();
            return true;
        }
    }
}
