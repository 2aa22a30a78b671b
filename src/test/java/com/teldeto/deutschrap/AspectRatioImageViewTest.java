/*
 * Each case builds an AspectRatioImageView from a Robolectric attribute set, gives it a 300x100
 * bitmap through measure, and checks the measured size as a "WxH" string, so a failing case shows
 * the sizes it got.
 */
package com.teldeto.deutschrap;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

/** AspectRatioImageView sizes itself from a 300x100 drawable's ratio, within a share of an ancestor's size. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sizeFollowsTheDrawablesRatioWithinTheAncestorsShare() {
        AttributeSet heightToWidth = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.arFitMode, "heightToWidth").build();
        // heightToWidth: the exact width of 600 gives a height of 600 * 100 / 300 = 200.
        assertEquals("600x200", measure(new AspectRatioImageView(context, heightToWidth),
                makeMeasureSpec(600, EXACTLY), makeMeasureSpec(0, UNSPECIFIED)));

        // wrap_content: the width taken is the one the height comes from
        assertEquals("600x200", measure(new AspectRatioImageView(context, heightToWidth),
                makeMeasureSpec(600, AT_MOST), makeMeasureSpec(0, UNSPECIFIED)));

        AttributeSet widthToHeight = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.arFitMode, "widthToHeight").build();
        // widthToHeight: a height of 150 gives a width of 150 * 300 / 100 = 450, whether the
        // height is exact or only a limit.
        assertEquals("450x150", measure(new AspectRatioImageView(context, widthToHeight),
                makeMeasureSpec(0, UNSPECIFIED), makeMeasureSpec(150, EXACTLY)));
        assertEquals("450x150", measure(new AspectRatioImageView(context, widthToHeight),
                makeMeasureSpec(0, UNSPECIFIED), makeMeasureSpec(150, AT_MOST)));

        // both, in a vertical scroller: the unbounded height doesn't shrink the view to nothing
        AttributeSet both = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.arFitMode, "heightToWidth|widthToHeight").build();
        // With both modes and an unspecified height, the height is still derived from the width,
        // giving 200.
        assertEquals("600x200", measure(new AspectRatioImageView(context, both),
                makeMeasureSpec(600, EXACTLY), makeMeasureSpec(0, UNSPECIFIED)));

        // both: fitted into half the 800 wide ancestor, the ratio kept
        AttributeSet capped = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.arFitMode, "heightToWidth|widthToHeight")
                .addAttribute(R.attr.arParentId, "@id/content")
                .addAttribute(R.attr.arWidthRatio, "0.5").build();
        // The ancestor is never measured or laid out in this test; its 800 width is set only by
        // these layout params.
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(800, ViewGroup.LayoutParams.MATCH_PARENT));
        // The inner frame puts a level between the view and the ancestor, so arParentId must be
        // matched above the direct parent.
        FrameLayout inner = new FrameLayout(context);
        ancestor.addView(inner);
        AspectRatioImageView fitted = new AspectRatioImageView(context, capped);
        inner.addView(fitted);
        // Half of 800 gives a width of 400; at 3:1 the height is 400 / 3 = 133.3, which ends as
        // 133, both within the 1000 limits.
        assertEquals("400x133", measure(fitted, makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(1000, AT_MOST)));

        // Without a fit mode, the view must measure exactly as a plain ImageView with the same
        // bitmap and specs.
        AspectRatioImageView plain = new AspectRatioImageView(context, Robolectric.buildAttributeSet().build());
        assertEquals(measure(new ImageView(context), makeMeasureSpec(600, EXACTLY), makeMeasureSpec(0, UNSPECIFIED)),
                measure(plain, makeMeasureSpec(600, EXACTLY), makeMeasureSpec(0, UNSPECIFIED)));
    }

    private static String measure(ImageView view, int widthSpec, int heightSpec) {
        // A new 300x100 bitmap on every call keeps the drawable's ratio at 3:1 in every case.
        view.setImageBitmap(Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888));
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }
}
