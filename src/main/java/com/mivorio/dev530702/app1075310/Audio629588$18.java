package com.mivorio.dev530702.app1075310;

final class Audio629588$18 implements Runnable {
    final Audio629588 this$0;
    final AudioItem val$item;

    Audio629588$18(Audio629588 paramAudio629588, AudioItem paramAudioItem) {
        this.this$0 = paramAudio629588;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void run() {
        // Fallback that shows the item's own title and description with every other field empty.
        this.this$0.removeDialog(3);
        Audio629588.clearTrackInfo(this.this$0);
        Audio629588.prepareTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio629588.refreshTrackInfoViews(this.this$0);
        // The flag is set before showDialog(2), matching the order used on the loaded-info path.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
