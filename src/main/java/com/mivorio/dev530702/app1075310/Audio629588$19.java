package com.mivorio.dev530702.app1075310;

import android.widget.Toast;

final class Audio629588$19 implements Runnable {
    final Audio629588 this$0;

    Audio629588$19(Audio629588 paramAudio629588) {
        this.this$0 = paramAudio629588;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3, then shows a long toast (duration 1) saying the track info could not
        // be fetched.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
