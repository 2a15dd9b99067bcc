package com.bralavio.indihitsong2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * {@link AspectRatioImageView} is a subclass of {@link ImageView} that sizes itself from the
 * aspect ratio of its {@link android.graphics.drawable.Drawable}.
 *
 * <p><ul>
 * <li>With fit-width set, the height is derived from the available width.</li>
 * <li>With fit-height set, the width is derived from the available height.</li>
 * <li>With both set, the drawable is scaled to fit within both the available width and height.</li>
 * </ul><p>
 *
 * The available width and height may be limited further to fractions of the width and height
 * of an ancestor {@link View} referenced by its id.
 */
public class AspectRatioImageView extends ImageView {
  
  /**
   * Attribute index 0 is a flag set: bit 0x1 turns on fit-width and bit 0x2 turns on fit-height.
   * Both may be set, and if the attribute is absent both stay false.
   */
  private final boolean fitWidth;
  private final boolean fitHeight;
  private final int ratioViewId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    
    fitWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 0x0001) == 0x0001;
    fitHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 0x0002) == 0x0002;
    
    // NO_ID means no ratio view, and the ancestor lookup in onMeasure is skipped.
    ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioView, View.NO_ID);
    // Ratios default to 1.0. widthRatio limits the width and heightRatio the height.
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f); 
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f); 
    
    // Recycled once all values are copied into fields; the TypedArray must not be read after this.
    a.recycle();
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int horizontalPadding = super.getPaddingLeft() + super.getPaddingRight();
    int verticalPadding = super.getPaddingTop() + super.getPaddingBottom();
    
    // Available size excludes padding, which is added back when building EXACTLY specs.
    double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
    double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
    
    // The ancestor limit applies only when an id is set and at least one ratio differs from 1.0.
    if ((ratioViewId != View.NO_ID) && 
        ((widthRatio != 1.0) || 
            (heightRatio != 1.0))) {
      
      ViewParent parent = super.getParent();
      double ratioWidth = -1;
      double ratioHeight = -1;

      // Walks up until the id matches or the parent is no longer a View. Only the nearest match is
      // used.
      while (parent instanceof View) {
        View parentView = (View)parent;
        if (parentView.getId() == ratioViewId) {
          ViewGroup.LayoutParams parentLayout = parentView.getLayoutParams();
          
          if (parentLayout != null) {
            // A positive explicit layout size wins. MATCH_PARENT and WRAP_CONTENT are negative, so
            // they fall back to the measured size, which may be 0 before the ancestor is measured.
            // Example: width 1000, ratio 0.5 and padding 20 give 480.
            ratioWidth = ((parentLayout.width > 0) ? parentLayout.width : parentView.getMeasuredWidth())  * widthRatio;
            ratioWidth = ratioWidth - horizontalPadding;
            ratioHeight = ((parentLayout.height > 0) ? parentLayout.height : parentView.getMeasuredHeight()) * heightRatio;
            ratioHeight = ratioHeight - verticalPadding;
            
            // The ratio limit can only tighten the spec size, never widen it. Non-positive results
            // are ignored.
            if ((ratioWidth > 0) && (maxWidth > ratioWidth)) {
              maxWidth = ratioWidth;
            }
            if ((ratioHeight > 0) && (maxHeight > ratioHeight)) {
              maxHeight = ratioHeight;
            }
          }
          break;
        }
        else {
          parent = parentView.getParent();
        }
      }
    }
    
    Drawable d = super.getDrawable();
    int setWidth = 0;
    int setHeight = 0;
    
    if (d != null) {
      if (fitWidth && fitHeight) {
        double width = d.getIntrinsicWidth(); 
        double height = d.getIntrinsicHeight();
        // Drawables without an intrinsic size report -1, so they get default measurement.
        if ((width > 0) && (height > 0)) {
          double scaleWidth = Math.abs(maxWidth / width); 
          double scaleHeight = Math.abs(maxHeight / height); 
          // The smaller scale makes the drawable fit both limits. Example: a 200x100 drawable with
          // 400x400 available gives scales 2 and 4, so it is measured 400x200.
          double scale = Math.min(scaleWidth, scaleHeight); 
          
          // Adding 0.5 before the int cast rounds half up for non-negative values.
          setWidth = (int)(0.5 + (width * scale));
          setHeight =  (int)(0.5 + (height * scale));
  
          super.onMeasure(
              MeasureSpec.makeMeasureSpec(setWidth + horizontalPadding, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec(setHeight + verticalPadding, MeasureSpec.EXACTLY)); 
        }
        else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (fitWidth) {
        double width = d.getIntrinsicWidth(); 
        if (width > 0) {
          // Height follows the available width. Example: 300 wide with a 200x100 drawable gives
          // 150. The width spec passes through unchanged.
          setHeight = (int)(0.5 + (maxWidth * d.getIntrinsicHeight()) / width);
          super.onMeasure(
              widthMeasureSpec,
              MeasureSpec.makeMeasureSpec(setHeight + verticalPadding, MeasureSpec.EXACTLY)); 
        }
        else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (fitHeight) {
        double height = d.getIntrinsicHeight(); 
        if (height > 0) {
          // Width follows the available height; the height spec passes through unchanged.
          setWidth = (int)(0.5 + (maxHeight * d.getIntrinsicWidth()) / height);
          super.onMeasure(
              MeasureSpec.makeMeasureSpec(setWidth + horizontalPadding, MeasureSpec.EXACTLY), 
              heightMeasureSpec);
        }
        else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    }
    else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

}
