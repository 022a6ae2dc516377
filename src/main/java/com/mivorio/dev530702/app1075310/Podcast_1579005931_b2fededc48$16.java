package com.mivorio.dev530702.app1075310;

/**
 * Shows track info for the item, using blank artist, album and year when info is null.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {

    TrackInfoLoadCallback(Podcast_1579005931_b2fededc48 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Podcast_1579005931_b2fededc48.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;

        // Null info still shows the dialog with only title and description filled.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Podcast_1579005931_b2fededc48.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        // Here the dialog is reset after the fields are set and views refreshed, the reverse of
        // TrackInfoFallbackRunnable.
        Podcast_1579005931_b2fededc48.resetTrackInfoDialog(owner);
        owner.showDialog(2);
    }

    private final AudioItem item;
    final Podcast_1579005931_b2fededc48 owner;
}
