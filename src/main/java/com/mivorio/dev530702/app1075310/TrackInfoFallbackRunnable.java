package com.mivorio.dev530702.app1075310;

/**
 * Shows the info dialog with only the item's own title and description when no lookup result is
 * used.
 */
final class TrackInfoFallbackRunnable implements Runnable {
    private final Audio629590 audio;
    private final AudioItem item;

    TrackInfoFallbackRunnable(Audio629590 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        audio.removeDialog(Audio629590.DIALOG_LOADING_TRACK_INFO);
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.title;
        // Every lookup field is cleared, so the previous track's details do not appear.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio629590.DIALOG_TRACK_INFO);
    }
}
