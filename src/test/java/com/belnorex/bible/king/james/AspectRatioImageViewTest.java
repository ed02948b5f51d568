/*
 * Checks that AspectRatioImageView derives one side from the other using the drawable's intrinsic
 * ratio. With fit "width", the height follows the exact width. With both flags, the view takes the
 * largest size that fits inside both limits.
 */
package com.belnorex.bible.king.james;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private static AspectRatioImageView inflate(String fit) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Builds the attributes in code rather than inflating a layout; fit takes its flag names
        // as text.
        return new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.fit, fit)
            .addAttribute(android.R.attr.src, "@drawable/header")
            .build());
    }

    @Test
    public void sizesItselfByItsDrawablesRatio() {
        AspectRatioImageView view = inflate("width");
        int w = view.getDrawable().getIntrinsicWidth(), h = view.getDrawable().getIntrinsicHeight();
        // The width is exactly 3w and the height is loose up to 1000, so the expected height of 3h
        // assumes that 3h stays below 1000.
        view.measure(View.MeasureSpec.makeMeasureSpec(w * 3, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(w * 3, view.getMeasuredWidth());
        assertEquals(h * 3, view.getMeasuredHeight());

        AspectRatioImageView both = inflate("width|height");
        // The limits are 4w by 2h, and the height is the tighter one, so the scale is 2 and the
        // width comes out as 2w instead of 4w.
        both.measure(View.MeasureSpec.makeMeasureSpec(w * 4, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(h * 2, View.MeasureSpec.AT_MOST));
        assertEquals(w * 2, both.getMeasuredWidth());
        assertEquals(h * 2, both.getMeasuredHeight());
    }
}
