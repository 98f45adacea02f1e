package sk.quavebex.winiptv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.function.BooleanSupplier;

import iptvserver.IptvServer;

/**
 * Starts the stand-in IPTV server on loopback, points the app's pref apiIp at it, and launches
 * MainActivity against it. The app's AsyncTasks run on real threads, so waitFor idles the main
 * looper until a condition holds.
 */
public abstract class AppTestBase {

    protected IptvServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = IptvServer.start();
        MainActivity.channelsTv = new ArrayList<>();
        MainActivity.channelsRadio = new ArrayList<>();
        MainActivity.channelsCam = new ArrayList<>();
        MainActivity.channelsTvOrder = null;
        MainActivity.channelsRadioOrder = null;
        MainActivity.channelsCamOrder = null;
        MainActivity.tvListAdapter = null;
        MainActivity.radioListAdapter = null;
        MainActivity.camListAdapter = null;
        MainActivity.isTvFullscreen = false;
        prefs().edit().putString("apiIp", server.address()).commit();
        // A device has an ANDROID_ID, which the app sends as its username and MAC address.
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    @After
    public void stopServer() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** MainActivity's own preferences (Activity.getPreferences). */
    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Launches and waits until the three lists and the TV channels' current programmes show. */
    protected MainActivity launchHome() {
        launch();
        waitFor(() -> MainActivity.camListAdapter != null && !MainActivity.channelsTv.isEmpty()
                && MainActivity.channelsTv.get(0).actual != null && homeRows(0).getChildCount() > 0);
        return activity;
    }

    /** Idles the main looper until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app's requests finish and idles the looper for a while. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 700;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The RecyclerView of the home tab of this mode (0 TV, 1 radio, 2 cameras), selecting it. */
    protected RecyclerView homeRows(int mode) {
        android.support.v4.view.ViewPager pager = activity.findViewById(R.id.pager);
        if (pager == null || pager.getAdapter() == null) {
            return new RecyclerView(activity);
        }
        pager.setCurrentItem(mode, false);
        shadowOf(Looper.getMainLooper()).idle();
        View page = null;
        for (android.support.v4.app.Fragment f : activity.channelFragment.getChildFragmentManager().getFragments()) {
            if (f instanceof sk.quavebex.winiptv.fragments.ChannelListFragment
                    && ((sk.quavebex.winiptv.fragments.ChannelListFragment) f).mode == mode) {
                page = f.getView();
            }
        }
        return page == null ? new RecyclerView(activity) : ((com.woxthebox.draglistview.DragListView) page.findViewById(R.id.dragListView)).getRecyclerView();
    }

    /** Lets the archive stream of this channel from this start play, as long as given. */
    protected void archiveStreamPlays(String channelId, Date start, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://" + activity.apiIp + "/archive/" + channelId + "/"
                + start.getTime() / 1000 + ".m3u8"), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** Drags a playing archive's seek bar to 60 % and checks that it follows playback afterwards. */
    protected static void dragSeekBarAndFollowPlayback(SeekBar seekBar) {
        int target = seekBar.getMax() * 6 / 10;
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(target);
        listener.onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue("the seek bar follows playback after a seek", seekBar.getProgress() > target);
    }

    protected static String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }
}
