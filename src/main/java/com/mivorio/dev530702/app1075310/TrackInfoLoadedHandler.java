/*
 * Fills the activity's track-info fields from a lookup result and opens the info dialog; a null
 * result leaves artist, album and year empty, while title and description always come from the
 * item.
 */
package com.mivorio.dev530702.app1075310;

final class TrackInfoLoadedHandler implements TrackInfoCallback {

    private final Audio629590 audio;
    private final AudioItem item;

    TrackInfoLoadedHandler(Audio629590 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfoReceived(final TrackInfo trackInfo) {
        // The loading dialog and the progress indicator are removed before the info dialog opens, so
        // the two are never shown together.
        audio.removeDialog(Audio629590.DIALOG_LOADING_TRACK_INFO);
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is cleared on every path so a value from an earlier track is not
        // shown.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        // The scroll position resets so the dialog opens at the top for the new track.
        audio.trackInfoScrollY = 0;
        audio.showDialog(Audio629590.DIALOG_TRACK_INFO);
    }
}
