/*
 * Wraps one MediaPlayer and turns its callbacks into ExoPlayer's state constants for the
 * registered listeners, so callers written for ExoPlayer's states can drive it. A usual order is
 * addListener, setSurface, prepare, then setPlayWhenReady. Calls that need a prepared player check
 * the prepared flag, and start or pause waits for onPrepared. The flags prepared, playWhenReady
 * and resumePosition carry state from the callers' calls to the media player's callbacks. Errors
 * release the media player, and release also clears the listeners.
 */
package sk.quavebex.winiptv.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.text.Cue;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's player, on {@link MediaPlayer}. It reports the states of {@link ExoPlayer} (idle,
 * buffering, ready, ended) to its listeners. Track type 1 is audio.
 */
public class CustomPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnSeekCompleteListener {

    public static final int TYPE_AUDIO = 1;

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    public interface CaptionListener {
        void onCues(List<Cue> cues);
    }

    public interface Id3MetadataListener {
        void onId3Metadata(Map<String, Object> metadata);
    }

    private final HlsRendererBuilder rendererBuilder;
    /**
     * A copy-on-write list lets a listener add another listener during a callback without a
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Posts exceptions thrown during prepare to the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CaptionListener captionListener;
    private Id3MetadataListener id3MetadataListener;
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private boolean backgrounded;
    private boolean playWhenReady;
    /**
     * True only between onPrepared and the next stop, fail or release.
     */
    private boolean prepared;
    /**
     * Position to return to when a stopped stream is prepared again.
     */
    private int resumePosition;

    public CustomPlayer(HlsRendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setCaptionListener(CaptionListener listener) {
        captionListener = listener;
    }

    public void setMetadataListener(Id3MetadataListener listener) {
        id3MetadataListener = listener;
    }

    /**
     * Opens the stream on first use, then (also after {@link #stop()}) prepares it in the
     * background and reports buffering; ready follows when it can play.
     */
    public void prepare() {
        // Cleared first, so calls made while preparation runs leave the player alone.
        prepared = false;
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnInfoListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnVideoSizeChangedListener(this);
                mediaPlayer.setOnSeekCompleteListener(this);
                mediaPlayer.setSurface(backgrounded ? null : surface);
                // Runs once per MediaPlayer; a prepare after stop reuses the same setup.
                rendererBuilder.buildRenderers(mediaPlayer);
            }
            mediaPlayer.prepareAsync();
            reportState(ExoPlayer.STATE_BUFFERING);
        } catch (final IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // Reported later, as the media player's own errors are, not inside the caller's prepare.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fail(e);
                }
            });
        }
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
        // While backgrounded, the surface is remembered but not attached.
        if (mediaPlayer != null && !backgrounded) {
            mediaPlayer.setSurface(surface);
        }
    }

    public void blockingClearSurface() {
        surface = null;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
        }
    }

    /**
     * A backgrounded player keeps playing its sound without drawing to the surface.
     */
    public void setBackgrounded(boolean backgrounded) {
        this.backgrounded = backgrounded;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(backgrounded ? null : surface);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        // Before preparation the wish is only stored; onPrepared applies it.
        if (prepared) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
            }
        }
    }

    public void stop() {
        if (prepared) {
            // Saved so that the next onPrepared seeks back: stopped at 42000 ms, the stream
            // resumes at 42000 ms.
            resumePosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.stop();
            prepared = false;
        }
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        // With no listeners left, nothing is reported after release, even if prepare is called
        // again.
        listeners.clear();
    }

    /**
     * A seek reports buffering; ready follows when it completes.
     */
    public void seekTo(long positionMs) {
        if (prepared) {
            // The cast wraps positions beyond Integer.MAX_VALUE ms, about 24.8 days.
            mediaPlayer.seekTo((int) positionMs);
            reportState(ExoPlayer.STATE_BUFFERING);
        }
    }

    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public long getCurrentPosition() {
        // After stop this returns the saved position, so shown progress does not jump to 0.
        return prepared ? mediaPlayer.getCurrentPosition() : resumePosition;
    }

    /**
     * A stream whose tracks the media player does not list still plays its one default track.
     */
    public int getTrackCount(int type) {
        // Zero listed audio tracks gives 1; three gives 3.
        return Math.max(1, trackIndexes(type).length);
    }

    public void setSelectedTrack(int type, int index) {
        int[] indexes = trackIndexes(type);
        // An index beyond the listed tracks is ignored, so index 0 on a stream with no listed
        // tracks does nothing.
        if (index < indexes.length) {
            mediaPlayer.selectTrack(indexes[index]);
        }
    }

    private int[] trackIndexes(int type) {
        // Only audio tracks are listed, and none before preparation.
        if (!prepared || type != TYPE_AUDIO) {
            return new int[0];
        }
        MediaPlayer.TrackInfo[] tracks = mediaPlayer.getTrackInfo();
        int[] indexes = new int[tracks.length];
        int count = 0;
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                indexes[count++] = i;
            }
        }
        // Tracks [video, audio, audio] give the indexes [1, 2].
        return Arrays.copyOf(indexes, count);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // 0 means start from the beginning; it is cleared so that a later prepare does not seek
        // again.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        if (playWhenReady) {
            mp.start();
        }
        // Ready is reported even while the resume seek runs; onSeekComplete reports ready again.
        reportState(ExoPlayer.STATE_READY);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            reportState(ExoPlayer.STATE_BUFFERING);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            reportState(ExoPlayer.STATE_READY);
        }
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(new IOException("Media player error " + what + " (" + extra + ")"));
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        reportState(ExoPlayer.STATE_READY);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        reportState(ExoPlayer.STATE_ENDED);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        for (Listener listener : listeners) {
            // MediaPlayer gives no rotation or pixel shape, so 0 degrees and square pixels are
            // passed on.
            listener.onVideoSizeChanged(width, height, 0, 1f);
        }
    }

    /**
     * A failed media player is dropped, so that the next prepare opens the stream anew.
     */
    private void fail(Exception e) {
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Listeners get the exception before the idle state.
        for (Listener listener : listeners) {
            listener.onError(e);
        }
        reportState(ExoPlayer.STATE_IDLE);
    }

    private void reportState(int state) {
        for (Listener listener : listeners) {
            // Each report carries the current playWhenReady along with the new state.
            listener.onStateChanged(playWhenReady, state);
        }
    }
}
