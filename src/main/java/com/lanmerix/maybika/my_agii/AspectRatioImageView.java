/*
 * Sizes an ImageView so that it keeps its drawable's intrinsic aspect ratio, using XML attributes
 * that the constructor reads once into final fields. onMeasure takes the size offered by the
 * parent, minus padding, and may cap it by a fraction of an ancestor's size. Then, depending on
 * the scale flags, it fixes one or both dimensions exactly from the drawable's proportions and
 * passes the specs to ImageView. With no drawable, no flags, or a non-positive intrinsic size, the
 * parent's specs pass through unchanged.
 */
package com.lanmerix.maybika.my_agii;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Id of the ancestor used as a size bound; -1 when the attribute is absent, which turns the
     * bound off.
     */
    private final int referenceViewId;
    /**
     * Fractions of the reference view's width and height; both default to 1.0, and the bound
     * applies only when at least one differs from 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;
    private final boolean scaleByWidth;
    private final boolean scaleByHeight;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 derives the height from the width, bit 2 the width from the height
        int flags = a.getInt(R.styleable.AspectRatioImageView_scaleBy, 0);
        // A value of 3 sets both flags, which makes onMeasure fit the drawable inside both
        // dimensions at once.
        scaleByWidth = (flags & 1) == 1;
        scaleByHeight = (flags & 2) == 2;
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // The size is taken whatever the spec mode, so an UNSPECIFIED spec of size 0 gives 0, or a
        // negative value after padding.
        double calcWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double calcHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Bound this width and height within the bounds of the reference view
            // The root's parent is not a View, so the search ends there.
            View ancestor = getParent() instanceof View ? (View)getParent() : null;
            while (ancestor != null) {
                if (ancestor.getId() == referenceViewId) {
                    ViewGroup.LayoutParams params = ancestor.getLayoutParams();
                    if (params != null) {
                        // Only an explicit positive layout size is used directly; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so they fall back to the last measured size,
                        // which may still be 0.
                        int refWidth = params.width > 0 ? params.width : ancestor.getMeasuredWidth();
                        int refHeight = params.height > 0 ? params.height : ancestor.getMeasuredHeight();
                        // Example: refWidth 400, widthRatio 0.5 and horizontal padding 20 give
                        // maxWidth 180. A non-positive maximum leaves the size uncapped.
                        double maxWidth = refWidth * widthRatio - horizontalPadding;
                        double maxHeight = refHeight * heightRatio - verticalPadding;
                        if (maxWidth > 0 && calcWidth > maxWidth) {
                            calcWidth = maxWidth;
                        }
                        if (maxHeight > 0 && calcHeight > maxHeight) {
                            calcHeight = maxHeight;
                        }
                    }
                    // The search stops at the first ancestor with the id, even when it has no
                    // layout params.
                    break;
                }
                ancestor = ancestor.getParent() instanceof View ? (View)ancestor.getParent() : null;
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (scaleByWidth && scaleByHeight) {
                double dWidth = d.getIntrinsicWidth();
                double dHeight = d.getIntrinsicHeight();
                if (dWidth > 0 && dHeight > 0) {
                    // Example: content 300x300 against a 200x100 drawable gives factors 1.5 and
                    // 3.0; the smaller one yields 300x150 before padding. Math.abs keeps the
                    // factor positive when padding exceeds the offered size.
                    double widthScaleFactor = Math.abs(calcWidth / dWidth);
                    double heightScaleFactor = Math.abs(calcHeight / dHeight);
                    double minScaler = Math.min(widthScaleFactor, heightScaleFactor);
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    int finalWidth = (int)(dWidth * minScaler + 0.5);
                    int finalHeight = (int)(dHeight * minScaler + 0.5);
                    finalWidth += horizontalPadding;
                    finalHeight += verticalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                return;
            }
            if (scaleByWidth) {
                double dWidth = d.getIntrinsicWidth();
                if (dWidth > 0) {
                    double dHeight = d.getIntrinsicHeight();
                    // Height follows width: content width 300 with a 200x100 drawable gives 150,
                    // plus vertical padding. The width spec is passed on as given.
                    int finalHeight = (int)(calcWidth * dHeight / dWidth + 0.5);
                    finalHeight += verticalPadding;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                return;
            }
            if (scaleByHeight) {
                double dHeight = d.getIntrinsicHeight();
                if (dHeight > 0) {
                    double dWidth = d.getIntrinsicWidth();
                    // Width follows height: content height 150 with a 200x100 drawable gives 300,
                    // plus horizontal padding.
                    int finalWidth = (int)(calcHeight * dWidth / dHeight + 0.5);
                    finalWidth += horizontalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                return;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
