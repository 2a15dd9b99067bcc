/*
 * Checks how AspectRatioImageView sizes itself from its drawable's 2:1 shape under each aspectFit
 * value, and how a ratioView ancestor with widthRatio narrows the width it may use. The views are
 * built from Robolectric attribute sets and measured with AT_MOST specs, so only the attributes
 * under test drive the result.
 */
package com.bralavio.indihitsong2018;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

  private final Application app = RuntimeEnvironment.getApplication();

  /** A view with the given attributes over a 200x100 drawable, measured in a 400x400 space. */
  private AspectRatioImageView measured(AttributeSet attrs) {
    AspectRatioImageView view = new AspectRatioImageView(app, attrs);
    GradientDrawable drawable = new GradientDrawable();
    drawable.setSize(200, 100);
    view.setImageDrawable(drawable);
    // AT_MOST 400 each way lets the view pick any size up to a 400x400 box.
    view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST),
        MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
    return view;
  }

  private AspectRatioImageView measured(String fit) {
    return measured(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFit, fit).build());
  }

  @Test
  public void fitsWidthHeightOrBoth() {
    // Fit width: the view is 400 wide, so it is 400 * 100 / 200 = 200 high. Fit height: it is 400
    // high, so it is 800 wide, past the AT_MOST width. Both: it takes the 400x200 that fits the
    // box.
    AspectRatioImageView width = measured("width");
    assertEquals(200, width.getMeasuredHeight());
    AspectRatioImageView height = measured("height");
    assertEquals(800, height.getMeasuredWidth());
    AspectRatioImageView both = measured("width|height");
    assertEquals(400, both.getMeasuredWidth());
    assertEquals(200, both.getMeasuredHeight());
  }

  @Test
  public void ancestorRatioLimitsTheAvailableWidth() {
    FrameLayout ancestor = new FrameLayout(app);
    // The view names this ancestor by id through ratioView; the middle frame shows that the
    // ancestor need not be the direct parent.
    ancestor.setId(R.id.recycler);
    // Nothing here measures or lays out the ancestor, so its 300 width can only come from these
    // layout params.
    ancestor.setLayoutParams(new FrameLayout.LayoutParams(300, 300));
    FrameLayout middle = new FrameLayout(app);
    ancestor.addView(middle);
    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.aspectFit, "width")
        .addAttribute(R.attr.ratioView, "@id/recycler")
        .addAttribute(R.attr.widthRatio, "0.5")
        .build();
    AspectRatioImageView view = new AspectRatioImageView(app, attrs);
    GradientDrawable drawable = new GradientDrawable();
    drawable.setSize(200, 100);
    view.setImageDrawable(drawable);
    middle.addView(view);
    view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST),
        MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
    // Half of the 300 wide ancestor leaves 150 of width, so the 2:1 drawable is 75 high.
    assertEquals(75, view.getMeasuredHeight());
  }
}
