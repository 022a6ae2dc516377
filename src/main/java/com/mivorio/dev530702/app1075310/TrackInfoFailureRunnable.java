package com.mivorio.dev530702.app1075310;

import android.widget.Toast;

/**
 * Used when the lookup fails: it closes the loading dialog and shows a toast instead of the info
 * dialog.
 */
final class TrackInfoFailureRunnable implements Runnable {

    private final Audio629590 audio;

    TrackInfoFailureRunnable(Audio629590 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        audio.removeDialog(Audio629590.DIALOG_LOADING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
