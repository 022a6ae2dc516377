package com.mivorio.dev530702.app1075310;

/**
 * How the podcast screens play an episode: STREAM plays it from its URL, DOWNLOAD queues a file
 * that is not downloaded yet for download first.
 */
public enum PlayMode {
    STREAM, DOWNLOAD
}
