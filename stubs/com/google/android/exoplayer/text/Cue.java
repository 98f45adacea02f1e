/*
 * Stand-in for ExoPlayer r1's Cue, which no package registry serves: the element type of the
 * caption lists that the fragments receive (the project's player has no captions to hand on).
 */
package com.google.android.exoplayer.text;

public class Cue {
}
