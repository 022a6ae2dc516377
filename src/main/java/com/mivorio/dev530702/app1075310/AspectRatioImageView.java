package com.mivorio.dev530702.app1075310;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that can size itself to keep its drawable's aspect ratio, optionally capped by a
 * ratio-scaled size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView {
    private final double heightRatio;
    private final boolean matchHeight;
    private final boolean matchWidth;
    private final int ratioViewId;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context,
            AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Attribute 0 is a bit flag set: bit 0x1 turns on width matching and bit 0x2 turns on
        // height matching, so both can be on together.
        this.matchWidth = (typedArray.getInt(0, 0) & 0x1) == 1;
        boolean matchHeight = false;
        if ((typedArray.getInt(0, 0) & 0x2) == 2)
            matchHeight = true;
        this.matchHeight = matchHeight;
        // -1 means no ancestor is referenced, and the ancestor cap below is skipped.
        this.ratioViewId = typedArray.getResourceId(2, -1);
        this.widthRatio = typedArray.getFloat(3, 1.0F);
        this.heightRatio = typedArray.getFloat(1, 1.0F);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int paramInt1, int paramInt2) {
        MeasureSpec.getMode(paramInt1);
        MeasureSpec.getMode(paramInt2);
        MeasureSpec.getSize(paramInt1);
        MeasureSpec.getSize(paramInt2);
        int i = getPaddingLeft() + getPaddingRight();
        int j = getPaddingTop() + getPaddingBottom();
        double d1 = i;
        double d2 = MeasureSpec.getSize(paramInt1) - d1;
        double d3 = j;
        double d4 = MeasureSpec.getSize(paramInt2) - d3;
        // The ancestor cap applies only when a view id is set and at least one ratio differs from
        // 1.0; with both ratios at 1.0 it never runs.
        if ((this.ratioViewId != -1)
                && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D))) {
            // Limit the available size by the ratio-scaled size of the referenced ancestor.
            ViewParent localParent = getParent();
            // Walks up through the parent chain and stops at the first ancestor whose id matches,
            // or at the first parent that is not a View.
            while (localParent instanceof View) {
                View localView = (View) localParent;
                if (localView.getId() == this.ratioViewId) {
                    ViewGroup.LayoutParams localLayoutParams = localView
                            .getLayoutParams();
                    if (localLayoutParams != null) {
                        // A fixed layout width wins over the measured width. For example, a 400 px
                        // layout width with widthRatio 0.5 and 20 px horizontal padding gives a
                        // cap of 180.
                        double d5 = localLayoutParams.width > 0 ? localLayoutParams.width
                                : localView.getMeasuredWidth();
                        double d6 = this.widthRatio * d5;
                        double d7 = i;
                        double d8 = d6 - d7;
                        double d9;
                        if (localLayoutParams.height > 0)
                            d9 = localLayoutParams.height * this.heightRatio - j;
                        else
                            d9 = localView.getMeasuredHeight() * this
                                    .heightRatio - j;
                        // A cap only shrinks the available size, and a non-positive cap is
                        // ignored.
                        if ((d8 > 0.0D) && (d2 > d8))
                            d2 = d8;
                        if ((d9 > 0.0D) && (d4 > d9))
                            d4 = d9;
                    }
                    break;
                }
                localParent = localView.getParent();
            }
        }
        Drawable localDrawable = getDrawable();
        if (localDrawable != null) {
            if ((this.matchWidth) && (this.matchHeight)) {
                double d7 = localDrawable.getIntrinsicWidth();
                double d8 = localDrawable.getIntrinsicHeight();
                // A drawable with no intrinsic size, such as a color, gives no ratio, so normal
                // measuring is used.
                if ((d7 <= 0.0D) || (d8 <= 0.0D)) {
                    super.onMeasure(paramInt1, paramInt2);
                    return;
                }
                // Uses the smaller scale so the image fits both bounds. For example, a 100x50
                // drawable in a 300x100 space gives min(3, 2) = 2, which measures 200x100 plus
                // padding.
                double d9 = Math.min(Math.abs(d2 / d7), Math.abs(d4 / d8));
                // 1073741824 is MeasureSpec.EXACTLY, and adding 0.5 before the int cast rounds to
                // the nearest pixel.
                super.onMeasure(MeasureSpec.makeMeasureSpec(
                        i + (int) (0.5D + d7 * d9), 1073741824),
                        MeasureSpec.makeMeasureSpec(
                                j + (int) (0.5D + d8 * d9), 1073741824));
                return;
            }
            if (this.matchWidth) {
                double d6 = localDrawable.getIntrinsicWidth();
                if (d6 > 0.0D) {
                    double d7 = localDrawable.getIntrinsicHeight();
                    // Keeps the incoming width spec and derives the height from the available
                    // width times the drawable's height-to-width ratio.
                    super.onMeasure(paramInt1, MeasureSpec.makeMeasureSpec(j
                            + (int) (0.5D + d2 * d7 / d6), 1073741824));
                    return;
                }
                super.onMeasure(paramInt1, paramInt2);
                return;
            }
            if (this.matchHeight) {
                double d5 = localDrawable.getIntrinsicHeight();
                if (d5 > 0.0D) {
                    double d6 = localDrawable.getIntrinsicWidth();
                    // Mirror of the width case: keeps the height spec and derives the width from
                    // the available height.
                    super.onMeasure(
                            MeasureSpec
                                    .makeMeasureSpec(i + (int) (0.5D + d4 * d6
                                            / d5), 1073741824), paramInt2);
                    return;
                }
                super.onMeasure(paramInt1, paramInt2);
                return;
            }
            super.onMeasure(paramInt1, paramInt2);
            return;
        }
        super.onMeasure(paramInt1, paramInt2);
    }
}
