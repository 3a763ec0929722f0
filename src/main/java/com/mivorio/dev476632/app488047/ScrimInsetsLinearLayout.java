/*
 * Linear layout that paints a drawable, after its children, over the strips covered by system
 * window insets. The drawable comes from the insetForeground attribute. Insets arrive through
 * fitSystemWindows, and drawing stays off until then.
 */
package com.mivorio.dev476632.app488047;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrim;
    private Rect insets;
    private Rect scrimBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrim(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrim(context, attrs, defStyle);
    }

    /**
     * Reads the frame layout's styleable, so one insetForeground attribute serves each scrim
     * layout. Drawing is off until insets arrive, and a null TypedArray leaves the scrim null.
     */
    private void initScrim(Context context, AttributeSet attrs, int defStyle) {
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (styledAttributes == null) {
            return;
        }
        scrim = styledAttributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        styledAttributes.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (!(insets == null || scrim == null)) {
            int sc = canvas.save();
            // Shifts by the scroll offset so the strips stay fixed at the view's edges while
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());
            // The full-width top and bottom strips come first, and the side strips cover only the
            // height between them. For width 1080, height 1920 and insets top 63, bottom 126, left
            // 48, right 0, the left strip is (0,63,48,1794) and the right strip is empty.
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Stores a copy of the insets and enables drawing only if there is a scrim. Returning true
        // consumes the insets, so children do not receive them.
        this.insets = new Rect(insets);
        setWillNotDraw(this.scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.scrim != null) {
            // Routes the drawable's invalidate requests to this view; detaching clears it so no
            // reference to the view is kept.
            this.scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.scrim != null) {
            this.scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface OnInsetsCallback {
    }
}
