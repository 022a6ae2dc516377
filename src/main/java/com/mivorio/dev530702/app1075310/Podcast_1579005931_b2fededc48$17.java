package com.mivorio.dev530702.app1075310;

/**
 * Shows track info with only the item's title and description when no details are available.
 */
final class TrackInfoFallbackRunnable implements Runnable {

    TrackInfoFallbackRunnable(Podcast_1579005931_b2fededc48 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Podcast_1579005931_b2fededc48.prepareTrackInfoDialog(owner);
        // Reset runs before the fields are filled, so the refresh below shows the new values.
        Podcast_1579005931_b2fededc48.resetTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Podcast_1579005931_b2fededc48.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final AudioItem item;
    final Podcast_1579005931_b2fededc48 owner;
}
