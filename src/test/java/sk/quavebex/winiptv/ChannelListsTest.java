package sk.quavebex.winiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;

import sk.quavebex.winiptv.fragments.ChannelListFragment;

/**
 * The home tabs, a dragged order kept across restarts, the edit handles and a row's tap.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ChannelListsTest extends AppTestBase {

    private static String rowName(RecyclerView rows, int i) {
        return text(rows.getChildAt(i), R.id.channel_name_big_textView);
    }

    @Test
    public void draggedOrderIsKeptAcrossRestartAndEditShowsHandles() throws Exception {
        launchHome();
        RecyclerView tv = homeRows(0);
        String first = rowName(tv, 0);
        String second = rowName(tv, 1);
        // What DragListView does on a drop of row 0 at position 2: the adapter moves the item,
        // then the list tells its listener.
        ChannelListFragment fragment = MainActivity.tvListAdapter.fragment;
        Field listenerField = ChannelListFragment.class.getDeclaredField("dragListListener");
        listenerField.setAccessible(true);
        DragListView.DragListListener listener = (DragListView.DragListListener) listenerField.get(fragment);
        MainActivity.tvListAdapter.changeItemPosition(0, 2);
        listener.onItemDragEnded(0, 2);
        String saved = prefs().getString("channelsTvOrder", null);
        listener.onItemDragEnded(1, 1);
        assertEquals("a drop where the drag started writes nothing", saved, prefs().getString("channelsTvOrder", null));

        // A new start in a new process: the lists are loaded again, in the saved order.
        controller.pause().stop().destroy();
        controller = null;
        MainActivity.channelsTv = new ArrayList<>();
        MainActivity.channelsTvOrder = null;
        MainActivity.camListAdapter = null;
        launchHome();
        tv = homeRows(0);
        assertEquals(second, rowName(tv, 0));
        assertEquals(first, rowName(tv, 2));

        View handle = tv.getChildAt(0).findViewById(R.id.edit_imageView);
        assertEquals(View.GONE, handle.getVisibility());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_edit));
        waitFor(() -> homeRows(0).getChildAt(0).findViewById(R.id.edit_imageView).getVisibility() == View.VISIBLE);

        // Tapping the moved channel opens it with its place in the TV channels.
        homeRows(0).getChildAt(2).performClick();
        waitFor(() -> activity.tvFragmentPresent);
        assertEquals(0, activity.tvFragment.mode);
        assertEquals(first, MainActivity.channelsTv.get(activity.tvFragment.channelPosition).name);
    }
}
