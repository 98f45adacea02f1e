/*
 * Stand-in for ExoPlayer r1's AudioCapabilitiesReceiver, which no package registry serves: only
 * the listener type that the fragments implement.
 */
package com.google.android.exoplayer.audio;

public final class AudioCapabilitiesReceiver {

    public interface Listener {
        void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
    }
}
