/*
 * Runs every AudioPageHost test on the Audio629590 page, with its texts, where the share texts
 * also carry the track's file name.
 */
package com.mivorio.dev530702.app1075310;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

/** The Audio629590 page's tests (AudioPageHost) with its texts: its shares also name the track's file. */
@RunWith(RobolectricTestRunner.class)
public class Audio629590Test extends AudioPageHost<Audio629590> {

    public Audio629590Test() {
        super(Audio629590.class, R.string.Audio629590_activity_title, "Middle tone", "A short middle tone", "Very high tone",
                p -> p.trackInfoTask, p -> p.layoutManager);
        // From the row's context menu, the file name sits inside the formatted text; from the
        // options menu, it is appended after it.
        rowShare = app.getString(R.string.listening_to, "Very high tone tone_b.wav");
        optionsShare = app.getString(R.string.listening_to, "Middle tone") + " tone_a.wav";
    }

    /**
     * JUnit runs this after AudioPageHost's setUp but before any test launches the page, so the
     * page starts in touch mode.
     */
    @Before
    public void touchMode() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }
}
