/*
 * Measures an ImageView so that its drawable keeps its aspect ratio inside the space the parent
 * offers. The available size, less padding, may be capped further by an ancestor view whose id is
 * given in XML, scaled by the width and height ratios. The adjust flags then choose how that space
 * is used. With both set, the drawable is scaled to fit and both sides become exact. With one set,
 * the other side is derived from it. With neither set, or with no drawable, normal ImageView
 * measuring runs on the original specs.
 */
package com.Beldaria.AllSongs;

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
     * Both flags are read once in the constructor from the adjust bit mask, which defaults to 0,
     * so neither is set unless the layout asks for it.
     */
    private final boolean adjustWidth, adjustHeight;
    private final int referenceViewId;
    /**
     * Fractions of the reference view's size used as the cap. Both default to 1.0, and the
     * reference lookup runs only when at least one of them differs from 1.0.
     */
    private final double widthRatio, heightRatio;

    /**
     * Inflation constructor; it passes a zero default style to the three-argument form.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray attributes = context.obtainStyledAttributes(attrs,
            R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit mask: 1 = width, 2 = height
        this.adjustWidth = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01;
        this.adjustHeight = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02;
        // NO_ID means no reference view, and onMeasure then skips the ancestor lookup entirely.
        this.referenceViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The TypedArray must be recycled after the last read. Every value has already been copied
        // into the final fields above.
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int origWidthMeasureSpec, int origHeightMeasureSpec) {
        int widthMeasureSpec = origWidthMeasureSpec,
            heightMeasureSpec = origHeightMeasureSpec;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec),
            heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // Sizes are doubles so that an unlimited side can hold positive infinity and the scaling
        // math keeps fractions until it rounds.
        double resultingWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth,
            resultingHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        // An UNSPECIFIED spec, as in a scrolling parent, sets no limit on that side.
        if (widthMode == MeasureSpec.UNSPECIFIED) resultingWidth = Double.POSITIVE_INFINITY;
        if (heightMode == MeasureSpec.UNSPECIFIED) resultingHeight = Double.POSITIVE_INFINITY;

        // With an id set but both ratios at 1.0, no ancestor search is made, and the parent's
        // space is used as it is.
        if (this.referenceViewId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            // resolve the size of the reference view
            ViewParent parent = this.getParent();
            // Only parents are walked, so the reference must be an ancestor. The first match ends
            // the search, and with no match the sizes stay unchanged.
            while (parent != null) {
                 if (parent instanceof View && ((View)parent).getId() == this.referenceViewId) {
                    View reference = (View)parent;
                    ViewGroup.LayoutParams referenceLayout = reference.getLayoutParams();

                    if (referenceLayout != null) {
                        /* Calculate the bounds of the view based on either its size in the
                         * layout or on the current measured dimension. First, use the layout
                         * value if it is greater than zero, otherwise use the current measured
                         * dimension.
                         */
                        double boundsWidth = ((referenceLayout.width > 0) ? referenceLayout.width : reference.getMeasuredWidth()) * this.widthRatio -
                            paddingWidth;
                        double boundsHeight = ((referenceLayout.height > 0) ? referenceLayout.height : reference.getMeasuredHeight()) * this.heightRatio -
                            paddingHeight;

                        // A bound of zero or less, as with a reference that is not yet measured
                        // and has no fixed size, is ignored, and a bound can only shrink the
                        // space. Example: a reference 400 px wide, widthRatio 0.5 and 20 px of
                        // padding give a bound of 180, so a 300 px space becomes 180.
                        if (boundsWidth > 0 && resultingWidth > boundsWidth) {
                            resultingWidth = boundsWidth;
                        }

                        if (boundsHeight > 0 && resultingHeight > boundsHeight) {
                            resultingHeight = boundsHeight;
                        }
                    }

                    break;
                }

                parent = parent.getParent();
            }
        }

        Drawable d = this.getDrawable();
        if (d != null) {
            if (this.adjustWidth && this.adjustHeight) {
                double intrinsicWidth = d.getIntrinsicWidth(),
                    intrinsicHeight = d.getIntrinsicHeight();

                // With no limit on either side, the plain measure below is used.
                if (intrinsicWidth > 0 && intrinsicHeight > 0
                    && !Double.isInfinite(Math.min(resultingWidth, resultingHeight))) {
                    // An unlimited side gives an infinite ratio, so the finite side alone sets the
                    // scale. Example: a 300x400 space and a 200x100 drawable give scale min(1.5,
                    // 4) = 1.5, so the view is 300x150 plus padding, both EXACTLY.
                    double scale = Math.min(Math.abs(resultingWidth / intrinsicWidth),
                        Math.abs(resultingHeight / intrinsicHeight));
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)((intrinsicWidth * scale) + 0.5) + paddingWidth,
                        MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)((intrinsicHeight * scale) + 0.5) + paddingHeight,
                        MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                    // Each adjusted branch returns after its own super.onMeasure, so the plain
                    // call at the end is not made a second time.
                    return;
                }
            } else if (this.adjustWidth) {
                // With only adjustWidth, the width spec keeps its mode, capped to the available
                // width, and an exact height is derived from that width. Example: width 300 and
                // drawable 200x100 give height 150 plus vertical padding.
                double intrinsicWidth = d.getIntrinsicWidth(),
                    intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0 && !Double.isInfinite(resultingWidth)) {
                    // widthMeasureSpec now holds the derived exact height spec, which is passed as
                    // the second argument below.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)((resultingWidth * intrinsicHeight / intrinsicWidth) + 0.5) + paddingHeight,
                        MeasureSpec.EXACTLY);
                    // The width keeps its incoming mode. That mode is AT_MOST or EXACTLY here,
                    // because an UNSPECIFIED width was turned into infinity and skipped this
                    // branch.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) Math.round(resultingWidth) + paddingWidth, widthMode),
                        widthMeasureSpec);

                    return;
                }
            } else if (this.adjustHeight) {
                double intrinsicWidth = d.getIntrinsicWidth(),
                    intrinsicHeight = d.getIntrinsicHeight();
                // This mirrors the width case, with the width derived from the available height.
                // Example: a height of 200 and a 200x100 drawable give a width of 400 plus
                // horizontal padding.
                if (intrinsicHeight > 0 && !Double.isInfinite(resultingHeight)) {
                    // heightMeasureSpec now holds the derived width spec and is passed as the
                    // first argument, while the original height spec goes through unchanged.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)((resultingHeight * intrinsicWidth / intrinsicHeight) + 0.5) + paddingWidth,
                        MeasureSpec.EXACTLY);
                    super.onMeasure(heightMeasureSpec, origHeightMeasureSpec);

                    return;
                }
            }

            // Reached when the drawable has no usable intrinsic size or the side that is needed is
            // unlimited.
            super.onMeasure(origWidthMeasureSpec, origHeightMeasureSpec);
        } else {
            // With no drawable there is nothing to keep in ratio.
            super.onMeasure(origWidthMeasureSpec, origHeightMeasureSpec);
        }
    }
}
