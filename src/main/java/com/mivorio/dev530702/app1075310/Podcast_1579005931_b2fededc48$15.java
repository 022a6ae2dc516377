package com.mivorio.dev530702.app1075310;

/**
 * Passes loaded track info back to its owner and records the page text for failure codes -3 and
 * -1.
 */
final class TrackInfoDownloadListener implements RemoteTrackInfoTask.DownloadListener {

    TrackInfoDownloadListener(Podcast_1579005931_b2fededc48 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(AudioInfo aInfo) {
        owner.startTrackInfo(item, aInfo);
    }

    @Override
    public final void onResponse(String html, int rc) {
        // Other codes leave the last recorded text untouched.
        if (rc == -3 || rc == -1) {
            owner.lastBadHtml = html;
        }
    }

    private final AudioItem item;
    final Podcast_1579005931_b2fededc48 owner;
}
