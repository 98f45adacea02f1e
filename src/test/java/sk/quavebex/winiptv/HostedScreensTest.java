package sk.quavebex.winiptv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import sk.quavebex.winiptv.data.Programme;
import sk.quavebex.winiptv.fragments.SmallArchiveFragment;
import sk.quavebex.winiptv.fragments.TVChannelsFragment;

/**
 * Job 12: the screens that a caller hosts open inside MainActivity with their layouts.
 */
@RunWith(RobolectricTestRunner.class)
public class HostedScreensTest extends AppTestBase {

    @Test
    public void smallArchiveListsYesterdayAndReportsClicksWithTheDay() {
        launchHome();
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
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);

        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Programme last = (Programme) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
        assertTrue(last.start.getTime() < today.getTimeInMillis());
        assertTrue(last.start.getTime() >= today.getTimeInMillis() - 25 * 3600 * 1000L);

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertArrayEquals(new int[] {1, -1}, clicked);
    }

    @Test
    public void tvChannelsOpensInTheFrameworkFragmentManager() {
        launchHome();
        TVChannelsFragment channels = new TVChannelsFragment();
        activity.getFragmentManager().beginTransaction().add(R.id.container, channels).commit();
        activity.getFragmentManager().executePendingTransactions();
        assertNotNull(channels.channelsListView);
        assertSame(channels.channelsListView, activity.findViewById(R.id.tv_channels_list));
    }
}
