/*
 * Stand-in for ExoPlayer r1's ExoPlayer, which no package registry serves: only the playback state
 * values that the fragments switch on, as the project's own CustomPlayer reports them.
 */
package com.google.android.exoplayer;

public interface ExoPlayer {
    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;
}
