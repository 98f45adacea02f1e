/*
 * Opens the first TV channel live, then checks its programme guide tabs and today's list. It then
 * plays archived programmes of yesterday from the tab one before today. Every archived play goes
 * through playArchived, which registers a 4-hour stream for that programme before clicking it. The
 * test covers seeking, a pause and resume of the activity, and the play/pause icon. It then checks
 * three ways of leaving an archive: back, another screen, and another channel in the side panel.
 * Each one must bring back the live controls.
 */
package sk.quavebex.winiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import sk.quavebex.winiptv.data.Channel;
import sk.quavebex.winiptv.data.Programme;
import sk.quavebex.winiptv.fragments.SmallEpgFragment;
import sk.quavebex.winiptv.fragments.TVFragment;

/**
 * The TV screen's programme guide by day, and an archived programme played from it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class EpgCatchUpTest extends AppTestBase {

    /**
     * getView() is null until the day fragment's view exists, so the wait checks it before it
     * checks the list's row count.
     */
    private static ListView loadedList(SmallEpgFragment day) {
        waitFor(() -> day.getView() != null
                && ((ListView) day.getView().findViewById(R.id.channel_epg_listView)).getCount() > 0);
        return day.getView().findViewById(R.id.channel_epg_listView);
    }

    /**
     * The archive stream is keyed by the channel id and programme.start, so the click finds a
     * stream 4 * 3600000 = 14400000 ms long. The wait needs both the archive flag and actual
     * playback.
     */
    private Programme playArchived(Channel channel, ListView day, int position) {
        Programme programme = (Programme) day.getAdapter().getItem(position);
        assertTrue(programme.archived);
        archiveStreamPlays(channel.id, programme.start, 4 * 3600000);
        day.performItemClick(null, position, position);
        waitFor(() -> activity.tvFragment.isArchivePlaying && activity.tvFragment.isVideoPlaying);
        return programme;
    }

    @Test
    public void todayListsProgrammesAndAnArchivedOneOfYesterdayPlaysUntilBack() {
        launchHome();
        Channel channel = MainActivity.channelsTv.get(0);
        LiveTvTest.streamPlays(channel, "HD");
        homeRows(0).getChildAt(0).performClick();
        waitFor(() -> activity.tvFragmentPresent && activity.tvFragment.isVideoPlaying);
        TVFragment tv = activity.tvFragment;
        View root = tv.rootView;

        TabLayout tabs = root.findViewById(R.id.tablayout);
        ViewPager pager = root.findViewById(R.id.viewPager);
        // Today sits at index 10 of 17 tabs, so ten tabs come before it and six after it.
        assertEquals(17, tabs.getTabCount());
        assertEquals(10, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.tab_title_today), tabs.getTabAt(10).getText().toString());
        // epgFragments.get(0) holds today's guide, while archiveFragments is indexed by tab
        // position, and tab 9 is the day before today.
        ListView today = loadedList(channel.epgFragments.get(0));
        Programme first = (Programme) today.getAdapter().getItem(0);
        assertEquals("00:00", first.getStartTime());
        // The list's selected row is the programme running now, so its start matches
        // channel.actual.
        Programme current = (Programme) today.getAdapter().getItem(today.getSelectedItemPosition());
        assertEquals(channel.actual.start, current.start);
        // A programme still to come is not archived and plays nothing.
        today.performItemClick(null, today.getCount() - 1, 0);
        settle();
        assertFalse(tv.isArchivePlaying);

        pager.setCurrentItem(9);
        ListView yesterday = loadedList(channel.archiveFragments.get(9));
        Programme programme = playArchived(channel, yesterday, 1);

        assertEquals(View.VISIBLE, root.findViewById(R.id.controls_archive_include).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.controls_live_tv_include).getVisibility());
        assertEquals(programme.title, text(root, R.id.actual_archive_textView));
        SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        // The end label is stop + 300000 ms. For example, a stop of 14:30:00 shows 14:35:00.
        assertEquals(hms.format(new Date(programme.stop.getTime() + 300000)), text(root, R.id.programme_archive_end_textView));
        // The first ready state seeks to the programme's start, 5 minutes into the stream.
        SeekBar seekBar = root.findViewById(R.id.seekBar);
        waitFor(() -> seekBar.getProgress() >= 300000);
        // The seek bar's range equals the registered stream length, 14400000 ms.
        assertEquals(4 * 3600000, seekBar.getMax());
        assertEquals(hms.format(programme.start).substring(0, 5), text(root, R.id.programme_archive_start_textView).substring(0, 5));

        dragSeekBarAndFollowPlayback(seekBar);

        // Left in the background and back, the archive goes on from where it was.
        long position = seekBar.getProgress();
        controller.pause();
        // One second of looper time passes while paused. After resume the player must still be at
        // or past the saved position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.resume();
        waitFor(() -> tv.player != null && tv.player.getCurrentPosition() >= position);

        // Paused, left for live TV, then another archived programme: its first tap pauses.
        ImageButton pause = root.findViewById(R.id.play_pause_archive_button);
        pause.performClick();
        assertTrue(tv.isPaused);
        // Back from an archive returns to live on the same channel. The wait needs both the
        // archive flag cleared and live video playing.
        activity.onBackPressed();
        waitFor(() -> !tv.isArchivePlaying && tv.isVideoPlaying);
        playArchived(channel, yesterday, 2);
        pause.performClick();
        assertTrue(tv.isPaused);
        // While paused the button shows ic_play_arrow. A second click clears isPaused.
        assertEquals(R.drawable.ic_play_arrow, shadowOf(pause.getDrawable()).getCreatedFromResId());
        pause.performClick();
        assertFalse(tv.isPaused);

        // Unlike back from live, this back press stays on the TV screen. It only swaps the archive
        // controls for the live ones.
        activity.onBackPressed();
        assertFalse(tv.isArchivePlaying);
        assertTrue(activity.tvFragmentPresent);
        assertEquals(View.VISIBLE, root.findViewById(R.id.controls_live_tv_include).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.info_archive_include).getVisibility());
        waitFor(() -> tv.isVideoPlaying);

        // An archived programme left for another screen comes back as live TV in the new view.
        playArchived(channel, yesterday, 1);
        shadowOf(activity).clickMenuItem(R.id.action_login);
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // tv.rootView is read again, not root, because coming back from the login screen builds a
        // new view.
        assertTrue(activity.tvFragmentPresent);
        assertFalse(tv.isArchivePlaying);
        assertEquals(View.VISIBLE, tv.rootView.findViewById(R.id.controls_live_tv_include).getVisibility());

        // Another channel picked in the side panel during an archived programme plays live.
        playArchived(channel, loadedList(channel.archiveFragments.get(9)), 1);
        // Row 1 of the side panel must show channelsTv.get(1) live, and ends the archive at once.
        tv.channelsListView.performItemClick(null, 1, 1);
        assertFalse(tv.isArchivePlaying);
        assertEquals(View.VISIBLE, tv.rootView.findViewById(R.id.controls_live_tv_include).getVisibility());
        assertEquals(MainActivity.channelsTv.get(1).name, text(tv.rootView, R.id.channel_name_textView));
    }
}
