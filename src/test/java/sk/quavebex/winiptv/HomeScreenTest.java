/*
 * Three start-up cases against the test server. A successful launch registers, hides the progress
 * and message views, and fills all three home tabs. A channel's ended programme is put back by the
 * timer task that TvNetworking creates: one run uses a refused request and one uses the default
 * handler. With the server stopped, every start path shows the connection failure message.
 */
package sk.quavebex.winiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.android.exoplayer.io.RequestHandler;

import java.util.Date;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.quavebex.winiptv.data.Channel;
import sk.quavebex.winiptv.data.Programme;
import sk.quavebex.winiptv.networking.TvNetworking;

/**
 * The start fills the home screen from the server, or says that it cannot connect.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends AppTestBase {

    @Test
    public void startRegistersAndShowsEveryListWithCurrentProgrammes() {
        launchHome();
        // The registered flag is only written once the server's answer has been handled, and it is
        // read from MainActivity's own preferences.
        assertTrue(prefs().getBoolean("registered", false));
        RecyclerView tv = homeRows(0);
        View row = tv.getChildAt(0);
        assertEquals(MainActivity.channelsTv.get(0).name, text(row, R.id.channel_name_big_textView));
        assertEquals(View.VISIBLE, row.findViewById(R.id.programme_description_big_textView).getVisibility());
        assertEquals(MainActivity.channelsTv.get(0).actual.title, text(row, R.id.programme_description_big_textView));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        // Radio and cameras fill their tabs on their own. The copy m exists because the lambda
        // needs an effectively final value.
        for (int mode = 1; mode <= 2; mode++) {
            int m = mode;
            waitFor(() -> homeRows(m).getChildCount() > 0);
        }
        assertEquals(MainActivity.channelsCam.get(0).name, text(homeRows(2).getChildAt(0), R.id.channel_name_big_textView));
        assertEquals(View.GONE, activity.findViewById(R.id.message_textView).getVisibility());
    }

    @Test
    public void endedProgrammeIsReplacedWhenItsTimerRuns() {
        launchHome();
        Channel channel = MainActivity.channelsTv.get(0);
        Programme current = channel.actual;
        // The ended programme runs for one hour and stops where the current one starts. For
        // example, if the current programme starts at 20:00, it runs 19:00 to 20:00.
        Programme ended = new Programme();
        ended.title = "Ended";
        ended.description = "null";
        ended.start = new Date(current.start.getTime() - 3600000);
        ended.stop = current.start;
        channel.actual = ended;
        MainActivity.tvListAdapter.notifyDataSetChanged();
        waitFor(() -> text(homeRows(0).getChildAt(0), R.id.programme_description_big_textView).equals("Ended"));
        // A request that the server refuses leaves the programme as it was.
        activity.requestHandler = new RequestHandler(activity.apiIp, "nobody", "wrong", activity);
        channel.epgFragments.get(0).actual = null;
        TimerTask task = TvNetworking.createActualTimerTask(channel, activity);
        task.run();
        waitFor(() -> channel.epgFragments.get(0).actual == ended);
        // The second run clears the handler and must restore the current programme's title in the
        // row, and its start in both channel.actual and the epg fragment.
        activity.requestHandler = null;
        task = TvNetworking.createActualTimerTask(channel, activity);
        task.run();
        waitFor(() -> text(homeRows(0).getChildAt(0), R.id.programme_description_big_textView).equals(current.title));
        assertEquals(current.start, channel.actual.start);
        assertEquals(current.start, channel.epgFragments.get(0).actual.start);
    }

    @Test
    public void unreachableServerHidesProgressAndShowsFailure() {
        // With the server stopped before launch, the first request of the start fails.
        server.stop();
        launch();
        assertFailedToConnect();
        assertFalse(prefs().getBoolean("registered", false));
        // A phone that has registered before asks for its settings instead, and fails the same way.
        controller.pause().stop().destroy();
        prefs().edit().putBoolean("registered", true).commit();
        launch();
        assertFailedToConnect();
    }

    /**
     * Waits until the message view shows the failure text and the progress bar is gone.
     */
    private void assertFailedToConnect() {
        View message = activity.findViewById(R.id.message_textView);
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.message_fail_connect), text(activity.getWindow().getDecorView(), R.id.message_textView));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }
}
