/*
 * Tests four small view helpers on a plain Robolectric Activity. AspectRatioImageView must size
 * from one side, and ScrimInsetsFrameLayout must draw only after insets arrive. ScrollingTextView
 * must report itself focused, and GlideConfiguration must request ARGB_8888 decoding.
 */
package com.mivorio.dev530702.app1075310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Measures a 100x50 image in an exact 300x100 space with the given match mode. */
    private AspectRatioImageView measure(String match) {
        // match is the aspectMatch attribute value, "width" or "height", given as a string as in
        // XML.
        AspectRatioImageView view = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, match).build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(100);
        image.setIntrinsicHeight(50);
        view.setImageDrawable(image);
        // Both sides are EXACTLY, so only the match mode decides which side is kept and which is
        // derived.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void aspectRatioImageViewDerivesTheOtherSideFromTheMatchedOne() {
        AspectRatioImageView byWidth = measure("width");
        // By width, 300 is kept and the height becomes 300 × 50 / 100 = 150, above the exact 100.
        // By height, 100 is kept and the width becomes 100 × 100 / 50 = 200.
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());
        AspectRatioImageView byHeight = measure("height");
        assertEquals(200, byHeight.getMeasuredWidth());
        assertEquals(100, byHeight.getMeasuredHeight());
    }

    @Test
    public void scrimIsDrawnOnlyOnceInsetsArrive() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#80000000").build());
        final int[] rects = {0};
        // Counts drawRect(Rect, Paint) calls instead of drawing, so the test sees how many
        // rectangles the layout paints.
        Canvas canvas = new Canvas() {
            @Override
            public void drawRect(Rect r, Paint paint) {
                rects[0]++;
            }
        };
        // Before any insets the layout skips its own drawing, so the draw below records no
        // rectangles.
        assertTrue(layout.willNotDraw());
        layout.draw(canvas);
        assertEquals(0, rects[0]);

        // true means the layout took the insets, and after that it must draw itself.
        assertTrue(layout.fitSystemWindows(new Rect(0, 24, 0, 48)));
        assertFalse(layout.willNotDraw());
        layout.draw(canvas);
        // One draw with insets of 0 left, 24 top, 0 right and 48 bottom gives exactly four
        // drawRect calls.
        assertEquals(4, rects[0]);
    }

    @Test
    public void scrollingTextViewStaysFocusedForItsMarquee() {
        ScrollingTextView view = new ScrollingTextView(activity);
        // After clearFocus the two checks differ: hasFocus must report false while isFocused still
        // reports true.
        view.clearFocus();
        assertFalse(view.hasFocus());
        assertTrue(view.isFocused());
    }

    @Test
    public void glideModuleAsksForArgb8888() {
        final DecodeFormat[] set = {null};
        // Records the format given to setDecodeFormat and still calls the real setter, so the
        // builder keeps working.
        new GlideConfiguration().applyOptions(activity, new GlideBuilder(activity) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                set[0] = format;
                return super.setDecodeFormat(format);
            }
        });
        // If applyOptions never sets a format, set[0] stays null and this fails.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, set[0]);
    }
}
