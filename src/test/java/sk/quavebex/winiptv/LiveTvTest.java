/*
 * Plays channels from the home list in Robolectric and checks the TV fragment: playback state,
 * controls, full screen, channel switching, the failure message and the adult PIN gate.
 * streamPlays registers a stream URL with ShadowMediaPlayer so that the shadow player can prepare
 * it. A channel whose stream was never registered fails to play, which the second test relies on.
 * So each test launches home first and registers the streams it expects to play before opening the
 * channel or pressing play again. openFromHome clicks a row of home tab 0 and waits for the
 * activity's fragment flag before returning the fragment.
 */
package sk.quavebex.winiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import sk.quavebex.winiptv.data.Channel;
import sk.quavebex.winiptv.fragments.TVFragment;

/**
 * A channel tapped on the home list plays in the TV screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class LiveTvTest extends AppTestBase {

    /** As a device has the stream: only the live stream of this quality is playable. */
    static void streamPlays(Channel channel, String quality) {
        String url = channel.streams.streams.stream().filter(s -> s.getQuality().equals(quality))
                .findFirst().get().getUrl().replace("hls://", "http://");
        // MediaInfo(duration, preparationDelay): one hour in milliseconds and no delay, so
        // preparing completes as soon as the main looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    private static int drawableOf(ImageButton button) {
        // The shadow records which resource the drawable was built from, so asserts can compare it
        // with R.drawable ids.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private TVFragment openFromHome(int row) {
        // Row indexes match MainActivity.channelsTv positions, as the asserts after each call rely
        // on.
        homeRows(0).getChildAt(row).performClick();
        waitFor(() -> activity.tvFragmentPresent);
        return activity.tvFragment;
    }

    @Test
    public void tappedChannelPlaysAtDefaultQualityWithControlsPanelAndFullScreen() {
        launchHome();
        // Default quality mark 2: Nova One's HD 720 stream, City News 24's nearest lower (SD).
        streamPlays(MainActivity.channelsTv.get(0), "HD");
        // Channel 1 is registered now because the side panel switches to it later in this test.
        streamPlays(MainActivity.channelsTv.get(1), "SD");
        TVFragment tv = openFromHome(0);
        // Playback starts asynchronously, so the checks below wait for the flag first.
        waitFor(() -> tv.isVideoPlaying);
        View root = tv.rootView;
        Channel channel = MainActivity.channelsTv.get(0);
        assertEquals(channel.name, tv.channelNameTextView.getText().toString());
        assertEquals(channel.actual.title, tv.actualProgrammeTextView.getText().toString());
        assertEquals(channel.actual.getStartTime(), tv.actualStartTextView.getText().toString());
        assertEquals(R.drawable.ic_pause, drawableOf(tv.playPauseButton));
        assertEquals(View.GONE, root.findViewById(R.id.progressBar).getVisibility());

        // Controls show on a tap and fade after their delay.
        tv.tvLayout.performClick();
        // One second of main-looper time passes: the controls are still shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, tv.controlsLiveTvLayout.getVisibility());
        // Ten seconds in all: past the fade delay, so the delay lies between 1 and 10 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(View.GONE, tv.controlsLiveTvLayout.getVisibility());

        tv.languageButton.performClick();
        // The label reads track number over track count: one audio track here.
        assertEquals("1/1", text(root, R.id.audio_track_textView));
        tv.playPauseButton.performClick();
        // Pausing clears the flag at once, so no wait is needed; resuming below is asynchronous
        // and is waited for.
        assertFalse(tv.isVideoPlaying);
        assertEquals(R.drawable.ic_play_arrow, drawableOf(tv.playPauseButton));
        tv.playPauseButton.performClick();
        waitFor(() -> tv.isVideoPlaying);

        // Landscape makes the player full screen, portrait restores it.
        activity.orientationEventListener.onOrientationChanged(90);
        // 90 degrees counts as landscape: the action bar hides and the player fills its parent.
        assertTrue(MainActivity.isTvFullscreen);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, tv.tvLayout.getLayoutParams().height);
        activity.orientationEventListener.onOrientationChanged(0);
        assertFalse(MainActivity.isTvFullscreen);
        // Portrait (0 degrees) brings back the height the fragment stored as its default.
        assertEquals(tv.defaultPlayerHeight, tv.tvLayout.getLayoutParams().height);

        // The side panel switches channel.
        tv.channelsButton.performClick();
        // Position 1 with no view: channel 1, whose SD stream was registered above, so it plays
        // and no message shows.
        tv.channelsListView.performItemClick(null, 1, 1);
        assertEquals(MainActivity.channelsTv.get(1).name, tv.channelNameTextView.getText().toString());
        waitFor(() -> tv.isVideoPlaying);
        assertEquals(View.GONE, activity.findViewById(R.id.message_textView).getVisibility());

        activity.onBackPressed();
        // Back removes the fragment; the wait also needs the home rows to be laid out again.
        waitFor(() -> !activity.tvFragmentPresent && homeRows(0).getChildCount() > 0);
    }

    @Test
    public void streamThatCannotPlayShowsMessageAndPlayTriesAgain() {
        launchHome();
        // Channel 1's stream is not registered in this test, so preparing it fails.
        TVFragment tv = openFromHome(1);
        View message = activity.findViewById(R.id.message_textView);
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        // The message text is read from the decor view, which holds the activity's whole window.
        assertEquals(activity.getString(R.string.message_not_play), text(activity.getWindow().getDecorView(), R.id.message_textView));
        assertFalse(tv.isVideoPlaying);
        // Registering the stream only now makes the retry below succeed; play reloads the same
        // channel.
        streamPlays(MainActivity.channelsTv.get(1), "SD");
        tv.playPauseButton.performClick();
        waitFor(() -> tv.isVideoPlaying);
        // A successful retry hides the message again.
        assertEquals(View.GONE, message.getVisibility());
    }

    @Test
    public void adultChannelUnderLockAsksPinFirst() {
        // The lock is stored before launch.
        prefs().edit().putBoolean("activeLock", true).commit();
        launchHome();
        int adult = 0;
        // Finds the first adult channel; with none, get throws IndexOutOfBoundsException when the
        // index runs past the list.
        while (!MainActivity.channelsTv.get(adult).adult) {
            adult++;
        }
        streamPlays(MainActivity.channelsTv.get(adult), "SD");
        homeRows(0).getChildAt(adult).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pin_editText)).setText("1234");
        // 1234 is not the stored PIN, so nothing opens.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // settle lets posted work run; the fragment field stays null.
        assertNull("a wrong PIN plays nothing", activity.tvFragment);

        homeRows(0).getChildAt(adult).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pin_editText)).setText("0000");
        // 0000 is accepted, the same PIN the parental control test takes as the current one before
        // changing it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.tvFragmentPresent && activity.tvFragment.isVideoPlaying);
        // The fragment plays the adult channel's own position, not the first row.
        assertEquals(adult, activity.tvFragment.channelPosition);
        assertTrue(activity.playAdult);
    }
}
