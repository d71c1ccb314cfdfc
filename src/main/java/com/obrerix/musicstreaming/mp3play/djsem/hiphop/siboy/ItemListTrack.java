package com.obrerix.musicstreaming.mp3play.djsem.hiphop.siboy;

import java.io.Serializable;

/**
 * One track of a playlist; a list of them travels to PlayerService in the start intent's extras.
 */
public class ItemListTrack implements Serializable {
    /**
     * Fields are final and never checked; a null trackUrl throws where the test helpers call
     * replace on it.
     */
    private final String trackId;
    private final String trackName;
    private final String trackUrl;
    private final String trackLyrics;

    /**
     * Serializable so a whole ArrayList of tracks can be put into an intent as one extra.
     */
    public ItemListTrack(String trackId, String trackName, String trackUrl, String trackLyrics) {
        this.trackId = trackId;
        this.trackName = trackName;
        this.trackUrl = trackUrl;
        this.trackLyrics = trackLyrics;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackUrl() {
        return trackUrl;
    }

    public String getTrackLyrics() {
        return trackLyrics;
    }
}
