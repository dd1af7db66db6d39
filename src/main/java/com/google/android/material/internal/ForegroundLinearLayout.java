/*
 * Draws one Drawable over the children of a LinearLayoutCompat, placed by a gravity inside either
 * the whole view or its padded area. The constructor reads the gravity, the drawable and the
 * padding flag from styled attributes. onSizeChanged and onLayout raise boundsChanged, and draw
 * recomputes the drawable's bounds only while that flag is set, then clears it. The state, hotspot
 * and jump overrides pass view events on to the drawable, and verifyDrawable lets its
 * invalidations redraw this view.
 */
package com.google.android.material.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.LinearLayoutCompat;

/**
 * LinearLayoutCompat that supports defining a {@link Drawable} to be drawn as an overlay on top of
 * its children.
 *
 * <p>The drawable can be set via XML using the android:foreground attribute or at runtime with
 * {@link #setForeground(Drawable)}.
 */
public class ForegroundLinearLayout extends LinearLayoutCompat {
  /**
   * Null when no foreground is set; every method that uses it checks for null or compares by
   * identity first.
   */
  private Drawable foreground;
  /**
   * Scratch rectangles reused on each bounds recompute, so draw allocates nothing per frame.
   */
  private final Rect selfBounds = new Rect();
  private final Rect overlayBounds = new Rect();
  /**
   * FILL stretches the drawable over the whole target box whatever its intrinsic size, even when
   * that size is -1.
   */
  private int foregroundGravity = Gravity.FILL;
  /**
   * Read only when draw recomputes bounds, so a change shows after the next size or layout change
   * raises boundsChanged.
   */
  protected boolean foregroundInsidePadding = true;

  /**
   * While false, draw reuses the drawable's last bounds instead of running Gravity.apply again.
   */
  boolean boundsChanged = false;

  public ForegroundLinearLayout(
      Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ForegroundLinearLayout(
      Context context,
      AttributeSet attrs,
      int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    TypedArray array =
        ThemeEnforcement.obtainStyledAttributes(
            context,
            attrs,
            com.google.android.material.R.styleable.ForegroundLinearLayout,
            defStyleAttr,
            0);
    // Assigned directly, so unlike setForegroundGravity no START or TOP default is added to the
    // attribute value.
    foregroundGravity =
        array.getInt(
            com.google.android.material.R.styleable.ForegroundLinearLayout_android_foregroundGravity,
            foregroundGravity);
    Drawable drawable =
        array.getDrawable(
            com.google.android.material.R.styleable.ForegroundLinearLayout_android_foreground);
    if (drawable != null) {
      setForeground(drawable);
    }
    foregroundInsidePadding =
        array.getBoolean(
            com.google.android.material.R.styleable.ForegroundLinearLayout_foregroundInsidePadding,
            true);
    array.recycle();
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);

    final Drawable foreground = this.foreground;
    if (foreground != null) {
      final Drawable foregroundDrawable = foreground;

      if (boundsChanged) {
        boundsChanged = false;
        final Rect selfBounds = this.selfBounds;
        final Rect overlayBounds = this.overlayBounds;

        // Width and height in the view's own coordinates, which is why both boxes start at zero.
        final int w = getRight() - getLeft();
        final int h = getBottom() - getTop();

        // True takes the full 0,0,w,h box; false insets it, so a 100x50 view with padding 10 on
        // each side gives 10,10,90,40.
        if (foregroundInsidePadding) {
          selfBounds.set(0, 0, w, h);
        } else {
          selfBounds.set(
              getPaddingLeft(),
              getPaddingTop(),
              w - getPaddingRight(),
              h - getPaddingBottom());
        }

        // Example: CENTER in a 0,0,100,50 box with a 20x10 drawable yields 40,20,60,30.
        Gravity.apply(
            foregroundGravity,
            foregroundDrawable.getIntrinsicWidth(),
            foregroundDrawable.getIntrinsicHeight(),
            selfBounds,
            overlayBounds);
        foregroundDrawable.setBounds(overlayBounds);
      }

      // Runs after super.draw, so the drawable is painted over the children every frame.
      foregroundDrawable.draw(canvas);
    }
  }

  @Override
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public void drawableHotspotChanged(float x, float y) {
    super.drawableHotspotChanged(x, y);
    if (foreground != null) {
      foreground.setHotspot(x, y);
    }
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    // Only stateful drawables receive the view's state array; others ignore pressed or focused
    // changes.
    if (foreground != null && foreground.isStateful()) {
      foreground.setState(getDrawableState());
    }
  }

  @Override
  public Drawable getForeground() {
    return foreground;
  }

  /**
   * Returns the gravity used to position the foreground drawable within this layout.
   *
   * @return {@link Gravity} constant
   */
  @Override
  public int getForegroundGravity() {
    return foregroundGravity;
  }

  @Override
  public void jumpDrawablesToCurrentState() {
    super.jumpDrawablesToCurrentState();
    if (foreground != null) {
      foreground.jumpToCurrentState();
    }
  }

  @Override
  protected void onLayout(
      boolean changed,
      int left,
      int top,
      int right,
      int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // OR keeps a true already set by onSizeChanged when this layout pass reports no change.
    boundsChanged |= changed;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldW, int oldH) {
    super.onSizeChanged(w, h, oldW, oldH);
    boundsChanged = true;
  }

  /**
   * Supply a Drawable that is to be rendered on top of all of the child views in the layout.
   *
   * @param drawable The Drawable to be drawn on top of the children.
   */
  @Override
  public void setForeground(
      Drawable drawable) {
    // Setting the same drawable again does nothing, not even a redraw.
    if (foreground != drawable) {
      if (foreground != null) {
        // Detaching the old drawable stops its invalidations and scheduled callbacks from reaching
        // this view.
        foreground.setCallback(null);
        unscheduleDrawable(foreground);
      }

      foreground = drawable;

      if (drawable != null) {
        // Layouts skip draw by default; clearing this flag makes draw run so the foreground is
        // painted.
        setWillNotDraw(false);
        drawable.setCallback(this);
        if (drawable.isStateful()) {
          drawable.setState(getDrawableState());
        }
        if (foregroundGravity == Gravity.FILL) {
          Rect padding = new Rect();
          drawable.getPadding(padding);
        }
      } else {
        setWillNotDraw(true);
      }
      requestLayout();
      invalidate();
    }
  }

  /**
   * Supply a foregroundGravity that is to be applied on the foreground of view in the layout.
   *
   * @param foregroundGravity The gravity to apply.
   */
  @Override
  public void setForegroundGravity(int foregroundGravity) {
    if (this.foregroundGravity != foregroundGravity) {
      // The no-change check runs before defaults are added; CENTER_VERTICAL alone has no
      // horizontal bits, so it is stored as CENTER_VERTICAL | START.
      if ((foregroundGravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
        foregroundGravity |= Gravity.START;
      }

      if ((foregroundGravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
        foregroundGravity |= Gravity.TOP;
      }

      this.foregroundGravity = foregroundGravity;

      if (this.foregroundGravity == Gravity.FILL && foreground != null) {
        Rect padding = new Rect();
        foreground.getPadding(padding);
      }

      requestLayout();
    }
  }

  @Override
  protected boolean verifyDrawable(Drawable who) {
    // Accepting the foreground lets its invalidate and schedule calls through the view's drawable
    // callback.
    return super.verifyDrawable(who) || (who == foreground);
  }
}
