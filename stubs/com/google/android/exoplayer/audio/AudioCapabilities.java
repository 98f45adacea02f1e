/*
 * Stand-in for ExoPlayer r1's AudioCapabilities, which no package registry serves: the value that
 * an AudioCapabilitiesReceiver.Listener is handed; the fragments only compare it.
 */
package com.google.android.exoplayer.audio;

public final class AudioCapabilities {
}
