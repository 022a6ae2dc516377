/*
 * Runs every AudioPageHost test on the Audio629588 page, with its title, its two tracks' texts and
 * its two share texts.
 */
package com.mivorio.dev530702.app1075310;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Audio629588 page's tests (AudioPageHost) with its texts. */
@RunWith(RobolectricTestRunner.class)
public class Audio629588Test extends AudioPageHost<Audio629588> {

    public Audio629588Test() {
        super(Audio629588.class, R.string.Audio629588_activity_title, "Low tone", "A short low tone", "High tone",
                p -> p.infoTask, p -> p.layoutManager);
        // Both shares put only the track title into the listening_to text.
        rowShare = app.getString(R.string.listening_to, "High tone");
        optionsShare = app.getString(R.string.listening_to, "Low tone");
    }
}
