package com.tortavex.sholawat.tarhim.mp3.offline;

/**
 * How remote tracks are played: streamed while they load, or downloaded first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
