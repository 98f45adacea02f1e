/*
 * Runs a drill-down archive browser with a video player on one screen: genres, then the items of a
 * genre, then the seasons of a series, then the programmes of a season, each level a ListView that
 * starts off-screen to the right. Taps record the chosen index and pass the fragment itself to
 * ArchiveNetworking, which fetches that level or the playable content, and the player panel slides
 * down at the same moment. The selected genre, series and season positions index one shared tree
 * held in genres, and scroll listeners page further items into it, using the current list size as
 * the next offset. Playback goes through CustomPlayer with an HLS renderer built from contentUri.
 * preparePlayer and releasePlayer bracket onResume and onPause, and the saved position fromStart
 * is restored on the first READY state after a resume.
 */
package sk.quavebex.winiptv.fragments;

import android.animation.Animator;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import sk.quavebex.winiptv.MainActivity;
import sk.quavebex.winiptv.R;
import sk.quavebex.winiptv.data.Constants;
import sk.quavebex.winiptv.data.Genre;
import sk.quavebex.winiptv.data.GenreAdapter;
import sk.quavebex.winiptv.data.GenreItemAdapter;
import sk.quavebex.winiptv.networking.ArchiveNetworking;
import sk.quavebex.winiptv.player.CustomPlayer;
import sk.quavebex.winiptv.player.HlsRendererBuilder;

/**
 * Implements the surface, player state, caption, ID3 metadata and audio capability listener
 * interfaces, so the fragment itself is registered as the receiver of each of those callbacks.
 */
public class BigArchiveFragment extends Fragment implements

        SurfaceHolder.Callback, CustomPlayer.Listener, CustomPlayer.CaptionListener,
        CustomPlayer.Id3MetadataListener, AudioCapabilitiesReceiver.Listener {

    /**
     * Cached tree of genres with their items, seasons and programmes; when it is not null,
     * onCreateView reuses it and genreAdapter instead of fetching the genres again.
     */
    public ArrayList<Genre> genres = null;
    private final int threshold = 20;
    public ListView genresList = null;
    public GenreAdapter genreAdapter = null;
    /**
     * Records which browsing level is showing; onCreateView resets every flag to false because the
     * view hierarchy is rebuilt, and the item click handlers move the true flag one level deeper.
     */
    public boolean genresPresent = false, mainListPresent = false, seriesListPresent = false, seasonListPresent = false;
    public boolean playerPresent = false;
    public GenreItemAdapter genreItemAdapterMain, genreItemAdapterSeries, genreItemAdapterSeason;
    /**
     * Set to true each time a page request starts; the scroll listeners only start a new request
     * while it is false, so one fling cannot fire several overlapping requests.
     */
    public boolean downloadingItems = false;
    public boolean isPaused = false;
    /**
     * When true, the next READY state seeks to fromStart and clears the flag, so the saved
     * position is applied only once per resume.
     */
    public boolean firstStart = false;
    public boolean trackingTouch = false;
    public boolean isTvFullscreen = false;
    private int selectedAudioTrack = 0;
    /**
     * Together with selectedSeriesPosition and selectedSeasonPosition this forms a path into
     * genres, genreItems, seasons and programmes; a deeper level is only valid after every
     * shallower index has been set by its click handler.
     */
    public int selectedGenrePosition;
    public int selectedSeriesPosition;
    public int selectedSeasonPosition;

    public SurfaceView surfaceView;
    public CustomPlayer player;
    /**
     * Set when a new player is created or after an error, so preparePlayer calls prepare only when
     * it is needed.
     */
    public boolean playerNeedsPrepare;
    public boolean isVideoPlaying;
    /**
     * Playback position in milliseconds, saved in onPause and sought to on the first READY state
     * after onResume.
     */
    public long fromStart;
    /**
     * Base time of the programme; updateProgress and the seek bar add the player position in
     * milliseconds to it to show a wall-clock time.
     */
    public Date fromPlayDate;

    public RelativeLayout controlsLayout, playerLayout;
    public LinearLayout infoLayout;
    public TextView channelNameTextView, actualProgrammeTextView, actualStartTextView, actualEndTextView;
    public ImageButton playPauseButton;
    public SimpleDateFormat inputFormat = new SimpleDateFormat(Constants.API_DATE_FORMAT, Locale.getDefault());
    /**
     * Formats the computed programme clock as hours, minutes and seconds for actualStartTextView.
     */
    public SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    private ImageButton fullScreenButton;
    private ProgressBar videoProgressBar;
    private SeekBar seekBar;
    /**
     * Created on the thread that builds the fragment; it carries both the repeating updateProgress
     * task and the delayed hideControls task.
     */
    private Handler handler = new Handler();
    private TextView audioTrackTextView;

    public AspectRatioFrameLayout videoFrame;
    public AudioCapabilities audioCapabilities;
    /**
     * Stream address read by createRenderer; onResume only restarts playback when it is not null.
     */
    public Uri contentUri;
    private OrientationEventListener orientationEventListener;
    public ListView listBrowserMain, listBrowserSeries, listBrowserSeasons;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_big_archive, container, false);

        // The view is new, so nothing is on screen yet; the flags are set again as lists are
        // filled and the player animates in.
        genresPresent = false;
        mainListPresent = false;
        seriesListPresent = false;
        seasonListPresent = false;
        playerPresent = false;

        videoFrame = (AspectRatioFrameLayout) rootView.findViewById(R.id.surfaceFrame);
        surfaceView = (SurfaceView) rootView.findViewById(R.id.surface_view);
        // Registers the fragment for surface callbacks so a player that already exists gets the
        // surface once it is created and releases it before it is destroyed.
        surfaceView.getHolder().addCallback(this);
        controlsLayout = (RelativeLayout) rootView.findViewById(R.id.controls_layout);
        infoLayout = (LinearLayout) rootView.findViewById(R.id.info_layout);
        playerLayout = (RelativeLayout) rootView.findViewById(R.id.tv_layout);

        genresList = (ListView)  rootView.findViewById(R.id.big_archive_fragment_genre_listView);
        // Selecting a genre stores its index and requests the first page of its items from offset
        // 0, marking the main list as the level now showing.
        genresList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectedGenrePosition = position;
                ArchiveNetworking.getContentByGenre(0, BigArchiveFragment.this);
                downloadingItems = true;
                genresPresent = false;
                mainListPresent = true;
            }
        });

        listBrowserMain = (ListView) rootView.findViewById(R.id.big_archive_fragment_main_listView);
        listBrowserMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Playable items open the player and fetch their archive content directly; any
                // other type is treated as a series, and its seasons are requested from offset 0.
                if (genres.get(selectedGenrePosition).genreItems.get(position).type == Constants.ARCHIVE_ITEM_TYPE_PLAYABLE) {
                    animatePlayer(true, Constants.BIG_ARCHIVE_ANIMATION_SPEED);
                    ArchiveNetworking.getContentArchive(genres.get(selectedGenrePosition).genreItems.get(position), BigArchiveFragment.this);
                } else {
                    selectedSeriesPosition = position;
                    ArchiveNetworking.getContentForSeries(0, BigArchiveFragment.this);
                    downloadingItems = true;
                    mainListPresent = false;
                    seriesListPresent = true;
                }
            }
        });

        listBrowserSeries = (ListView) rootView.findViewById(R.id.big_archive_fragment_series_listView);
        listBrowserSeries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectedSeasonPosition = position;
                // The season index is stored before the type check because the playable branch and
                // the later season request both read through selectedSeasonPosition.
                if (genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).seasons.get(selectedSeasonPosition).type == Constants.ARCHIVE_ITEM_TYPE_PLAYABLE) {
                    animatePlayer(true, Constants.BIG_ARCHIVE_ANIMATION_SPEED);
                    ArchiveNetworking.getContentArchive(genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).seasons.get(selectedSeasonPosition), BigArchiveFragment.this);
                } else {
                    ArchiveNetworking.getContentForSeason(0, BigArchiveFragment.this);
                    downloadingItems = true;
                    seriesListPresent = false;
                    seasonListPresent = true;
                }
            }
        });

        listBrowserSeasons = (ListView) rootView.findViewById(R.id.big_archive_fragment_season_listView);
        listBrowserSeasons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Entries at the programme level are always played; there is no deeper level to
                // open.
                ArchiveNetworking.getContentArchive(genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).seasons.get(selectedSeasonPosition).programmes.get(position), BigArchiveFragment.this);
                animatePlayer(true, Constants.BIG_ARCHIVE_ANIMATION_SPEED);
            }
        });

        // With present set to true, animateListRight puts each list at an absolute x equal to the
        // screen width, and the 1 ms duration moves them off-screen almost at once so they can
        // slide in later.
        animateListRight(listBrowserMain, true, 1);
        animateListRight(listBrowserSeries, true, 1);
        animateListRight(listBrowserSeasons, true, 1);
        // Hides the player panel almost at once; its listener sets the panel to GONE and
        // playerPresent to false when the move ends.
        animatePlayer(false, 1);

        // The first creation fetches the genres; later creations reuse the cached adapter, so the
        // genre list appears without a request.
        if (genres == null) {
            ArchiveNetworking.getGenres(this);
        } else {
            genresList.setAdapter(genreAdapter);
            genresPresent = true;
        }

        //player
        videoProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        seekBar = (SeekBar) rootView.findViewById(R.id.live_tv_progressBar);
        channelNameTextView = (TextView) rootView.findViewById(R.id.channel_name_textView);
        actualProgrammeTextView = (TextView) rootView.findViewById(R.id.actual_textView);
        actualStartTextView = (TextView) rootView.findViewById(R.id.program_start_textView);
        actualEndTextView = (TextView) rootView.findViewById(R.id.program_end_textView);
        playPauseButton = (ImageButton) rootView.findViewById(R.id.play_pause_button);
        fullScreenButton = (ImageButton) rootView.findViewById(R.id.fullscreen_button);
        ImageButton languageButton = (ImageButton) rootView.findViewById(R.id.language_button);
        playPauseButton.setOnClickListener(clickListener);
        fullScreenButton.setOnClickListener(clickListener);
        languageButton.setOnClickListener(clickListener);
        audioTrackTextView = (TextView) rootView.findViewById(R.id.audio_track_textView);

        // Sizes the player to a 16:9 box at full screen width using integer division, for example
        // width 1080 gives 1080/16 = 67, then 67*9 = 603 pixels high.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        ViewGroup.LayoutParams lp = playerLayout.getLayoutParams();
        lp.height = (width/16)*9;
        lp.width = width;
        playerLayout.setLayoutParams(lp);
        playerLayout.setOnClickListener(clickListener);

        // Created here but not enabled; onStateChanged enables it when playback is READY, and
        // releasePlayer disables it again.
        orientationEventListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Rotating into landscape while windowed switches to fullscreen, and rotating back
                // to portrait while fullscreen returns to the windowed layout, so the same
                // orientation never triggers the switch twice.
                if(isLandscape(orientation) && !isTvFullscreen) {
                    setLandscapeWatch();
                }
                if(isPortrait(orientation) && isTvFullscreen){
                    setPortraitWatch();
                }
            }
        };

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback ends whenever the fragment pauses, and onResume goes on from this position.
        if (player != null) {
            // The position must be read before releasePlayer, because that sets player to null.
            fromStart = player.getCurrentPosition();
        }
        releasePlayer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback restarts only if the panel was visible and content was chosen; firstStart makes
        // the next READY state seek back to fromStart.
        if (playerPresent && contentUri != null) {
            firstStart = true;
            isPaused = false;
            preparePlayer();
        }
    }

    /**
     * Moves the view left by one screen width from where it is now; both branches make the same
     * relative move.
     */
    public void animateListLeft(View view, boolean present, int time) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        if (present) {
            view.animate().xBy(-width).setDuration(time).start();
        } else {
            view.animate().xBy(-width).setDuration(time).start();
        }
    }

    /**
     * When present is true the view goes to the absolute x of the screen width, so the result does
     * not depend on where it started; otherwise it moves right by one screen width from its
     * current x.
     */
    public void animateListRight(View view, boolean present, int time) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        if (present) {
            view.animate().x(width).setDuration(time).start();
        } else {
            view.animate().xBy(width).setDuration(time).start();
        }
    }

    /**
     * Showing moves the panel to y = 0, makes it visible when the animation starts and sets
     * playerPresent when it ends; hiding moves it relative to its current y.
     */
    public void animatePlayer(boolean present, int time){
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;

        if (present) {
            playerLayout.animate().y(0).setDuration(time).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    playerLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    playerPresent = true;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).start();
        } else {
            // Moves up by the screen height minus the genre list's measured height; for example, a
            // height of 1920 with a 1500 px list moves it up by 420. Before the list is laid out,
            // as in the call from onCreateView, the measured height is 0, so it moves up by the
            // whole screen height.
            playerLayout.animate().yBy((height - genresList.getMeasuredHeight()) * -1).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    playerLayout.setVisibility(View.GONE);
                    playerPresent = false;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).setDuration(time).start();
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (player != null) {
            // Covers the case where the player was created before the surface existed.
            player.setSurface(surfaceHolder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (player != null) {
            // Blocks until the player has stopped drawing to the surface, so rendering does not go
            // on into a surface that is being torn down.
            player.blockingClearSurface();
        }
    }

    @Override
    public void onCues(List<Cue> cues) {

    }

    @Override
    public void onId3Metadata(Map<String, Object> metadata) {

    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case ExoPlayer.STATE_READY:
                ((MainActivity) getActivity()).hideMessage();
                videoProgressBar.setVisibility(View.GONE);
                playPauseButton.setImageResource(R.drawable.ic_pause);
                isVideoPlaying = true;
                if (firstStart) {
                    // Seek bar positions are player milliseconds, so fromStart can be passed to
                    // seekTo directly.
                    player.seekTo(fromStart);
                    firstStart = false;
                }
                // The duration in milliseconds, cast to int, becomes the seek bar range, matching
                // the positions updateProgress writes.
                seekBar.setMax((int) player.getDuration());
                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
                // Starts the progress loop, which reposts itself every 500 ms until releasePlayer
                // or a pause removes it.
                handler.post(updateProgress);
                orientationEventListener.enable();
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case ExoPlayer.STATE_IDLE:
                videoProgressBar.setVisibility(View.GONE);
                ((MainActivity) getActivity()).showMessage(getString(R.string.message_not_play));
                break;
            case ExoPlayer.STATE_BUFFERING:
                videoProgressBar.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onError(Exception e) {
        // Only marks the player for a new prepare; the next preparePlayer call, for example from
        // an audio capability change or a resume, prepares it again.
        playerNeedsPrepare = true;
    }


    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthAspectRatio) {
        // Display aspect is width times pixel aspect over height; for example 1920x1080 with
        // square pixels gives about 1.78, and a height of 0 falls back to 1 to avoid dividing by
        // zero.
        float aspectRatio = height == 0 ? 1 : (width * pixelWidthAspectRatio) / height;
        videoFrame.setAspectRatio(aspectRatio);
    }

    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        // A new capability set, or having no player, rebuilds the player so it is created with the
        // current audio capabilities; otherwise the existing player is only moved to the
        // foreground.
        boolean audioCapabilitiesChanged = !audioCapabilities.equals(this.audioCapabilities);
        if (player == null || audioCapabilitiesChanged) {
            this.audioCapabilities = audioCapabilities;
            releasePlayer();
            preparePlayer();
        } else if (player != null) {
            player.setBackgrounded(false);
        }
    }

    public HlsRendererBuilder createRenderer() {
        String userAgent = Util.getUserAgent(getActivity(), "Exo playerTest");
        // contentUri must be set before this runs, because its string form is passed to the
        // renderer builder.
        return new HlsRendererBuilder(getActivity(), userAgent, contentUri.toString());
    }

    public void preparePlayer() {
        // A new player gets the fragment as its state, caption and metadata listener and is
        // flagged for prepare; an existing player is reused as it is.
        if (player == null) {
            player = new CustomPlayer(createRenderer());
            player.addListener(this);
            player.setCaptionListener(this);
            player.setMetadataListener(this);
            playerNeedsPrepare = true;
        }
        if (playerNeedsPrepare) {
            player.prepare();
            playerNeedsPrepare = false;
        }
        // Removes the view background so the video drawn on the surface is not covered.
        surfaceView.setBackground(null);
        player.setSurface(surfaceView.getHolder().getSurface());
        // Starts playback as soon as enough is buffered, which leads to the READY callback in
        // onStateChanged.
        player.setPlayWhenReady(true);
    }

    public void releasePlayer() {
        if (player != null) {
            // Stops the progress loop first, because updateProgress reads player, which is set to
            // null below.
            handler.removeCallbacks(updateProgress);
            isVideoPlaying = false;
            videoFrame.setBackgroundColor(Color.BLACK);
            surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
            surfaceView.getHolder().setFormat(PixelFormat.OPAQUE);
            player.release();
            player = null;
            ((MainActivity)getActivity()).orientationEventListener.disable();
            orientationEventListener.disable();
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }



    /**
     * Drops the cached items of the current genre and its completion flag; the scroll listener is
     * removed so that paging cannot read the size of the now null list before it is loaded again.
     */
    public void resetSelectedGenre(){
        genres.get(selectedGenrePosition).genreItems = null;
        listBrowserMain.setOnScrollListener(null);
        genres.get(selectedGenrePosition).hasAllItems = false;
    }

    public void resetSelectedSeries(){
        genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).seasons = null;
        listBrowserSeries.setOnScrollListener(null);
        genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).hasAllSeasons = false;
    }

    public void resetSelectedProgrammes(){
        genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).seasons.get(selectedSeasonPosition).programmes = null;
        listBrowserSeasons.setOnScrollListener(null);
        genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).seasons.get(selectedSeasonPosition).hasAllProgrammes = false;
    }

    /**
     * Fades the controls and info in, then restarts the 5 second hide timer, so each interaction
     * keeps the controls up for another 5 seconds.
     */
    public void showControls() {
        controlsLayout.animate().alphaBy(1.0f).setDuration(250);
        infoLayout.animate().alphaBy(1.0f).setDuration(250).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                controlsLayout.setVisibility(View.VISIBLE);
                infoLayout.setVisibility(View.VISIBLE);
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
        handler.removeCallbacks(hideControls);
        handler.postDelayed(hideControls, 5000);
    }

    /**
     * Pages the selected genre's items: once the first visible row is within 8 rows of the end and
     * no request is running, it asks for more from offset genreItems.size(). For example, with 40
     * rows, row 33 is past 32 and requests offset 40.
     */
    public AbsListView.OnScrollListener mainScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int count, int totalItemCount) {
            // hasAllItems stops paging once the genre's full list has been received.
            if ((firstVisibleItem > (totalItemCount - 8)) && !downloadingItems && !genres.get(selectedGenrePosition).hasAllItems) {
                ArchiveNetworking.getContentByGenre(genres.get(selectedGenrePosition).genreItems.size(), BigArchiveFragment.this);
                downloadingItems = true;
            }
        }
    };

    /**
     * Same paging rule as mainScrollListener, applied to the seasons of the selected series and
     * stopped by hasAllSeasons.
     */
    public AbsListView.OnScrollListener seriesScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int count, int totalItemCount) {
            if ((firstVisibleItem > (totalItemCount - 8)) && !downloadingItems && !genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).hasAllSeasons) {
                ArchiveNetworking.getContentForSeries(genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).seasons.size(), BigArchiveFragment.this);
                downloadingItems = true;
            }
        }
    };

    /**
     * Same paging rule, applied to the programmes of the selected season and stopped by
     * hasAllProgrammes.
     */
    public AbsListView.OnScrollListener seasonScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int count, int totalItemCount) {
            if ((firstVisibleItem > (totalItemCount - 8)) && !downloadingItems && !genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).seasons.get(selectedSeasonPosition).hasAllProgrammes) {
                ArchiveNetworking.getContentForSeason(genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).seasons.get(selectedSeasonPosition).programmes.size(), BigArchiveFragment.this);
                downloadingItems = true;
            }
        }
    };

    /**
     * The two ranges join into one span, so any angle from 70 through 289 degrees counts as
     * landscape.
     */
    private boolean isLandscape(int angle) {
        return  (angle >= 70 && angle < 180) || (angle >= 180 && angle < 290);
    }

    /**
     * Counts angles within 20 degrees of upright as portrait: 340 through 360 or 0 through 19.
     */
    private boolean isPortrait(int angle) {
        return ((angle >= 340 && angle <= 360) || (angle >= 0 && angle < 20));
    }

    /**
     * Hides the status and navigation bars, using sticky immersive mode from KitKat on, locks a
     * sensor-driven landscape orientation and hides the action bar.
     */
    public void setLandscapeWatch(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        ((MainActivity)getActivity()).hideActionBar();
        // Set before the layout change so the orientation listener does not call this again while
        // the rotation settles.
        isTvFullscreen = true;

        ViewGroup.LayoutParams lp = playerLayout.getLayoutParams();
        // Fullscreen makes the player fill its parent instead of using the 16:9 box.
        lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        playerLayout.setLayoutParams(lp);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        fullScreenButton.setImageResource(R.drawable.ic_fullscreen_exit_black);
    }

    /**
     * Returns the system bars and action bar and locks a sensor-driven portrait orientation, then
     * recomputes the 16:9 size from the current screen width.
     */
    public void setPortraitWatch(){
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ((MainActivity)getActivity()).showActionBar();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // Cleared here so a later landscape reading can enter fullscreen again.
        isTvFullscreen = false;

        ViewGroup.LayoutParams lp = playerLayout.getLayoutParams();
        lp.height = (width/16)*9;
        lp.width = width;

        fullScreenButton.setImageResource(R.drawable.ic_fullscreen_black);
    }

    /**
     * Cycles to the next audio track and wraps to the first after the last; for example, with 3
     * tracks and index 2 selected, it selects 0 and shows 1/3. A single track only shows 1/1
     * without changing the selection.
     */
    public void changeLanguage() {
        String caption;
        int tracks = player.getTrackCount(CustomPlayer.TYPE_AUDIO);
        if (tracks == 1) {
            caption = "1/1";
        } else {
            if ((selectedAudioTrack + 1) < tracks) {
                selectedAudioTrack++;
            } else {
                selectedAudioTrack = 0;
            }
            player.setSelectedTrack(CustomPlayer.TYPE_AUDIO, selectedAudioTrack);
            caption = (selectedAudioTrack + 1) + "/" + tracks;
        }
        audioTrackTextView.setText(caption);
        // Fades the track caption in; hideControls fades it out together with the other controls.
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

    /**
     * Fades the controls, info and track caption to alpha 0 over 250 ms, then makes them invisible
     * so they no longer take taps.
     */
    private Runnable hideControls = new Runnable() {
        @Override
        public void run() {
            controlsLayout.animate().alpha(0.0f).setDuration(250);
            audioTrackTextView.animate().alpha(0.0f).setDuration(250);
            infoLayout.animate().alpha(0.0f).setDuration(250).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    controlsLayout.setVisibility(View.INVISIBLE);
                    infoLayout.setVisibility(View.INVISIBLE);
                    audioTrackTextView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }
    };

    /**
     * Shows the programme clock as fromPlayDate plus the current position and keeps the seek bar
     * in step, repeating every 500 ms; it needs player and fromPlayDate to be set.
     */
    private Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            seekBar.setProgress((int) player.getCurrentPosition());
            Date date = new Date(fromPlayDate.getTime() + player.getCurrentPosition());
            actualStartTextView.setText(outputFormat.format(date));
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Handles every control by view id; each tap first shows the controls and restarts their hide
     * timer.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_layout:
                    showControls();
                    break;
                case R.id.play_pause_button:
                    showControls();
                    if (isVideoPlaying) {
                        // Pause stops the player and resume prepares it again, and the progress
                        // loop is removed or reposted to match.
                        if (!isPaused) {
                            isPaused = true;
                            player.stop();
                            playPauseButton.setImageResource(R.drawable.ic_play_arrow);
                            handler.removeCallbacks(updateProgress);
                        } else {
                            isPaused = false;
                            player.prepare();
                            playPauseButton.setImageResource(R.drawable.ic_pause);
                            handler.post(updateProgress);
                        }
                    }
                    break;
                case R.id.language_button:
                    showControls();
                    // The track switch is only offered while video is playing, because
                    // changeLanguage reads the track count from the player.
                    if (isVideoPlaying) {
                        changeLanguage();
                    }
                    break;
                case R.id.fullscreen_button:
                    showControls();
                    // The button toggles between the two layouts, using the same methods as the
                    // orientation listener.
                    if(isTvFullscreen){
                        setPortraitWatch();
                    } else {
                        setLandscapeWatch();
                    }
                    break;
            }
        }
    };

    /**
     * While dragging, the clock shows the time at the thumb position, and the progress loop and
     * hide timer are paused so neither overrides it.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // trackingTouch limits this to user drags, so updates set by updateProgress do not
            // rewrite the label here.
            if (trackingTouch) {
                Date date = new Date(fromPlayDate.getTime() + seekBar.getProgress());
                actualStartTextView.setText(outputFormat.format(date));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            handler.removeCallbacks(updateProgress);
            handler.removeCallbacks(hideControls);
            trackingTouch = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seeks to the millisecond position chosen on the bar and restarts the 5 second hide
            // timer.
            player.seekTo(seekBar.getProgress());
            showControls();
            trackingTouch = false;
        }
    };
}
