/*
 * Inflates the channel-list layout and keeps its list view and a channel list in public fields for
 * other code to reach; setChannels only stores the given list reference and does not touch the
 * list view.
 */
package sk.quavebex.winiptv.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import sk.quavebex.winiptv.R;
import sk.quavebex.winiptv.data.Channel;

/**
 * Fragment with list of TV channels
 */
public class TVChannelsFragment extends Fragment {

    public ListView channelsListView;
    public ArrayList<Channel> channels;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tvchannels, container, false);
        // The list view is looked up each time the view is created, so the field refers to the
        // current view's list only after onCreateView has run.
        channelsListView = (ListView) rootView.findViewById(R.id.tv_channels_list);
        return rootView;
    }

    public void setChannels(ArrayList<Channel> channels,Context context) {
        this.channels = channels;
    }
}
