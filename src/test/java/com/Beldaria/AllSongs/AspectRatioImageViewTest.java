/*
 * Checks that an AspectRatioImageView allowed to adjust both sides takes the 2:1 shape of its
 * 100×50 drawable under two kinds of measure spec.
 */
package com.Beldaria.AllSongs;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    @Test
    public void measuresToTheDrawablesAspectRatio() {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
            Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        // The width may be up to 300 and the height up to 400. The width takes all 300, and the
        // height follows as 300×50/100 = 150, which fits.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // in a vertically scrolling parent the height sets no limit
        view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Exactly 200 wide gives 200×50/100 = 100 high.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
