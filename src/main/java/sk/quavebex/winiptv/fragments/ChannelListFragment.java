/*
 * Displays one of three channel lists in a draggable list and keeps the user's reordering; mode 0
 * selects TV, 1 radio and 2 camera. The channel lists, their order lists and their adapters are
 * static fields of MainActivity shared with other code. This fragment binds the adapter for its
 * mode, registers itself on it and writes back to the matching order list. A drag that ends at a
 * new position moves the entry in that order list and saves the whole order as a JSON array string
 * in the activity preferences. The edit menu item toggles the adapter's edit flag, and item clicks
 * record the position and forward to MainActivity.onItemClick.
 */
package sk.quavebex.winiptv.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.woxthebox.draglistview.DragListView;

import org.json.JSONArray;

import sk.quavebex.winiptv.MainActivity;
import sk.quavebex.winiptv.R;
import sk.quavebex.winiptv.data.Constants;

/**
 * Manages fragment for displaying {@link sk.quavebex.winiptv.data.Channel} lists.
 */
public class ChannelListFragment extends Fragment {
    /**
     * Type of list shown: 0 TV, 1 radio, 2 camera channels.
     */
    public int mode;
    /**
     * Position of item in {@link android.support.v7.widget.RecyclerView}.
     */
    public int position = -1;

    /**
     * {@link DragListView} attribute.
     */
    private DragListView dragListView;
    /**
     * {@link TextView} which will be shown when list is empty.
     */
    private TextView emptyListTextView;

    /**
     * {@link DragListView.DragListListener}.
     */
    private DragListView.DragListListener dragListListener = new DragListView.DragListListener() {
        @Override
        public void onItemDragStarted(int position) {
        }

        @Override
        public void onItemDragging(int itemPosition, float x, float y) {
        }

        @Override
        public void onItemDragEnded(int fromPosition, int toPosition) {
            // A drop at its starting position changes nothing, so no preference write happens.
            if (fromPosition != toPosition) {
                String temp;
                SharedPreferences pref = getActivity().getPreferences(Context.MODE_PRIVATE);
                // A mode outside 0–2 matches no case, so nothing is moved or saved.
                switch (mode) {
                    case 0:
                        // The move is a remove followed by an insert; for example, with order
                        // [a,b,c,d], dragging from 1 to 3 removes b to give [a,c,d], then inserts
                        // it at 3 to give [a,c,d,b].
                        temp = MainActivity.channelsTvOrder.remove(fromPosition);
                        MainActivity.channelsTvOrder.add(toPosition, temp);
                        // getChannelsJson serializes the order list for the current mode, so this
                        // stores the order just updated; apply writes it asynchronously.
                        pref.edit().putString(Constants.PREF_TV_ORDER, getChannelsJson()).apply();
                        break;

                    case 1:
                        temp = MainActivity.channelsRadioOrder.remove(fromPosition);
                        MainActivity.channelsRadioOrder.add(toPosition, temp);
                        pref.edit().putString(Constants.PREF_RADIO_ORDER, getChannelsJson()).apply();
                        break;

                    case 2:
                        temp = MainActivity.channelsCamOrder.remove(fromPosition);
                        MainActivity.channelsCamOrder.add(toPosition, temp);
                        pref.edit().putString(Constants.PREF_CAM_ORDER, getChannelsJson()).apply();
                        break;
                }
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the edit item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel_list, container, false);

        dragListView = (DragListView) view.findViewById(R.id.dragListView);
        dragListView.setDragListListener(dragListListener);
        // LinearLayoutManager built from a context lays the rows out vertically in one column.
        dragListView.setLayoutManager(new LinearLayoutManager(getContext()));

        emptyListTextView = (TextView) view.findViewById(R.id.empty_list_textView);

        // setListView reads mode and position, so both must be set before onCreateView runs; if
        // mode is left unset it is 0 and the TV list is shown.
        setListView();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the menu that holds action_edit, which onOptionsItemSelected handles.
        inflater.inflate(R.menu.list_fragment_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        int id = item.getItemId();

        switch (id) {
            case (R.id.action_edit):
                editList();
                retValue = true;
                break;

            default:
                // Other items go to the default Fragment handling, which returns false when the
                // item is not consumed.
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    /**
     * Sets {@link android.support.v7.widget.RecyclerView.Adapter} to {@link DragListView}.
     * If {@code list} is empty shows empty {@link #emptyListTextView}.
     */
    public void setListView() {
        // Each case follows the same pattern with its own static list and adapter; a mode outside
        // 0–2 leaves the view untouched.
        switch (mode) {
            case 0:
                if (MainActivity.channelsTv.size() > 0) {
                    dragListView.setAdapter(MainActivity.tvListAdapter, true);
                    dragListView.setCanDragHorizontally(false);
                    // Stores this fragment on the shared adapter; a later fragment showing the
                    // same mode overwrites the reference.
                    MainActivity.tvListAdapter.fragment = this;
                    // position stays -1 until itemClick sets it, so a fresh fragment does not
                    // scroll.
                    if (position != -1) {
                        int itemHeight = (int) getResources().getDimension(R.dimen.item_channel_height);
                        // The distance assumes every row is item_channel_height tall; for example,
                        // position 5 with 72px rows scrolls down 360px.
                        dragListView.getRecyclerView().smoothScrollBy(0, position * itemHeight);
                    }
                } else {
                    // With an empty channel list no adapter is set, and the list is swapped for
                    // the empty-list text.
                    dragListView.setVisibility(View.GONE);
                    emptyListTextView.setVisibility(View.VISIBLE);
                }
                break;

            case 1:
                if (MainActivity.channelsRadio.size() > 0) {
                    dragListView.setAdapter(MainActivity.radioListAdapter, true);
                    dragListView.setCanDragHorizontally(false);
                    MainActivity.radioListAdapter.fragment = this;
                    if (position != -1) {
                        int itemHeight = (int) getResources().getDimension(R.dimen.item_channel_height);
                        dragListView.getRecyclerView().smoothScrollBy(0, position * itemHeight);
                    }
                } else {
                    dragListView.setVisibility(View.GONE);
                    emptyListTextView.setVisibility(View.VISIBLE);
                }
                break;

            case 2:
                if (MainActivity.channelsCam.size() > 0) {
                    dragListView.setAdapter(MainActivity.camListAdapter, true);
                    dragListView.setCanDragHorizontally(false);
                    MainActivity.camListAdapter.fragment = this;
                    if (position != -1) {
                        int itemHeight = (int) getResources().getDimension(R.dimen.item_channel_height);
                        dragListView.getRecyclerView().smoothScrollBy(0, position * itemHeight);
                    }
                } else {
                    dragListView.setVisibility(View.GONE);
                    emptyListTextView.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Toggles the edit mode of the current {@link sk.quavebex.winiptv.data.Channel} list adapter
     * and refreshes the list.
     */
    public void editList() {
        switch (mode) {
            case 0:
                // Each call flips the flag, so two taps on edit restore the previous state;
                // notifyDataSetChanged rebinds the rows so they reflect the new flag.
                MainActivity.tvListAdapter.enableEdit = !MainActivity.tvListAdapter.enableEdit;
                MainActivity.tvListAdapter.notifyDataSetChanged();
                break;

            case 1:
                MainActivity.radioListAdapter.enableEdit = !MainActivity.radioListAdapter.enableEdit;
                MainActivity.radioListAdapter.notifyDataSetChanged();
                break;

            case 2:
                MainActivity.camListAdapter.enableEdit = !MainActivity.camListAdapter.enableEdit;
                MainActivity.camListAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Method for handling {@link sk.quavebex.winiptv.data.Channel} item click. Calls {@link MainActivity} method {@code onItemClick}.
     *
     * @param id Position in list of {@link sk.quavebex.winiptv.data.Channel}.
     */
    public void itemClick(long id) {
        // Keeping the clicked position lets setListView scroll back to it when the view is
        // rebuilt.
        position = (int) id;
        ((MainActivity) getActivity()).onItemClick((int) id, mode);
    }

    /**
     * Parses order of {@link String} channel {@code contentID} into {@link String} representation of {@link JSONArray}.
     *
     * @return {@link String} {@link JSONArray}.
     */
    public String getChannelsJson() {
        // Builds a JSON array of the order list's strings in list order, for example
        // ["a","c","d","b"]; a mode outside 0–2 yields "[]".
        JSONArray json = new JSONArray();
        switch (mode) {
            case 0:
                for (int i = 0; i < MainActivity.channelsTvOrder.size(); i++) {
                    json.put(MainActivity.channelsTvOrder.get(i));
                }
                break;

            case 1:
                for (int i = 0; i < MainActivity.channelsRadioOrder.size(); i++) {
                    json.put(MainActivity.channelsRadioOrder.get(i));
                }
                break;

            case 2:
                for (int i = 0; i < MainActivity.channelsCamOrder.size(); i++) {
                    json.put(MainActivity.channelsCamOrder.get(i));
                }
                break;
        }
        return json.toString();
    }
}
