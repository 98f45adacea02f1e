/*
 * Uses the options-menu screens as a user would: login and logout, parental PIN and lock, API
 * address, voucher and device identification. open clicks a menu item through the shadow activity
 * and idles the main looper so the fragment transaction commits. It then returns the view of the
 * fragment in R.id.container. Screens that reload the channels are checked with waitForReload,
 * which compares the static camListAdapter by identity with one captured beforehand. So a test
 * captures it before the click that triggers the reload. devices() asks the activity's own request
 * handler for the device list, showing which account is active.
 */
package sk.quavebex.winiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import iptvserver.IptvServer;
import sk.quavebex.winiptv.data.ChannelListAdapter;
import sk.quavebex.winiptv.fragments.ChannelsFragment;
import sk.quavebex.winiptv.fragments.DeviceIdentificationFragment;
import sk.quavebex.winiptv.fragments.IPSetupFragment;
import sk.quavebex.winiptv.fragments.LoginFragment;
import sk.quavebex.winiptv.fragments.VoucherFragment;

/**
 * The screens of the options menu, used as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest extends AppTestBase {

    private Fragment current() {
        // Null when the container holds no fragment.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Picks the menu item and returns the screen it opened. */
    private View open(int menuId) {
        shadowOf(activity).clickMenuItem(menuId);
        // Without idling, the transaction is still pending and current() would return the previous
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return current().getView();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private void click(View root, int id) {
        root.findViewById(id).performClick();
        // Idling runs what the click posted, such as toasts and fragment changes, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String devices() throws Exception {
        // Sends {"function":"MwGetMyDeviceList"} and returns the reply as text, so tests search it
        // for device ids.
        return activity.getRequestHandler().handleRequest(new JSONObject().put("function", "MwGetMyDeviceList")).toString();
    }

    private void waitForReload(ChannelListAdapter before) {
        // Passing null accepts any non-null adapter; the row count makes sure the reloaded list is
        // laid out.
        waitFor(() -> current() instanceof ChannelsFragment && MainActivity.camListAdapter != null
                && MainActivity.camListAdapter != before && homeRows(0).getChildCount() > 0);
    }

    @Test
    public void loginRefusesAWrongPasswordThenLogsInAndOut() throws Exception {
        launchHome();
        // Before login the list holds stb-1001.
        assertTrue(devices().contains("stb-1001"));
        View form = open(R.id.action_login);
        type(form, R.id.username_editText, "demo");
        type(form, R.id.password_editText, "wrong");
        // A wrong password keeps the login screen and leaves user_registration unset (default
        // false).
        click(form, R.id.login_button);
        settle();
        assertTrue(current() instanceof LoginFragment);
        assertFalse(prefs().getBoolean("user_registration", false));

        // Captured before the click, so waitForReload waits for the adapter this login produces.
        ChannelListAdapter before = MainActivity.camListAdapter;
        type(form, R.id.password_editText, "demo1234");
        click(form, R.id.login_button);
        waitForReload(before);
        assertTrue(prefs().getBoolean("user_registration", false));
        assertEquals("demo1234", prefs().getString("password", null));
        String demoDevices = devices();
        assertTrue(demoDevices.contains("stb-2001"));
        // After login the list belongs to the demo account: stb-2001 appears and stb-1001 is gone.
        assertFalse(demoDevices.contains("stb-1001"));

        View logout = open(R.id.action_login);
        // When logged in, the same menu item shows the logout view: the login form is hidden and
        // the user name shown.
        assertEquals(View.GONE, logout.findViewById(R.id.login_layout).getVisibility());
        assertEquals("demo", text(logout, R.id.username_textView));
        before = MainActivity.camListAdapter;
        click(logout, R.id.logout_button);
        waitForReload(before);
        // The default is true, so this passes only if false was really stored.
        assertFalse(prefs().getBoolean("user_registration", true));
        assertTrue(devices().contains("stb-1001"));
        assertEquals(View.VISIBLE, open(R.id.action_login).findViewById(R.id.login_layout).getVisibility());
    }

    @Test
    public void parentalControlChangesPinAndGuardsTheLock() {
        launchHome();
        View screen = open(R.id.action_parental_control);
        type(screen, R.id.pin_editText, "1111");
        click(screen, R.id.change_button);
        // The current PIN is checked first: 1111 does not match.
        assertEquals(activity.getString(R.string.toast_wrong_pin), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.pin_editText, "0000");
        type(screen, R.id.pin_new_editText, "4321");
        type(screen, R.id.pin_repeat_editText, "4322");
        click(screen, R.id.change_button);
        // The right current PIN but a repeat that differs from the new one is refused.
        assertEquals(activity.getString(R.string.toast_wrong_new_pin), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.pin_repeat_editText, "4321");
        click(screen, R.id.change_button);
        assertEquals(activity.getString(R.string.toast_pin_save), ShadowToast.getTextOfLatestToast());
        assertEquals("4321", prefs().getString("lockPin", null));
        // Saving clears the current-PIN field.
        assertEquals("", text(screen, R.id.pin_editText));

        Switch lock = screen.findViewById(R.id.active_lock_switch);
        assertFalse(lock.isChecked());
        // Turning the lock on asks no PIN.
        click(screen, R.id.active_lock_switch);
        assertTrue(activity.activeLock);
        assertTrue(prefs().getBoolean("activeLock", false));
        // Off asks the PIN: the old one, a cancel and a wrong one all keep the lock on.
        for (String pin : new String[] {"0000", null, "4321"}) {
            // Each pass taps the switch off, which opens a PIN dialog.
            click(screen, R.id.active_lock_switch);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (pin == null) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            } else {
                ((EditText) dialog.findViewById(R.id.pin_editText)).setText(pin);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            shadowOf(Looper.getMainLooper()).idle();
            // PIN is now 4321: 0000 fails, cancel keeps it on, and only 4321 turns the lock off in
            // the last pass.
            boolean on = !"4321".equals(pin);
            assertEquals(on, lock.isChecked());
            assertEquals(on, activity.activeLock);
            // The default is the opposite of the expected value, so the assert checks what was
            // stored, not the fallback.
            assertEquals(on, prefs().getBoolean("activeLock", !on));
        }
    }

    @Test
    public void ipSetupMovesTheAppToATypedAddress() throws Exception {
        // A server started and stopped gives an address that nothing listens on.
        IptvServer gone = IptvServer.start();
        String deadAddress = gone.address();
        gone.stop();
        // Stored before launch, so the app first connects to the dead address.
        prefs().edit().putString("apiIp", deadAddress).commit();
        launch();
        waitFor(() -> activity.findViewById(R.id.message_textView).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.message_fail_connect), text(activity.findViewById(android.R.id.content), R.id.message_textView));

        View screen = open(R.id.action_ip_setup);
        // The label shows only the host, while the stored value is the full dead address.
        assertEquals("127.0.0.1", text(screen, R.id.actual_ip_textView));
        // Blank input is refused: the screen stays and the stored address is unchanged.
        type(screen, R.id.ip_editText, "  ");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current() instanceof IPSetupFragment);
        assertEquals(deadAddress, prefs().getString("apiIp", null));

        type(screen, R.id.ip_editText, server.address());
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // Saving a working address reloads the channels and returns to the channel list.
        waitForReload(null);
        assertEquals(server.address(), activity.apiIp);
        assertEquals(server.address(), prefs().getString("apiIp", null));
        assertEquals(View.GONE, activity.findViewById(R.id.message_textView).getVisibility());

        // Typed without a port, the address keeps the stored one.
        ChannelListAdapter before = MainActivity.camListAdapter;
        type(open(R.id.action_ip_setup), R.id.ip_editText, "127.0.0.1");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        waitForReload(before);
        // Typing only the host keeps the stored port, so the saved value is the full server
        // address again.
        assertEquals(server.address(), prefs().getString("apiIp", null));
    }

    @Test
    public void voucherRefusedUnlessTheServerHasItThenActivatesOnce() {
        launchHome();
        View screen = open(R.id.action_voucher);
        VoucherFragment voucher = (VoucherFragment) current();
        type(screen, R.id.voucher_editText, "1234-5678");
        click(screen, R.id.voucher_button);
        // The first toast of the test, so any toast ends the wait.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The server does not know the code yet; the progress bar is hidden again after the
        // refusal.
        assertEquals(activity.getString(R.string.wrong_voucher), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, voucher.voucherProgressBar.getVisibility());

        // The server knows the code only from now on.
        server.addVoucher("1234-5678");
        ChannelListAdapter before = MainActivity.camListAdapter;
        click(screen, R.id.voucher_button);
        // Earlier toasts exist, so the wait compares text.
        waitFor(() -> activity.getString(R.string.voucher_activated).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(screen, R.id.voucher_editText));
        waitFor(() -> MainActivity.camListAdapter != before);
        // Activation reloads the channels but stays on the voucher screen.
        assertSame(voucher, current());

        type(screen, R.id.voucher_editText, "1234-5678");
        click(screen, R.id.voucher_button);
        // The same code a second time is refused.
        waitFor(() -> activity.getString(R.string.wrong_voucher).equals(ShadowToast.getTextOfLatestToast()));
        // The channels reloaded while this screen was shown; back shows them.
        activity.onBackPressed();
        waitForReload(null);
    }

    @Test
    public void deviceIdentificationShowsTheServersPingCode() {
        launchHome();
        View screen = open(R.id.action_device_identification);
        DeviceIdentificationFragment fragment = (DeviceIdentificationFragment) current();
        // The code arrives asynchronously from the server.
        waitFor(() -> fragment.hasPingCode);
        // The server's code for the MAC address the app sends, or for its device id without one.
        String mac = sk.quavebex.winiptv.data.Utils.getMACAddress("wlan0");
        // floorMod keeps negative hash codes in range and %06d pads to six digits: a hash of -1
        // gives 999999, a hash of 42 gives 000042.
        String expected = String.format("%06d", Math.floorMod((mac.isEmpty() ? "a1b2c3d4e5f60718" : mac).hashCode(), 1000000));
        assertEquals(expected, text(screen, R.id.ping_code_textView));
    }
}
