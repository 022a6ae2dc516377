/*
 * Sizes an ImageView so its drawable keeps its aspect ratio along the width, the height or both,
 * as chosen by a flag attribute. The constructor reads the flags, an optional ancestor view id and
 * width/height ratios once into final fields. onMeasure may first shrink its usable space to a
 * ratio of that ancestor's size, then builds exact measure specs from the drawable's intrinsic
 * size. When no rule applies it falls back to ImageView's own measuring.
 */
package com.mivorio.dev530702.app1075310;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Multiplier for the referenced ancestor's height; when both ratios are 1.0 the ancestor
     * lookup in onMeasure is skipped.
     */
    private final double heightRatio;
    private final boolean matchHeight;
    private final boolean matchWidth;
    /**
     * Id of the ancestor to size against, or -1 when the attribute is absent.
     */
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
        // Attribute index 0 is a bit set: 0x1 turns on width matching and 0x2 height matching, so
        // a value of 3 sets both and selects the fit-inside branch of onMeasure.
        this.matchWidth = (typedArray.getInt(0, 0) & 0x1) == 1;
        this.matchHeight = (typedArray.getInt(0, 0) & 0x2) == 2;
        this.ratioViewId = typedArray.getResourceId(2, -1);
        this.widthRatio = typedArray.getFloat(3, 1.0F);
        this.heightRatio = typedArray.getFloat(1, 1.0F);
        // The TypedArray must be recycled once every value has been copied into the final fields.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // Usable size is the spec size minus padding, whatever the spec mode; padding is added
        // back when the exact specs are built.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        if ((this.ratioViewId != -1)
                && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D))) {
            // Limit the available size by the ratio-scaled size of the referenced ancestor.
            ViewParent parent = getParent();
            // Walks up the parent chain and stops at the first ancestor with the matching id; if
            // none matches, the loop ends when a parent is no longer a View.
            while (parent instanceof View) {
                View ancestor = (View) parent;
                if (ancestor.getId() == this.ratioViewId) {
                    ViewGroup.LayoutParams layoutParams = ancestor
                            .getLayoutParams();
                    if (layoutParams != null) {
                        // A fixed layout width takes precedence. With match_parent or wrap_content
                        // the ancestor's last measured width is used, which is 0 before it has
                        // been measured.
                        double ancestorWidth = layoutParams.width > 0 ? layoutParams.width
                                : ancestor.getMeasuredWidth();
                        double maxWidth = this.widthRatio * ancestorWidth - paddingWidth;
                        double maxHeight;
                        if (layoutParams.height > 0)
                            maxHeight = layoutParams.height * this.heightRatio - paddingHeight;
                        else
                            maxHeight = ancestor.getMeasuredHeight() * this.heightRatio
                                    - paddingHeight;
                        // Clamping only ever shrinks the space and is skipped when the ratio size
                        // is not positive. Example: ancestor width 400, widthRatio 0.5 and padding
                        // 20 give maxWidth 180, so a usable width of 300 becomes 180.
                        if ((maxWidth > 0.0D) && (availableWidth > maxWidth))
                            availableWidth = maxWidth;
                        if ((maxHeight > 0.0D) && (availableHeight > maxHeight))
                            availableHeight = maxHeight;
                    }
                    break;
                }
                parent = ancestor.getParent();
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // Both flags are tested before either one alone, so a flag value of 3 never reaches
            // the width-only branch.
            if ((this.matchWidth) && (this.matchHeight)) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                // A drawable with no intrinsic size reports 0 or less and gives no ratio, so the
                // view measures as a plain ImageView.
                if ((drawableWidth <= 0.0D) || (drawableHeight <= 0.0D)) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // The smaller scale keeps the whole drawable inside the space. Example: 300x300
                // usable and a 600x400 drawable give scales 0.5 and 0.75; 0.5 yields 300x200 plus
                // padding.
                double scale = Math.min(Math.abs(availableWidth / drawableWidth),
                        Math.abs(availableHeight / drawableHeight));
                // Adding 0.5 before the int cast rounds to the nearest pixel.
                super.onMeasure(MeasureSpec.makeMeasureSpec(
                        paddingWidth + (int) (0.5D + drawableWidth * scale), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(
                                paddingHeight + (int) (0.5D + drawableHeight * scale),
                                MeasureSpec.EXACTLY));
                return;
            }
            if (this.matchWidth) {
                double drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth > 0.0D) {
                    double drawableHeight = drawable.getIntrinsicHeight();
                    // The width spec is passed on unchanged and the height is derived from it.
                    // Example: a usable width of 300 and a 600x400 drawable give 300*400/600 =
                    // 200.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(paddingHeight
                            + (int) (0.5D + availableWidth * drawableHeight / drawableWidth),
                            MeasureSpec.EXACTLY));
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            if (this.matchHeight) {
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0.0D) {
                    double drawableWidth = drawable.getIntrinsicWidth();
                    // Mirror of the width case: the height spec is kept and the width is
                    // availableHeight * drawableWidth / drawableHeight.
                    super.onMeasure(
                            MeasureSpec
                                    .makeMeasureSpec(paddingWidth + (int) (0.5D + availableHeight
                                            * drawableWidth / drawableHeight), MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // A drawable with neither flag set is measured by ImageView alone.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
