package com.mivorio.dev530702.app1075310;

final class Audio629588$17 implements TrackInfoCallback {
    final Audio629588 this$0;
    final AudioItem val$item;

    Audio629588$17(Audio629588 paramAudio629588, AudioItem paramAudioItem) {
        this.this$0 = paramAudio629588;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo paramTrackInfo) {
        // Dismisses dialog 3 before showing the track info dialog (dialog 2).
        this.this$0.removeDialog(3);
        Audio629588.clearTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null TrackInfo still shows the dialog, with empty artist, album and year fields and
        // the item's own title and description.
        if (paramTrackInfo != null) {
            this.this$0.trackInfoArtist = paramTrackInfo.artist;
            this.this$0.trackInfoAlbum = paramTrackInfo.album;
            this.this$0.trackInfoYear = paramTrackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio629588.refreshTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        // The dialog is prepared after the fields and views are filled, so it opens with the new
        // values.
        Audio629588.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
