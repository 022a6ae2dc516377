package com.mivorio.dev530702.app1075310;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {

    TrackInfoErrorRunnable(Podcast_1579005931_b2fededc48 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(
                owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }

    final Podcast_1579005931_b2fededc48 owner;
}
