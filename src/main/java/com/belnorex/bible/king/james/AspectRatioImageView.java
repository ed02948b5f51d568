/*
 * Measures an ImageView so that its content box follows the drawable's intrinsic aspect ratio on
 * the axes chosen by the fit attribute. The constructor reads fit, an ancestor id and two ratios
 * once. onMeasure can first shrink the available width and height to a fraction of that ancestor's
 * size. It then derives the matched dimension from the drawable and passes exact specs to
 * ImageView. With no drawable, no usable intrinsic size or no fit bit set, measuring falls back to
 * ImageView's default.
 */
package com.belnorex.bible.king.james;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Sizes itself to the aspect ratio of its drawable, optionally bounded by a
 * designated ancestor.
 */
public class AspectRatioImageView extends ImageView {
  // from attributes:
  private final boolean matchHeight;
  private final boolean matchWidth;
  /**
   * Fractions of the ancestor's width and height. When both stay at 1.0, the ancestor search is
   * skipped entirely.
   */
  private final double heightRatio;
  private final double widthRatio;
  /**
   * A value of -1 means no ancestor is named. Otherwise the id is compared with View.getId() while
   * walking up the parents.
   */
  private final int parentId;


  public AspectRatioImageView(final Context context, final AttributeSet a) {
    this(context, a, 0);
  }

  public AspectRatioImageView(final Context context, final AttributeSet attrs,
                              final int defStyle) {
    super(context, attrs, defStyle);

    // Load attributes
    final TypedArray a =
      context.obtainStyledAttributes(
        attrs, R.styleable.AspectRatioImageView, defStyle, 0);

    // Bit 0x1 of the fit attribute turns on width matching and bit 0x2 turns on height matching,
    // so a value of 3 sets both.
    this.matchWidth =
      (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x1)
        == 0x1;
    this.matchHeight =
      (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x2)
        == 0x2;
    this.parentId =
      a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
    this.widthRatio =
      a.getFloat(R.styleable.AspectRatioImageView_widthRatio,
                 1.0f);
    this.heightRatio =
      a.getFloat(R.styleable.AspectRatioImageView_heightRatio,
                 1.0f);

    // After recycle the TypedArray must not be read, so every value is copied into the final
    // fields before this call.
    a.recycle();
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec,
                           final int heightMeasureSpec) {
    final int horizontalPadding = getPaddingLeft() + getPaddingRight();
    final int verticalPadding = getPaddingTop() + getPaddingBottom();
    // These are content-box sizes: the spec size minus padding. Padding is added back when the
    // final specs are built.
    double actualWidth =
      MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
    double actualHeight =
      MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

    // limit the size to a ratio of the designated ancestor's size
    if ((this.parentId != -1) &&
        ((this.widthRatio != 1) || (this.heightRatio != 1))) {
      ViewParent next = getParent();
      // stop at the top of the hierarchy (null or a root that is no View)
      while (next instanceof View) {
        final View parent = (View)next;
        if (parent.getId() != this.parentId) {
          next = parent.getParent();
          continue;
        }
        // An explicit pixel size in the ancestor's layout params wins. MATCH_PARENT and
        // WRAP_CONTENT are negative, so they fall back to the ancestor's last measured size.
        final ViewGroup.LayoutParams parentLp = parent.getLayoutParams();
        if (parentLp != null) {
          double candidate;
          if (parentLp.width > 0)
            candidate = parentLp.width;
          else
            candidate = parent.getMeasuredWidth();
          candidate = (candidate * this.widthRatio) - horizontalPadding;
          double candidate2 =
            ((parentLp.height > 0)
               ? (parentLp.height * this.heightRatio) - verticalPadding
               : (parent.getMeasuredHeight() * this.heightRatio) -
                 verticalPadding);
          // The ancestor can only lower the available size, and a non-positive candidate is
          // ignored. Example: an ancestor 1000 px wide, widthRatio 0.5 and padding 20 give a
          // candidate of 480, so an available 680 becomes 480.
          if ((candidate > 0) && (actualWidth > candidate))
            actualWidth = candidate;
          if ((candidate2 > 0) && (actualHeight > candidate2))
            actualHeight = candidate2;
        }
        break;
      }
    }
    final Drawable d =
      getDrawable();
    if (d == null) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }

    if (this.matchWidth && this.matchHeight) {
      // maximize pixel size within the ratio constraint
      final double wRatio =
        ((double)d.getIntrinsicWidth());
      final double hRatio =
        d.getIntrinsicHeight();
      // Drawables without an intrinsic size report -1, so they get the default measure.
      if ((wRatio <= 0) || (hRatio <= 0)) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }

      // This is the largest scale that fits both axes. Example: a 400x300 drawable in a 480x600
      // box gives min(1.2, 2.0) = 1.2, which yields 480x360 plus padding. Adding 0.5 before the
      // int cast rounds to the nearest pixel.
      final double scale =
        (Math.min(Math.abs(
                    actualWidth / wRatio),
                  Math.abs(
                    actualHeight / hRatio)));
      super.onMeasure(
        MeasureSpec.makeMeasureSpec(
          (int)((wRatio * scale) + (0.5)) + horizontalPadding,
          MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(
          (int)((hRatio * scale) + (0.5)) + verticalPadding,
          MeasureSpec.EXACTLY));
    } else if (this.matchWidth) {
      // scale, fixing width
      final double wRatio =
        ((double)d.getIntrinsicWidth());
      if (wRatio <= 0) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }

      // The width spec passes through unchanged and only the height is derived. Example: a 400x300
      // drawable at width 480 gets height 300*480/400 = 360, plus vertical padding.
      super.onMeasure(
        widthMeasureSpec,
        MeasureSpec.makeMeasureSpec(
          ((int)(((((double)d.getIntrinsicHeight()) * actualWidth) /
                  wRatio) + (0.5))) +
          verticalPadding,
          MeasureSpec.EXACTLY));
    } else if (this.matchHeight) {
      // scale, fixing height
      final double hRatio =
        d.getIntrinsicHeight();
      if (hRatio <= 0) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }

      super.onMeasure(
        MeasureSpec.makeMeasureSpec(
          ((int)(((((double)d.getIntrinsicWidth()) * actualHeight) /
                  hRatio) + (0.5))) +
          horizontalPadding,
          MeasureSpec.EXACTLY),
        heightMeasureSpec);
    } else {
      // no ratio matching requested
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
