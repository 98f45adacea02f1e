/*
 * Declares an empty class.
 */
package sk.quavebex.winiptv.data;

public class State {
}
