/*
 * Declares the player's modes, of which the app has a single one.
 */
package id.pritafen.lagudangdutoffline;

/** How the player gets a track: STREAM plays it from where it is. */
public enum PlayerMode {
    STREAM
}
