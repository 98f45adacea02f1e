package sk.quavebex.winiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 1: the start fills the home screen from the server, or says that it cannot connect.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends AppTestBase {

    @Test
    public void startRegistersAndShowsEveryListWithCurrentProgrammes() {
        launchHome();
        assertTrue(prefs().getBoolean("registered", false));
        RecyclerView tv = homeRows(0);
        View row = tv.getChildAt(0);
        assertEquals(MainActivity.channelsTv.get(0).name, text(row, R.id.channel_name_big_textView));
        assertEquals(View.VISIBLE, row.findViewById(R.id.programme_description_big_textView).getVisibility());
        assertEquals(MainActivity.channelsTv.get(0).actual.title, text(row, R.id.programme_description_big_textView));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        for (int mode = 1; mode <= 2; mode++) {
            int m = mode;
            waitFor(() -> homeRows(m).getChildCount() > 0);
        }
        assertEquals(MainActivity.channelsCam.get(0).name, text(homeRows(2).getChildAt(0), R.id.channel_name_big_textView));
        assertEquals(View.GONE, activity.findViewById(R.id.message_textView).getVisibility());
    }

    @Test
    public void unreachableServerHidesProgressAndShowsFailure() {
        server.stop();
        launch();
        View message = activity.findViewById(R.id.message_textView);
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.message_fail_connect), text(activity.getWindow().getDecorView(), R.id.message_textView));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertFalse(prefs().getBoolean("registered", false));
    }
}
