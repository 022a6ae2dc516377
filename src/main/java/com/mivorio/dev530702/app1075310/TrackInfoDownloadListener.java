package com.mivorio.dev530702.app1075310;

/**
 * Passes a successful lookup on to the activity; on failure it stores the uri only for error
 * codes -3 and -1.
 */
final class TrackInfoDownloadListener implements RemoteTrackInfoTask.DownloadListener {

    private final Audio629590 audio;
    private final AudioItem item;

    TrackInfoDownloadListener(Audio629590 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfoLoaded(AudioInfo info) {
        // The lookup is always handed over together with the item that started it.
        audio.showTrackInfo(item, info);
    }

    @Override
    public void onTrackError(String uri, int errorCode) {
        // only these error codes keep the uri
        switch (errorCode) {
            // Any other error code is ignored and leaves lastBadUri as it was.
            case -3:
                audio.lastBadUri = uri;
                break;
            case -1:
                audio.lastBadUri = uri;
                break;
        }
    }

}
