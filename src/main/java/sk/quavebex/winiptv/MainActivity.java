/*
 * Hosts every screen in R.id.container: onCreate puts ChannelsFragment there without a back stack
 * entry, and showFragment swaps in each other screen as a back stack entry. onCreate reads the
 * server address, parental lock and stream quality from this activity's preferences, then connect
 * either registers the device or loads its settings. The channel lists and their adapters are
 * static, so fragments reach them directly and they outlive any single fragment. The orientation
 * listener runs only while the TV screen is current; onComplete enables it and the back stack
 * listener disables it. onBackPressed first unwinds archive playback and the archive browser's
 * levels, and only then pops a screen.
 */
package sk.quavebex.winiptv;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.exoplayer.io.RequestHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Timer;

import sk.quavebex.winiptv.data.Channel;
import sk.quavebex.winiptv.data.ChannelListAdapter;
import sk.quavebex.winiptv.data.Constants;
import sk.quavebex.winiptv.data.Programme;
import sk.quavebex.winiptv.fragments.BigArchiveFragment;
import sk.quavebex.winiptv.fragments.ChannelsFragment;
import sk.quavebex.winiptv.fragments.DeviceIdentificationFragment;
import sk.quavebex.winiptv.fragments.IPSetupFragment;
import sk.quavebex.winiptv.fragments.LoginFragment;
import sk.quavebex.winiptv.fragments.ParentalControlFragment;
import sk.quavebex.winiptv.fragments.TVFragment;
import sk.quavebex.winiptv.fragments.VoucherFragment;
import sk.quavebex.winiptv.networking.TvNetworking;
import sk.quavebex.winiptv.utils.ChannelUtils;

/**
 * The app's only activity: the home screen with the channel lists, and every other screen as a
 * fragment in its container, reached from the options menu or a channel.
 */
public class MainActivity extends AppCompatActivity implements TVFragment.OnCompleteListener,
        VoucherFragment.OnVoucherActivatedListener {

    /**
     * Quality mark asked for while no other is saved under DefaultStreamQuality.
     */
    private static final int DEFAULT_STREAM_QUALITY = 2;

    /**
     * One list per mode, matching the mode numbers used by onItemClick: 0 TV, 1 radio, 2 cameras.
     */
    public static ArrayList<Channel> channelsTv = new ArrayList<>();
    public static ArrayList<Channel> channelsRadio = new ArrayList<>();
    public static ArrayList<Channel> channelsCam = new ArrayList<>();
    public static ArrayList<String> channelsTvOrder;
    public static ArrayList<String> channelsRadioOrder;
    public static ArrayList<String> channelsCamOrder;
    /**
     * ChannelsFragment takes a non-null camListAdapter as the sign that the lists have loaded.
     */
    public static ChannelListAdapter tvListAdapter;
    public static ChannelListAdapter radioListAdapter;
    public static ChannelListAdapter camListAdapter;
    /**
     * Set only by setTvFullscreen; the orientation listener reads it so that each switch happens
     * once, not on every sensor reading.
     */
    public static boolean isTvFullscreen = false;

    public String apiIp;
    /**
     * Cached client; setting it to null makes getRequestHandler build a new one.
     */
    public RequestHandler requestHandler;
    public boolean registered = false;
    public boolean isTablet;
    public boolean activeLock;
    /**
     * Becomes true after one correct PIN; from then on, adult channels play without the dialog for
     * the life of this activity instance.
     */
    public boolean playAdult = false;
    public int defaultStreamQuality;
    public ChannelsFragment channelFragment;
    public TVFragment tvFragment;
    /**
     * True from onComplete until a back stack change finds that the current fragment is no longer
     * tvFragment.
     */
    public boolean tvFragmentPresent = false;
    /**
     * Refreshes the current programmes when they end.
     */
    public Timer actualTimer;
    /**
     * Makes the TV player full screen while the phone is held in landscape.
     */
    public OrientationEventListener orientationEventListener;

    private TextView messageTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        messageTextView = (TextView) findViewById(R.id.message_textView);
        // ImageLoader is a process-wide singleton, so a recreated activity must not initialise it
        // a second time.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }

        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        apiIp = pref.getString(Constants.PREF_API_IP, Constants.DEFAULT_API_IP);
        activeLock = pref.getBoolean(Constants.PREF_ACTIVE_LOCK, false);
        // With no saved value the quality is DEFAULT_STREAM_QUALITY, that is 2.
        defaultStreamQuality = pref.getInt(Constants.PREF_DEF_STREAM_QUALITY, DEFAULT_STREAM_QUALITY);
        isTablet = getResources().getBoolean(R.bool.isTablet);
        ChannelUtils.setChannelsOrder(this);

        orientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Readings are in degrees, 0 to 359. From 70 up to 289 (either side, or upside
                // down) the player goes full screen. From 340 through 359 and from 0 to 19
                // (upright) it leaves full screen. The bands between act as dead zones, so small
                // tilts near a boundary do not flip it back and forth. The unknown reading -1,
                // given when the device lies flat, matches neither branch.
                if (orientation >= 70 && orientation < 290 && !isTvFullscreen) {
                    setTvFullscreen(true);
                } else if ((orientation >= 340 || (orientation >= 0 && orientation < 20)) && isTvFullscreen) {
                    setTvFullscreen(false);
                }
            }
        };
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Compares instances, so only the TVFragment made by the last showTv counts as
                // present.
                tvFragmentPresent = tvFragment != null && currentFragment() == tvFragment;
                if (!tvFragmentPresent) {
                    // Stops sensor callbacks on other screens, where setTvFullscreen would reach
                    // into tvFragment's layout.
                    orientationEventListener.disable();
                    if (isTvFullscreen) {
                        setTvFullscreen(false);
                    }
                }
                // Makes onPrepareOptionsMenu run again, so the Save item follows the new current
                // fragment.
                invalidateOptionsMenu();
            }
        });

        channelFragment = new ChannelsFragment();
        // Not added to the back stack, so Back on the home screen leaves the activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, channelFragment).commit();
        connect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops its thread from running after the activity is gone.
        orientationEventListener.disable();
        if (actualTimer != null) {
            actualTimer.cancel();
            actualTimer = null;
        }
    }

    /**
     * Registers the device on the first run; after that loads its settings and the channels.
     */
    private void connect() {
        if (getPreferences(Context.MODE_PRIVATE).getBoolean(Constants.PREF_REGISTERED, false)) {
            TvNetworking.getSetting(this);
        } else {
            TvNetworking.register(this);
        }
    }

    /**
     * The server's client, made on first use with the logged-in user's credentials, or the app's
     * own while nobody is logged in.
     */
    public RequestHandler getRequestHandler() {
        // The address and credentials are read only when the client is built, so later changes
        // reach requests only after requestHandler is reset to null, as saveApiIp does.
        if (requestHandler == null) {
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref.getBoolean(Constants.PREF_USER_REGISTERED, false)) {
                // A missing stored user name or password becomes an empty string.
                requestHandler = new RequestHandler(apiIp, pref.getString(Constants.PREF_USERNAME, ""),
                        pref.getString(Constants.PREF_PASSWORD, ""), this);
            } else {
                requestHandler = new RequestHandler(apiIp, Constants.LOGIN, Constants.PASSWORD, this);
            }
        }
        return requestHandler;
    }

    public void showMessage(String message) {
        messageTextView.setText(message);
        messageTextView.setVisibility(View.VISIBLE);
    }

    public void hideMessage() {
        messageTextView.setVisibility(View.GONE);
    }

    /**
     * Drops the timer of the current programmes before the channels are loaded again.
     */
    public void refreshChannels() {
        // A cancelled Timer can never be scheduled again, so it is set to null for the next load
        // to make a fresh one.
        if (actualTimer != null) {
            actualTimer.cancel();
            actualTimer = null;
        }
    }

    public void hideActionBar() {
        getSupportActionBar().hide();
    }

    public void showActionBar() {
        getSupportActionBar().show();
    }

    /**
     * A channel tapped in a home list: id is its position in the mode's channels (0 TV, 1 radio,
     * 2 cameras). An adult channel under an active lock plays only after the PIN.
     */
    public void onItemClick(final int id, final int mode) {
        // Any mode other than 0 or 1 selects the camera list; id must be a valid index in that
        // list.
        ArrayList<Channel> channels = mode == 0 ? channelsTv : mode == 1 ? channelsRadio : channelsCam;
        if (channels.get(id).adult && activeLock && !playAdult) {
            // "0000" is the PIN used while none is saved.
            final String lockPin = getPreferences(Context.MODE_PRIVATE).getString(Constants.PREF_PARENTAL_CONTROL_PIN, "0000");
            final View contentView = getLayoutInflater().inflate(R.layout.dialog_parental_control, null);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_title_parental_control)
                    .setView(contentView)
                    .setPositiveButton(R.string.dialog_button_positive_lock, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            EditText pinEditText = (EditText) contentView.findViewById(R.id.pin_editText);
                            // A wrong PIN just closes the dialog, with no message and no playback.
                            if (lockPin.equals(pinEditText.getText().toString())) {
                                playAdult = true;
                                showTv(id, mode);
                            }
                        }
                    })
                    .setNegativeButton(R.string.dialog_button_negative_lock, null)
                    .show();
        } else {
            showTv(id, mode);
        }
    }

    private void showTv(int position, int mode) {
        tvFragment = new TVFragment();
        // Set before showFragment, so the fragment has them when it creates its views.
        tvFragment.mode = mode;
        tvFragment.channelPosition = position;
        showFragment(tvFragment);
    }

    @Override
    public void onComplete() {
        // Only now is tvFragment.tvLayout ready, which setTvFullscreen resizes when the listener
        // fires.
        tvFragmentPresent = true;
        orientationEventListener.enable();
    }

    /**
     * Plays an archived programme picked in the TV screen's programme guide.
     */
    public void playProgramme(Programme programme) {
        // Relies on tvFragment being set, which holds only after showTv.
        tvFragment.playArchiveProgramme(programme);
    }

    @Override
    public void onVoucherActivated() {
        // The old timer is cancelled before the settings and channels load again.
        refreshChannels();
        TvNetworking.getSetting(this);
    }

    private void setTvFullscreen(boolean fullscreen) {
        isTvFullscreen = fullscreen;
        // The existing parameters are changed in place, then set again so that the layout is
        // redone.
        ViewGroup.LayoutParams lp = tvFragment.tvLayout.getLayoutParams();
        if (fullscreen) {
            hideActionBar();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            showActionBar();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Clearing the flag alone can leave system bars hidden, so all system UI visibility
            // flags are reset too.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            // Returns to the player size the fragment recorded for its normal, non-full-screen
            // layout.
            lp.width = tvFragment.defaultPlayerWidth;
            lp.height = tvFragment.defaultPlayerHeight;
        }
        tvFragment.tvLayout.setLayoutParams(lp);
    }

    private Fragment currentFragment() {
        // The fragment currently shown in the container, or null before the first transaction has
        // run.
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void showFragment(Fragment fragment) {
        hideMessage();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The action_save branch casts the current fragment to IPSetupFragment, which this
        // visibility rule makes safe to do.
        menu.findItem(R.id.action_save).setVisible(currentFragment() instanceof IPSetupFragment);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_archive:
                showFragment(new BigArchiveFragment());
                return true;
            case R.id.action_login:
                showFragment(new LoginFragment());
                return true;
            case R.id.action_parental_control:
                showFragment(new ParentalControlFragment());
                return true;
            case R.id.action_ip_setup:
                showFragment(new IPSetupFragment());
                return true;
            case R.id.action_voucher:
                showFragment(new VoucherFragment());
                return true;
            case R.id.action_device_identification:
                showFragment(new DeviceIdentificationFragment());
                return true;
            case R.id.action_save:
                saveApiIp(((IPSetupFragment) currentFragment()).newIpEditText.getText().toString().trim());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Keeps the typed server address (with the stored port when none is typed) and loads the
     * channels from it. An empty entry changes nothing.
     */
    private void saveApiIp(String ip) {
        if (ip.isEmpty()) {
            return;
        }
        // Only the first colon matters: with "old:8080" stored, typing "new" saves "new:8080",
        // while typed "new:90" is kept as it is.
        if (!ip.contains(":") && apiIp.contains(":")) {
            ip += apiIp.substring(apiIp.indexOf(':'));
        }
        apiIp = ip;
        getPreferences(Context.MODE_PRIVATE).edit().putString(Constants.PREF_API_IP, apiIp).apply();
        // Forces the next request to use a client built for the new address.
        requestHandler = null;
        refreshChannels();
        // The IP setup screen is current, so this goes to super.onBackPressed and pops it from the
        // back stack.
        onBackPressed();
        connect();
    }

    /**
     * Back leaves an archive programme on the TV screen for live TV, and climbs the archive
     * browser one level, before it leaves a screen.
     */
    @Override
    public void onBackPressed() {
        Fragment current = currentFragment();
        // Back while an archive programme plays on the TV screen returns to live TV and stays on
        // that screen.
        if (current instanceof TVFragment && ((TVFragment) current).isArchivePlaying) {
            ((TVFragment) current).stopPlayArchive();
        } else if (!(current instanceof BigArchiveFragment) || !archiveBack((BigArchiveFragment) current)) {
            hideMessage();
            super.onBackPressed();
        }
    }

    /**
     * Climbs the archive browser one level: player, episodes, seasons, items. Returns false on
     * the genres, its first level.
     */
    private boolean archiveBack(BigArchiveFragment archive) {
        // Every step of the climb uses the same animation duration.
        int time = Constants.BIG_ARCHIVE_ANIMATION_SPEED;
        // The player closes first and the lists stay where they were; full screen is left before
        // the player is released.
        if (archive.playerPresent) {
            if (archive.isTvFullscreen) {
                archive.setPortraitWatch();
            }
            archive.releasePlayer();
            archive.animatePlayer(false, time);
        } else if (archive.seasonListPresent) {
            // The current list slides out and the one above it slides back in, and the flags move
            // up one level so the next Back climbs again.
            archive.animateListRight(archive.listBrowserSeasons, true, time);
            archive.animateListRight(archive.listBrowserSeries, false, time);
            archive.resetSelectedProgrammes();
            archive.seasonListPresent = false;
            archive.seriesListPresent = true;
        } else if (archive.seriesListPresent) {
            archive.animateListRight(archive.listBrowserSeries, true, time);
            archive.animateListRight(archive.listBrowserMain, false, time);
            archive.resetSelectedSeries();
            archive.seriesListPresent = false;
            archive.mainListPresent = true;
        } else if (archive.mainListPresent) {
            archive.animateListRight(archive.listBrowserMain, true, time);
            archive.animateListRight(archive.genresList, false, time);
            archive.resetSelectedGenre();
            archive.mainListPresent = false;
            archive.genresPresent = true;
        } else {
            return false;
        }
        return true;
    }
}
