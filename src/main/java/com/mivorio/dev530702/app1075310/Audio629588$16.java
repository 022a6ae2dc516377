package com.mivorio.dev530702.app1075310;

final class Audio629588$16 implements RemoteTrackInfoTask.DownloadListener {
    final Audio629588 this$0;
    final AudioItem val$item;

    Audio629588$16(Audio629588 paramAudio629588, AudioItem paramAudioItem) {
        this.this$0 = paramAudio629588;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onTrackError(String paramString, int paramInt) {
        // Only codes -3 and -1 record the response text as lastBadHtml. Other error codes are
        // ignored.
        if ((paramInt == -3) || (paramInt == -1))
            this.this$0.lastBadHtml = paramString;
    }

    @Override
    public final void onTrackLoaded(AudioTrack paramAudioTrack) {
        // On success the loaded track is applied to the item this listener was created for.
        Audio629588.applyAudioTrack(this.this$0, this.val$item, paramAudioTrack);
    }
}
