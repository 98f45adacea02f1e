/*
 * Plays a channel's live stream or an archived programme through a CustomPlayer drawn on a
 * SurfaceView, with fading control panels, a slide-in channel list and a tabbed EPG pager.
 * onCreateView picks the channel list for mode and wires the views; setupFragment turns the chosen
 * channel into contentUri, rebuilds the player and fills the pager. setArchiveLayout takes a JSON
 * stream description, swaps in the archive panels and sets firstStart and fromStart so the first
 * READY state seeks to the programme's start. The shared handler runs updateProgress for the seek
 * bar and hideControls for the panels, and both are removed whenever the player goes away. onPause
 * saves the archive position and releases the player; on phones onResume restores playback.
 */
package sk.quavebex.winiptv.fragments;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.winiptv.MainActivity;
import sk.quavebex.winiptv.R;
import sk.quavebex.winiptv.data.Channel;
import sk.quavebex.winiptv.data.ChannelBigAdapter;
import sk.quavebex.winiptv.data.Constants;
import sk.quavebex.winiptv.data.Programme;
import sk.quavebex.winiptv.networking.ArchiveNetworking;
import sk.quavebex.winiptv.networking.TvNetworking;
import sk.quavebex.winiptv.player.CustomPlayer;
import sk.quavebex.winiptv.player.HlsRendererBuilder;

/**
 * Acts as its own surface, player, caption, metadata and audio-capability listener, so every
 * callback lands on this one object and shares its fields.
 */
public class TVFragment extends Fragment implements SurfaceHolder.Callback,
        CustomPlayer.Listener, CustomPlayer.CaptionListener,
        CustomPlayer.Id3MetadataListener, AudioCapabilitiesReceiver.Listener {


    public View rootView;

    /**
     * Chooses the channel list in onCreateView: 0 takes MainActivity.channelsTv, 1 channelsRadio
     * and 2 channelsCam; any other value leaves channels unset, so it must be set before the view
     * is created.
     */
    public int mode;

    public ArrayList<Channel> channels;
    /**
     * Index into channels of the channel being shown; set before setupFragment, which reads it.
     */
    public int channelPosition;
    /**
     * True while the channel list panel is slid in; expandChannels toggles it and hideControls
     * keeps the panels up while it is set.
     */
    public boolean channelsPresent = false;
    public boolean isArchivePlaying = false;

    public AspectRatioFrameLayout videoFrame;
    public CustomPlayer player;
    public SurfaceView surfaceView;
    public Uri contentUri;
    /**
     * When set, the next preparePlayer calls prepare on the player; set for a new player and after
     * onError.
     */
    public boolean playerNeedsPrepare;

    public boolean isVideoPlaying;
    private OnCompleteListener mListener;

    public RelativeLayout tvLayout;
    public RelativeLayout controlsLiveTvLayout;
    public RelativeLayout controlsArchiveLayout;
    public RelativeLayout infoLiveTvLayout;
    public LinearLayout infoArchiveLayout;


    TabLayout tabLayoutBot;
    private ViewPager epgViewPager;
    ProgressBar videoProgressBar;
    public RelativeLayout channelsLayout;
    public ListView channelsListView;
    public TextView channelNameTextView;
    public TextView actualProgrammeTextView;
    public TextView actualStartTextView;
    public TextView actualEndTextView;
    private Timer actualTimer;
    private Timer uiTimer;

    private TextView archiveStartTextView;
    private TextView archiveEndTextView;
    private TextView audioTrackTextView;

    public ImageButton playPauseButton;
    public ImageButton channelsButton;
    public ImageButton fullScreenButton;
    public ImageButton languageButton;
    private ImageButton playPauseArchiveButton;
    /**
     * Player size captured from tvLayout's layout params at the end of onCreateView.
     */
    public int defaultPlayerWidth;
    public int defaultPlayerHeight;
    /**
     * Tells onStateChanged to seek to fromStart on the next READY state, then it is cleared, so
     * the seek happens once per start.
     */
    public boolean firstStart = false;
    /**
     * Parses the archive response's date strings; outputFormat renders the times shown beside the
     * archive seek bar.
     */
    private SimpleDateFormat inputFormat = new SimpleDateFormat(Constants.API_DATE_FORMAT, Locale.getDefault());
    private SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    /**
     * Wall-clock time at which the archive stream begins; seek bar positions in milliseconds are
     * added to it to show clock times.
     */
    private Date fromPlayDate;
    /**
     * Milliseconds into the archive stream where playback should start: the programme offset from
     * setArchiveLayout, or the position saved in onPause.
     */
    private long fromStart;
    private SeekBar seekBar;
    public boolean trackingTouch = false;
    public boolean isPaused = false;
    /**
     * Index of the audio track chosen by changeLanguage; wraps back to 0 past the last track.
     */
    private int selectedAudioTrack = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called and the share item to appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Keeps the display on while the player is shown; onPause clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        rootView = inflater.inflate(R.layout.fragment_tv, container, false);

        // Cases 0, 1 and 2 map to the three static channel lists on MainActivity.
        switch (mode) {
            case 0:
                channels = MainActivity.channelsTv;
                break;
            case 1:
                channels = MainActivity.channelsRadio;
                break;
            case 2:
                channels = MainActivity.channelsCam;
                break;
        }


        videoFrame = (AspectRatioFrameLayout) rootView.findViewById(R.id.surfaceFrame);
        surfaceView = (SurfaceView) rootView.findViewById(R.id.surface_view);
        // Registers this fragment for surface create and destroy, so the player gets or drops its
        // surface as the SurfaceView comes and goes.
        surfaceView.getHolder().addCallback(this);

        tvLayout = (RelativeLayout) rootView.findViewById(R.id.tv_layout);
        tvLayout.setOnClickListener(onClickListener);

        /* LIVE TV PANELS */
        controlsLiveTvLayout = (RelativeLayout) rootView.findViewById(R.id.controls_live_tv_layout);
        infoLiveTvLayout = (RelativeLayout) rootView.findViewById(R.id.info_live_tv_layout);

        /* ARCHIVE PANELS */
        seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);
        archiveStartTextView = (TextView) rootView.findViewById(R.id.programme_archive_start_textView);
        archiveEndTextView = (TextView) rootView.findViewById(R.id.programme_archive_end_textView);
        audioTrackTextView = (TextView) rootView.findViewById(R.id.audio_track_textView);
        playPauseArchiveButton = (ImageButton) rootView.findViewById(R.id.play_pause_archive_button);
        ImageButton languageArchiveButton = (ImageButton) rootView.findViewById(R.id.language_archive_button);
        ImageButton fullscreenArchiveButton = (ImageButton) rootView.findViewById(R.id.fullscreen_archive_button);

        languageButton = (ImageButton) rootView.findViewById(R.id.language_button);
        languageButton.setOnClickListener(onClickListener);
        playPauseArchiveButton.setOnClickListener(onClickListener);
        languageArchiveButton.setOnClickListener(onClickListener);
        fullscreenArchiveButton.setOnClickListener(onClickListener);


        controlsArchiveLayout = (RelativeLayout) rootView.findViewById(R.id.controls_archive_layout);
        infoArchiveLayout = (LinearLayout) rootView.findViewById(R.id.info_archive_layout);

        // Makes the live panels fully transparent at once, so the first showControls fades them in
        // from zero.
        controlsLiveTvLayout.animate().alpha(0.0f).setDuration(1);
        infoLiveTvLayout.animate().alpha(0.0f).setDuration(1);
        controlsLiveTvLayout.setVisibility(View.GONE);
        infoLiveTvLayout.setVisibility(View.GONE);
        uiTimer = new Timer();
        videoProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        channelsPresent = false;
        // A new view shows the live panels, so an archive left with the old one is not resumed.
        isArchivePlaying = false;

        tabLayoutBot = (TabLayout) rootView.findViewById(R.id.tablayout);
        epgViewPager = (ViewPager) rootView.findViewById(R.id.viewPager);

        channelsLayout = (RelativeLayout) rootView.findViewById(R.id.tv_fragment_content_layout);
        channelsListView = (ListView) rootView.findViewById(R.id.tv_channels_list);
        channelNameTextView = (TextView) rootView.findViewById(R.id.channel_name_textView);
        actualProgrammeTextView = (TextView) rootView.findViewById(R.id.actual_textView);
        actualStartTextView = (TextView) rootView.findViewById(R.id.program_start_textView);
        actualEndTextView = (TextView) rootView.findViewById(R.id.program_end_textView);

        playPauseButton = (ImageButton) rootView.findViewById(R.id.play_pause_button);
        playPauseButton.setOnClickListener(onClickListener);

        channelsButton = (ImageButton) rootView.findViewById(R.id.channels_imageButton);
        channelsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioTrackTextView.animate().alpha(0.0f).setDuration(250);
                expandChannels();
            }
        });


        channelsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An adult channel needs the PIN dialog only when adult play is not yet allowed
                // and the lock is active; otherwise the tap plays the channel at once.
                if (channels.get(position).adult && !((MainActivity) getActivity()).playAdult && ((MainActivity) getActivity()).activeLock) {
                    showAlertDialog(position);
                } else {
                    channelPosition = position;
                    setupFragment();
                }
            }
        });

        // Screen width in pixels, used to park the channel list off-screen and size the player on
        // phones.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        // Places the channel list at x equal to the screen width, just past the right edge, so
        // expandChannels can slide it in.
        channelsLayout.animate().setDuration(1).x(width).start();
        if (!((MainActivity) getActivity()).isTablet) {
            ChannelBigAdapter adapter = new ChannelBigAdapter(getActivity(), channels);
            channelsListView.setAdapter(adapter);
            ViewGroup.LayoutParams lp = tvLayout.getLayoutParams();
            // Sets a 16:9 player height with integer division: a width of 1080 gives 1080 / 16 =
            // 67, times 9 = 603 pixels, slightly under the exact 607.5.
            lp.height = ((width / 16) * 9);
            lp.width = width;
            tvLayout.setLayoutParams(lp);
        } else {
            fullScreenButton = (ImageButton) rootView.findViewById(R.id.fullscreen_button);

        }
        ViewGroup.LayoutParams lp = tvLayout.getLayoutParams();
        // On tablets these are whatever the layout file gave tvLayout, since only phones resize it
        // above.
        defaultPlayerWidth = lp.width;
        defaultPlayerHeight = lp.height;
        // mListener was set in onAttach; the activity is told once the views exist and the channel
        // list is chosen.
        mListener.onComplete();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement OnCompleteListener; otherwise attaching fails with
            // a ClassCastException naming the activity.
            mListener = (OnCompleteListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnCompleteListener");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tv_fragment_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result;
        int id = item.getItemId();
        switch (id) {
            case R.id.action_share:
                // The share item hands this fragment to TvNetworking to fetch the user's device
                // list; any other item goes to the default handling.
                TvNetworking.getMyDeviceList(this);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Phones start the current channel on every resume, or go on with the archive programme
        // from where onPause left it; tablets do not start playback here.
        if (!((MainActivity) getActivity()).isTablet) {
            // firstStart makes the coming READY state seek back to fromStart, the position saved
            // in onPause, because the new player starts at zero.
            if (isArchivePlaying) {
                firstStart = true;
                isPaused = false;
                preparePlayer();
            } else {
                setupFragment();
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (isArchivePlaying && player != null) {
            // Saves the archive position before releasePlayer sets player to null, so onResume can
            // seek back to it.
            fromStart = player.getCurrentPosition();
        }
        releasePlayer();
        // Stops and drops both timers; each is set to null so a second onPause skips it.
        if (actualTimer != null) {
            actualTimer.cancel();
            actualTimer.purge();
            actualTimer = null;
        }
        if (uiTimer != null) {
            uiTimer.cancel();
            uiTimer.purge();
            uiTimer = null;
        }
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    public void onStop() {
        super.onStop();
    }


    // SurfaceHolder.Callback

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // When the surface appears after the player exists, it is attached here; preparePlayer
        // covers the case where the player comes later.
        if (player != null) {
            player.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Do nothing.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        if (player != null) {
            // Waits until the player has let go of the surface before the system destroys it.
            player.blockingClearSurface();
        }
    }

    // CustomPlayer.Listener
    @Override
    public void onCues(List<Cue> cues) {
    }

    @Override
    public void onId3Metadata(Map<String, Object> metadata) {
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {

        switch (playbackState) {
            // The idle state shows the cannot-play message and hides the spinner.
            case ExoPlayer.STATE_IDLE:
                videoProgressBar.setVisibility(View.GONE);
                ((MainActivity) getActivity()).showMessage(getString(R.string.message_not_play));
                break;
            case ExoPlayer.STATE_BUFFERING:
                videoProgressBar.setVisibility(View.VISIBLE);
                break;
            case ExoPlayer.STATE_READY:
                videoProgressBar.setVisibility(View.GONE);
                playPauseButton.setImageResource(R.drawable.ic_pause);
                isVideoPlaying = true;
                if (isArchivePlaying) {
                    // Only the first READY after a start seeks, so later READY states after
                    // buffering or seeking keep their position.
                    if (firstStart) {
                        player.seekTo(fromStart);
                        firstStart = false;
                    }
                    playPauseArchiveButton.setImageResource(R.drawable.ic_pause);
                    // The seek bar works in milliseconds of the stream, so its maximum is the
                    // duration cast to int.
                    seekBar.setMax((int) player.getDuration());
                    seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
                    // Starts the updateProgress loop, which then repeats every 500 ms.
                    handler.post(updateProgress);
                }
                ((MainActivity) getActivity()).hideMessage();
                break;
        }

    }

    @Override
    public void onError(Exception e) {
        // The player is kept; the flag makes the next preparePlayer prepare it again.
        playerNeedsPrepare = true;

    }

    @Override
    public void onVideoSizeChanged(int width, int height,
            int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Aspect ratio is width times pixel ratio over height, e.g. 1920 x 1080 with ratio 1 gives
        // 1.78; a zero height falls back to 1 to avoid dividing by zero.
        videoFrame.setAspectRatio(
                height == 0 ? 1 : (width * pixelWidthHeightRatio) / height);
    }

    // AudioCapabilitiesReceiver.Listener

    public AudioCapabilities audioCapabilities;

    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        // On the first call the stored capabilities are null, so equals returns false and the
        // player is rebuilt.
        boolean audioCapabilitiesChanged = !audioCapabilities.equals(this.audioCapabilities);
        if (player == null || audioCapabilitiesChanged) {
            this.audioCapabilities = audioCapabilities;
            releasePlayer();
            preparePlayer();
        } else if (player != null) {
            player.setBackgrounded(false);
        }
    }

    // Internal methods

    public HlsRendererBuilder createRenderer() {
        // Reads contentUri, so setupFragment, stopPlayArchive or setArchiveLayout must set it
        // before a new player is built.
        String userAgent = Util.getUserAgent(getActivity(), "Exo playerTest");
        return new HlsRendererBuilder(getActivity(), userAgent, contentUri.toString());
    }

    /**
     * Builds a player only when none exists, so a new contentUri takes effect only after
     * releasePlayer; then prepares when flagged, attaches the surface and starts playing as soon
     * as ready.
     */
    public void preparePlayer() {
        if (player == null) {
            player = new CustomPlayer(createRenderer());
            player.addListener(this);
            player.setCaptionListener(this);
            player.setMetadataListener(this);
            playerNeedsPrepare = true;
            // A new player starts on its stream's first audio track.
            selectedAudioTrack = 0;
        }
        if (playerNeedsPrepare) {
            player.prepare();
            playerNeedsPrepare = false;
        }
        // Clears the black background releasePlayer put on the view, so the video frames are
        // visible.
        surfaceView.setBackground(null);
        player.setSurface(surfaceView.getHolder().getSurface());
        player.setPlayWhenReady(true);
    }

    public void releasePlayer() {
        if (player != null) {
            // updateProgress reads the player, so it stops with it.
            handler.removeCallbacks(updateProgress);
            // Paints the video area black so no stale frame stays on screen after the player goes
            // away.
            videoFrame.setBackgroundColor(Color.BLACK);
            surfaceView.setBackgroundColor(Color.BLACK);
            player.release();
            // Setting player to null makes the next preparePlayer build a fresh player from the
            // current contentUri.
            player = null;
        }
    }

    /**
     * Toggles the channel list: opening moves it so only 30% of its width shows at the right edge,
     * e.g. a 1080 root and a 1000 panel give x = 780, and moves the button to root width minus
     * half the panel width; closing moves the panel back past the edge and the button right by 30%
     * of the panel width, rotating it 180 degrees each way.
     */
    public void expandChannels() {
        if (channelsPresent) {
            channelsLayout.animate().setDuration(150).x(rootView.getWidth());
            channelsPresent = false;
            channelsButton.animate().setDuration(150).rotationBy(-180).xBy((float) (channelsLayout.getWidth() * 0.3)).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The list icon is set only when the slide finishes, so it does not change
                    // mid-animation.
                    channelsButton.setImageResource(R.drawable.ic_list);

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else {
            channelsLayout.animate().setDuration(150).x((float) (rootView.getWidth() - (channelsLayout.getWidth() * 0.3)));
            channelsButton.animate().setDuration(150).rotationBy(180).x((float) (rootView.getWidth() - (channelsLayout.getWidth() * 0.5))).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    channelsButton.setImageResource(R.drawable.ic_arrow_left);

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            channelsPresent = true;
        }
    }

    /**
     * Implemented by the host activity, which is told when onCreateView has built the views.
     */
    public interface OnCompleteListener {
        void onComplete();
    }

    /**
     * Archive fragments are added before EPG fragments, so page indexes count the archive days
     * first; the old pages are removed before the new adapter is set and the tabs are rebuilt from
     * it.
     */
    private void setupViewPager(ViewPager viewPager, Channel channel) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        for (int i = 0; i < channel.archiveFragments.size(); i++) {
            adapter.addFrag(channel.archiveFragments.get(i));
        }
        for (SmallEpgFragment smallEpgFragment : channel.epgFragments) {
            adapter.addFrag(smallEpgFragment);
        }

        viewPager.removeAllViews();
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(10);
        tabLayoutBot.setupWithViewPager(viewPager);
        tabLayoutBot.setTabMode(TabLayout.MODE_SCROLLABLE);


    }

    /**
     * Shows the current channel's running programme and scrolls its first EPG fragment; that
     * fragment must exist whenever actual is set.
     */
    public void refreshActual() {
        if (channels.get(channelPosition).actual != null) {
            actualProgrammeTextView.setText(channels.get(channelPosition).actual.title);
            actualStartTextView.setText(channels.get(channelPosition).actual.getStartTime());
            actualEndTextView.setText(channels.get(channelPosition).actual.getEndTime());
            channels.get(channelPosition).epgFragments.get(0).scrollList();
        } else
            actualProgrammeTextView.setText("");
    }

    /**
     * Fades in the live or archive panels, whichever set matches isArchivePlaying, making them
     * visible as the fade starts.
     */
    public void showControls() {
        if (!isArchivePlaying) {
            controlsLiveTvLayout.animate().alpha(1.0f).setDuration(250);
            infoLiveTvLayout.animate().alpha(1.0f).setDuration(250).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    controlsLiveTvLayout.setVisibility(View.VISIBLE);
                    infoLiveTvLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

        } else {
            controlsArchiveLayout.animate().alpha(1.0f).setDuration(250);
            infoArchiveLayout.animate().alpha(1.0f).setDuration(250).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    controlsArchiveLayout.setVisibility(View.VISIBLE);
                    infoArchiveLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

        }
        // Removing the pending hide first means only the latest call counts, so controls stay up
        // for 8 seconds after the last interaction.
        handler.removeCallbacks(hideControls);
        handler.postDelayed(hideControls, 8000);
    }

    /**
     * Created with the fragment, so the posted runnables run on that thread's looper, the UI
     * thread here.
     */
    private Handler handler = new Handler();

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Only while the user drags, the start label shows the clock time at the thumb, e.g. a
            // 20:00:00 stream start and progress 90000 give 20:01:30.
            if (trackingTouch) {

                Date actualTime = new Date(fromPlayDate.getTime() + seekBar.getProgress());
                archiveStartTextView.setText(outputFormat.format(actualTime));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stops the progress loop so it does not move the thumb under the finger, and stops
            // the panels from hiding mid-drag.
            handler.removeCallbacks(updateProgress);
            handler.removeCallbacks(hideControls);
            trackingTouch = true;


        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Progress is already in stream milliseconds, so it is passed straight to seekTo;
            // showControls then restarts the 8-second hide timer.
            player.seekTo(seekBar.getProgress());
            showControls();
            trackingTouch = false;

        }
    };

    private Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            // Moves the thumb and the clock label to the player's position, then reposts itself
            // 500 ms later until its callbacks are removed.
            seekBar.setProgress((int) player.getCurrentPosition());
            Date actualTime = new Date(fromPlayDate.getTime() + player.getCurrentPosition());
            archiveStartTextView.setText(outputFormat.format(actualTime));
            handler.postDelayed(this, 500);
        }
    };

    private Runnable hideControls = new Runnable() {
        @Override
        public void run() {
            // While the channel list is open the panels stay, and the check runs again 5 seconds
            // later.
            if (channelsPresent)
                handler.postDelayed(this, 5000);
            else {
                // In fullscreen the system bars are hidden too; from KitKat on the sticky
                // immersive flag keeps them hidden after a swipe shows them briefly.
                if (MainActivity.isTvFullscreen) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

                    } else {
                        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
                    }
                }
                // Fades out the panel set in use together with the audio track label, and sets
                // them GONE only when the fade ends.
                if (!isArchivePlaying) {
                    controlsLiveTvLayout.animate().alpha(0.0f).setDuration(250);
                    audioTrackTextView.animate().alpha(0.0f).setDuration(250);
                    infoLiveTvLayout.animate().alpha(0.0f).setDuration(250).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            controlsLiveTvLayout.setVisibility(View.GONE);
                            infoLiveTvLayout.setVisibility(View.GONE);
                            audioTrackTextView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });

                } else {
                    controlsArchiveLayout.animate().alpha(0.0f).setDuration(250);
                    audioTrackTextView.animate().alpha(0.0f).setDuration(250);
                    infoArchiveLayout.animate().alpha(0.0f).setDuration(250).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            controlsArchiveLayout.setVisibility(View.GONE);
                            infoArchiveLayout.setVisibility(View.GONE);
                            audioTrackTextView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });

                }

            }

        }
    };
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_layout:
                    // A tap on the video area shows the controls and restarts their hide timer.
                    showControls();
                    break;
                case R.id.play_pause_button:
                    // Live pause drops the player completely; play builds a new one from
                    // contentUri, so live playback starts again from the stream's current point.
                    if (isVideoPlaying) {
                        releasePlayer();
                        playPauseButton.setImageResource(R.drawable.ic_play_arrow);
                        isVideoPlaying = false;
                    } else {
                        preparePlayer();
                        playPauseButton.setImageResource(R.drawable.ic_pause);
                    }
                    break;
                case R.id.language_button:
                    showControls();
                    // Changing the track needs a player in the READY state, which is what
                    // isVideoPlaying records.
                    if (isVideoPlaying)
                        changeLanguage();
                    break;
                case R.id.play_pause_archive_button:
                    showControls();
                    // The else pairs with the inner if: pause stops the player and halts the
                    // progress and hide runnables; play prepares it again, restarts progress and
                    // hides the controls 2 seconds later.
                    if (isArchivePlaying && isVideoPlaying)
                        if (!isPaused) {
                            isPaused = true;
                            player.stop();
                            playPauseArchiveButton.setImageResource(R.drawable.ic_play_arrow);
                            handler.removeCallbacks(updateProgress);
                            handler.removeCallbacks(hideControls);

                        } else {
                            isPaused = false;
                            player.prepare();
                            playPauseArchiveButton.setImageResource(R.drawable.ic_pause);
                            handler.post(updateProgress);
                            handler.postDelayed(hideControls, 2000);
                        }
                    break;
                case R.id.language_archive_button:
                    showControls();
                    if (isArchivePlaying && isVideoPlaying)
                        changeLanguage();
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Keeps fragments and their tab titles in two lists filled together by addFrag, so a position
     * indexes both.
     */
    public class ViewPagerAdapter extends FragmentStatePagerAdapter {

        private List<SmallEpgFragment> mFragmentList = new ArrayList<>();
        private List<String> mFragmentTitleList = new ArrayList<>();


        ViewPagerAdapter(FragmentManager manager) {
            super(manager);

        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }


        /**
         * Titles the tab with the today string when the fragment's date matches today, otherwise
         * with the fragment's own formatted date.
         */
        void addFrag(SmallEpgFragment fragment) {
            mFragmentList.add(fragment);
            if (isToday(fragment.date)) {
                mFragmentTitleList.add(getString(R.string.tab_title_today));
            } else {
                mFragmentTitleList.add(fragment.getFormattedDate());
            }
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Asks for the parental PIN stored in preferences, falling back to a built-in default when
     * none is stored; a match allows adult play on the activity and switches to the channel at
     * position, while a wrong PIN leaves the current channel as it was.
     */
    public void showAlertDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final String lockPin = getActivity().getPreferences(Context.MODE_PRIVATE).getString(Constants.PREF_PARENTAL_CONTROL_PIN, "0000");
        final View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_parental_control, null);
        builder.setTitle(getString(R.string.dialog_title_parental_control))
                .setView(contentView)
                .setPositiveButton(getString(R.string.dialog_button_positive_lock), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        EditText pinEditText = (EditText) contentView.findViewById(R.id.pin_editText);
                        String pin = pinEditText.getText().toString();
                        if (lockPin.equals(pin)) {
                            ((MainActivity) getActivity()).playAdult = true;
                            channelPosition = position;
                            setupFragment();
                            dialogInterface.dismiss();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.dialog_button_negative_lock), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void setupFragment() {
        int streamQuality = ((MainActivity) getActivity()).defaultStreamQuality;
        String uri = channels.get(channelPosition).streams.getStreamWithMark(streamQuality).getUrl();
        if (uri.contains("hls://")) {
            uri = uri.replace("hls://", "http://");
        }
        contentUri = Uri.parse(uri);
        if (isArchivePlaying) {
            // A channel picked during an archive programme brings back the live panels, and
            // stopPlayArchive plays its live stream.
            stopPlayArchive();
        } else {
            // Releasing first is what makes preparePlayer build a player for the new contentUri.
            releasePlayer();
            preparePlayer();
        }
        // The pager gets this channel's archive and EPG fragments and the info panel its running
        // programme, or empty texts when there is none.
        setupViewPager(epgViewPager, channels.get(channelPosition));
        Channel channel = channels.get(channelPosition);
        channelNameTextView.setText(channel.name);
        if (channels.get(channelPosition).actual != null) {
            actualProgrammeTextView.setText(channel.actual.title);
            actualStartTextView.setText(channel.actual.getStartTime());
            actualEndTextView.setText(channel.actual.getEndTime());
        } else {
            actualProgrammeTextView.setText("");
            actualStartTextView.setText("");
            actualEndTextView.setText("");
        }

    }

    public String getIdContent() {
        return channels.get(channelPosition).content_id;
    }

    /**
     * Matches on day of month and month only; the year is not compared.
     */
    public boolean isToday(Date fragmentDate) {
        Calendar actualCalendar = Calendar.getInstance();
        Calendar fragmentCalendar = Calendar.getInstance();
        fragmentCalendar.setTime(fragmentDate);
        return actualCalendar.get(Calendar.DAY_OF_MONTH) == fragmentCalendar.get(Calendar.DAY_OF_MONTH) &&
                actualCalendar.get(Calendar.MONTH) == fragmentCalendar.get(Calendar.MONTH);
    }

    public void playArchiveProgramme(Programme programme) {
        // Passes the programme and this fragment to ArchiveNetworking to fetch the archive stream.
        ArchiveNetworking.getContentArchive(programme, this);
    }

    /**
     * Reads stream, from_play, to_play and from_epg from the response; a missing key throws
     * JSONException and an unparsable date throws ParseException.
     */
    public void setArchiveLayout(Channel channel, Programme programme, JSONObject response) throws JSONException, ParseException {
        rootView.findViewById(R.id.info_life_tv_include).setVisibility(View.GONE);
        rootView.findViewById(R.id.controls_live_tv_include).setVisibility(View.GONE);
        rootView.findViewById(R.id.info_archive_include).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.controls_archive_include).setVisibility(View.VISIBLE);

        isArchivePlaying = true;
        isPaused = false;
        TextView channelNameTextView = (TextView) rootView.findViewById(R.id.channel_name_archive_textView);
        channelNameTextView.setText(channel.name);
        TextView programmeNameTextView = (TextView) rootView.findViewById(R.id.actual_archive_textView);
        programmeNameTextView.setText(programme.title);

        // Spaces in the stream address are escaped as %20 before parsing.
        contentUri = Uri.parse(response.getString("stream").replace(" ", "%20"));
        String fromPlay = response.getString("from_play");
        String toPlay =  response.getString("to_play");
        String fromEpg =  response.getString("from_epg");

        // Releasing before preparePlayer is what makes it build a player for the archive stream.
        releasePlayer();
        showControls();
        firstStart = true;
        fromPlayDate = inputFormat.parse(fromPlay);
        Date toPlayDate = inputFormat.parse(toPlay);
        Date fromEpgDate = inputFormat.parse(fromEpg);

        archiveEndTextView.setText(outputFormat.format(toPlayDate));
        archiveStartTextView.setText(outputFormat.format(fromPlayDate));
        // Offset of the programme inside the stream: from_play 19:55:00 and from_epg 20:00:00 give
        // 300000 ms, which the first READY state seeks to.
        fromStart = fromEpgDate.getTime() - fromPlayDate.getTime();
        preparePlayer();

    }

    /**
     * Switches back to the live panels, stops the archive runnables, and rebuilds contentUri from
     * the channel's stream the same way setupFragment does.
     */
    public void stopPlayArchive() {
        rootView.findViewById(R.id.info_life_tv_include).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.controls_live_tv_include).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.info_archive_include).setVisibility(View.GONE);
        rootView.findViewById(R.id.controls_archive_include).setVisibility(View.GONE);
        isArchivePlaying = false;
        handler.removeCallbacks(updateProgress);
        handler.removeCallbacks(hideControls);
        showControls();
        int streamQuality = ((MainActivity) getActivity()).defaultStreamQuality;
        String uri = channels.get(channelPosition).streams.getStreamWithMark(streamQuality).getUrl();
        if (uri.contains("hls://")) {
            uri = uri.replace("hls://", "http://");
        }
        contentUri = Uri.parse(uri);
        // The live stream needs a new player, so the old one is released before preparing.
        releasePlayer();
        preparePlayer();

    }

    /**
     * Steps to the next audio track and wraps to the first, then shows the choice as number over
     * count: with 3 tracks, 0 becomes 1 shown as "2/3", and 2 becomes 0 shown as "1/3".
     */
    public void changeLanguage() {
        String languageString;

        int trackCount = player.getTrackCount(CustomPlayer.TYPE_AUDIO);

        if (trackCount == 1) {
            // A single track is reported as "1/1" and no track is selected.
            languageString = "1/1";
        } else {
            if (selectedAudioTrack + 1 < trackCount) {
                selectedAudioTrack++;
            } else {
                selectedAudioTrack = 0;
            }
            player.setSelectedTrack(CustomPlayer.TYPE_AUDIO, selectedAudioTrack);
            languageString = (selectedAudioTrack + 1) + "/" + trackCount;
        }
        audioTrackTextView.setText(languageString);
        // Fades the track label in and makes it visible as the fade starts; hideControls fades it
        // out again.
        audioTrackTextView.animate().alphaBy(1.0f).setDuration(250).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                audioTrackTextView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

}
