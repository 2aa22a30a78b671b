/*
 * STREAM is the only value, so every remote track is streamed.
 */
package com.teldeto.deutschrap;

/**
 * How the player plays a remote track: STREAM plays it from the network.
 */
enum PlayerType {
    STREAM
}
