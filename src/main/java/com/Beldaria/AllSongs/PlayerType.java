/*
 * Has one constant, so the only ordinal it can carry is 0.
 */
package com.Beldaria.AllSongs;

/** How tracks reach the player; its ordinal travels as the PLAYER_TYPE extra (STREAM = 0). */
public enum PlayerType {
    STREAM
}
