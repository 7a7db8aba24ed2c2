/*
 * Sizes an ImageView so its drawable keeps its own aspect ratio. Layout attributes, read once in
 * the constructor, choose whether width, height or both drive the size. They can also name an
 * ancestor view whose size, scaled by two ratios, further limits the space. onMeasure works out
 * the room inside the padding, narrows it by that ancestor if one matches, and turns the
 * drawable's proportions into EXACTLY specs for ImageView.onMeasure. Any case it cannot size
 * passes the incoming specs through unchanged.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    private final boolean widthBased;
    private final boolean heightBased;
    /**
     * Compared with getId() of each ancestor in turn during measuring.
     */
    private final int referenceViewId;
    /**
     * Multiplier on the reference ancestor's width; heightRatio does the same for its height.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // aspectBasis is a bit set: bit 1 means width-based and bit 2 means height-based, so 3
        // sets both. The default 0 sets neither, and measuring falls through to ImageView.
        widthBased = ((ta.getInt(R.styleable.AspectRatioImageView_aspectBasis, 0) & 1) == 1);
        heightBased = ((ta.getInt(R.styleable.AspectRatioImageView_aspectBasis, 0) & 2) == 2);
        // Without a reference ancestor the id is NO_ID. Both ratios default to 1.
        referenceViewId = ta.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // All values are already copied into final fields, so the TypedArray is not read after
        // recycling.
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalFrame = getPaddingLeft() + getPaddingRight();
        int verticalFrame = getPaddingTop() + getPaddingBottom();
        // These limits exclude padding, and the padding is added back when the final size is
        // built.
        double maxWidth = widthSize - horizontalFrame;
        double maxHeight = heightSize - verticalFrame;

        // The ancestor walk needs an id and at least one ratio other than 1; with both ratios at 1
        // it is skipped even if an id is set.
        if (referenceViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1))
        {
            View parentView = (View) getParent();

            while (parentView != null)
            {
                if (parentView.getId() == referenceViewId)
                {
                    ViewGroup.LayoutParams refLp = parentView.getLayoutParams();

                    if (refLp != null)
                    {
                        // A positive layout width is a fixed pixel size, while MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the measured width is used instead. For
                        // example, a measured width of 400 with widthRatio 0.5 and 20 px of
                        // padding gives 180.
                        double width = (refLp.width > 0 ? refLp.width : parentView.getMeasuredWidth()) * widthRatio - horizontalFrame;

                        double height = (refLp.height > 0 ? refLp.height : parentView.getMeasuredHeight()) * heightRatio - verticalFrame;

                        // The reference can only lower a limit, never raise it, and a result of
                        // zero or less is ignored.
                        if (width > 0 && maxWidth > width)
                            maxWidth = width;

                        if (height > 0 && maxHeight > height)
                            maxHeight = height;
                    }
                    // The walk stops at the first matching ancestor, or ends when a parent is not
                    // a View.
                    break;
                }
                else
                    parentView = parentView.getParent() instanceof View ? (View) parentView.getParent() : null;
            }
        }

        Drawable d = getDrawable();

        if (d != null)
        {
            if (widthBased && heightBased)
            {
                // force aspect ratio while not exceeding available viewing area
                double desiredWidth = d.getIntrinsicWidth();
                double desiredHeight = d.getIntrinsicHeight();

                // getIntrinsicWidth/Height return -1 for drawables without a natural size, and
                // those keep the incoming specs.
                if (desiredWidth > 0 && desiredHeight > 0)
                {
                    // the smaller of the two stretch ratios keeps the image within the available area
                    double resizeFactor = Math.min(Math.abs(maxWidth/desiredWidth), Math.abs(maxHeight/desiredHeight));

                    // Adding 0.5 before the int cast rounds a non-negative size to the nearest
                    // pixel.
                    int width = horizontalFrame + (int)(desiredWidth*resizeFactor + 0.5);
                    int measuredWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);

                    int height = verticalFrame + (int)(desiredHeight*resizeFactor + 0.5);
                    int measuredHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

                    super.onMeasure(measuredWidth, measuredHeight);
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (widthBased)
            {
                // only scale on width
                double desiredWidth = d.getIntrinsicWidth();
                double desiredHeight = d.getIntrinsicHeight();

                if (desiredWidth > 0)
                {
                    // With maxWidth 300 and a 200x100 drawable, the height is 300*100/200 = 150,
                    // plus the vertical padding.
                    double ratio = maxWidth * desiredHeight / desiredWidth;

                    int height = verticalFrame + (int)(ratio + 0.5);
                    int measuredHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

                    // The width spec stays as the parent gave it, and only the height is forced
                    // exact.
                    super.onMeasure(widthMeasureSpec, measuredHeight);
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (heightBased)
            {
                // only scale on height
                double desiredWidth = d.getIntrinsicWidth();
                double desiredHeight = d.getIntrinsicHeight();

                if (desiredHeight > 0)
                {
                    // This mirrors the width case: maxHeight scaled by width over height gives the
                    // width, and the height spec passes through unchanged.
                    double ratio = maxHeight * desiredWidth / desiredHeight;

                    int width = horizontalFrame + (int)(ratio + 0.5);
                    int measuredWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);

                    super.onMeasure(measuredWidth, heightMeasureSpec);
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
