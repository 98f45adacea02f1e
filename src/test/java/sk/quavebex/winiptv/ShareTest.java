/*
 * Checks the TV screen's share dialog against the test server. openShareDialog opens channel 0
 * through the activity's item callback and waits for the TV fragment. It then passes a fake share
 * item straight to the fragment's menu handler and waits for the dialog to show. Without a login,
 * the list holds two devices. Tapping the second makes the server record the switch, shows the
 * server's reply as a toast and closes the dialog.
 */
package sk.quavebex.winiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The TV screen's share item lists the user's remote-access set-top boxes and switches the
 * tapped one to the channel.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends AppTestBase {

    /** Opens the first TV channel, taps share and returns the device dialog. */
    private Dialog openShareDialog() {
        launchHome();
        activity.onItemClick(0, 0);
        waitFor(() -> activity.tvFragmentPresent);
        // A RoboMenuItem carries only the id, so no options menu needs inflating.
        activity.tvFragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void tappedDeviceSwitchesToTheChannel() {
        Dialog dialog = openShareDialog();
        ListView list = dialog.findViewById(R.id.device_listView);
        assertEquals(View.GONE, dialog.findViewById(R.id.no_device_textView).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Bedroom", text(list.getAdapter().getView(1, null, list), android.R.id.text1));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("OK", ShadowToast.getTextOfLatestToast());
        // The server records the device id and the channel's content id joined by a colon.
        assertEquals("stb-1002:" + MainActivity.channelsTv.get(0).content_id, server.lastSwitch());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void userWithoutRemoteAccessDeviceSeesNoDeviceText() {
        // Stored before launch, so the app starts logged in as demo.
        prefs().edit().putBoolean("user_registration", true).putString("username", "demo")
                .putString("password", "demo1234").commit();
        Dialog dialog = openShareDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.no_device_textView).getVisibility());
        assertEquals(0, ((ListView) dialog.findViewById(R.id.device_listView)).getAdapter().getCount());
    }
}
