/*
 * Checks under Robolectric that an AspectRatioImageView sized by width takes its height from its
 * drawable's proportions when its reference view is not among its ancestors.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import android.app.Activity;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The README's image view, whose height follows its width by its drawable's aspect ratio.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    @Test
    public void theHeightFollowsTheWidthEvenWhenNoAncestorIsTheReferenceView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The reference id names no view in this hierarchy, since this view is the activity's only
        // content.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectBasis, "width")
                .addAttribute(R.attr.referenceView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        view.setImageResource(R.drawable.ic_play);
        activity.setContentView(view, new FrameLayout.LayoutParams(300, FrameLayout.LayoutParams.WRAP_CONTENT));
        // The width is fixed at 300 and the height capped at 1000.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        int width = view.getDrawable().getIntrinsicWidth(), height = view.getDrawable().getIntrinsicHeight();
        // The expected height is 300 times the drawable's height over its width, e.g. a drawable
        // 48 wide and 24 high gives 150.
        assertEquals(Math.round(300f * height / width), view.getMeasuredHeight());
    }
}
