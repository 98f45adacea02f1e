/*
 * Hosts the small archive, the day guide and the TV channel list directly in MainActivity's
 * container, each time after the home screen has loaded. The archive list's rows must fall on the
 * day before today. A click must reach the listener with the fragment's minusDays. Both day lists
 * must fill again after a stop and start. A stopped server must hide both progress bars and show
 * the failure toast. The TV channel list is added through the framework FragmentManager, not the
 * support one.
 */
package sk.quavebex.winiptv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import sk.quavebex.winiptv.data.Programme;
import sk.quavebex.winiptv.fragments.SmallArchiveFragment;
import sk.quavebex.winiptv.fragments.SmallEpgFragment;
import sk.quavebex.winiptv.fragments.TVChannelsFragment;

/**
 * The screens that a caller hosts open inside MainActivity with their layouts. Their day
 * lists, the TV screen's guide too, load again after a stop and say when the server fails.
 */
@RunWith(RobolectricTestRunner.class)
public class HostedScreensTest extends AppTestBase {

    @Test
    public void smallArchiveListsYesterdayAndReportsClicksWithTheDay() {
        launchHome();
        // The listener writes into an array because a lambda cannot assign local variables. Index
        // 0 is the position and index 1 is minusDays.
        int[] clicked = new int[2];
        SmallArchiveFragment archive = new SmallArchiveFragment();
        archive.channelID = "tv-nova1";
        archive.minusDays = -1;
        archive.mListener = (position, minusDays) -> {
            clicked[0] = position;
            clicked[1] = minusDays;
        };
        activity.getSupportFragmentManager().beginTransaction().add(R.id.container, archive).commitNow();
        ListView list = archive.getView().findViewById(R.id.channel_epg_listView);
        // It waits for more than one row because row 1 is clicked later.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);

        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Programme last = (Programme) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
        // The last programme must start before today's midnight and no earlier than 25 hours
        // before it. That is midnight minus 90000000 ms.
        assertTrue(last.start.getTime() < today.getTimeInMillis());
        assertTrue(last.start.getTime() >= today.getTimeInMillis() - 25 * 3600 * 1000L);

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // The listener gets the clicked position 1 with the fragment's own minusDays of -1.
        assertArrayEquals(new int[] {1, -1}, clicked);
    }

    /** A day's programme guide and the archive of the day before, shown in the activity. */
    private Fragment[] hostProgrammeLists() {
        SmallEpgFragment today = new SmallEpgFragment();
        today.channelID = "tv-nova1";
        SmallArchiveFragment yesterday = new SmallArchiveFragment();
        yesterday.channelID = "tv-nova1";
        yesterday.minusDays = -1;
        // commitNow runs the transaction at once, so both fragments have views when the array is
        // returned.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.container, today)
                .add(R.id.container, yesterday).commitNow();
        return new Fragment[] {today, yesterday};
    }

    private static int rows(Fragment list) {
        ListView view = list.getView().findViewById(R.id.channel_epg_listView);
        // It reports 0 while no adapter is set, so a wait can poll it before the answer arrives.
        return view.getAdapter() == null ? 0 : view.getAdapter().getCount();
    }

    @Test
    public void programmeListsCancelledByLeavingTheAppLoadOnReturn() {
        launchHome();
        Fragment[] lists = hostProgrammeLists();
        // Stopped before the answers arrive, both requests are cancelled.
        controller.pause().stop();
        controller.start().resume();
        waitFor(() -> rows(lists[0]) > 0 && rows(lists[1]) > 0);
    }

    @Test
    public void programmeListsHideTheirProgressAndSaySoWhenTheServerFails() {
        launchHome();
        // The server stops after the home screen has loaded, so only the two new lists' requests
        // fail.
        server.stop();
        Fragment[] lists = hostProgrammeLists();
        waitFor(() -> lists[0].getView().findViewById(R.id.progressBar).getVisibility() == View.GONE
                && lists[1].getView().findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(activity.getString(R.string.message_fail_connect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tvChannelsOpensInTheFrameworkFragmentManager() {
        launchHome();
        TVChannelsFragment channels = new TVChannelsFragment();
        // commit is asynchronous, so executePendingTransactions must run before the view field is
        // read.
        activity.getFragmentManager().beginTransaction().add(R.id.container, channels).commit();
        activity.getFragmentManager().executePendingTransactions();
        assertNotNull(channels.channelsListView);
        assertSame(channels.channelsListView, activity.findViewById(R.id.tv_channels_list));
    }
}
