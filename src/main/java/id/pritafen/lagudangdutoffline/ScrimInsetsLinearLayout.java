/*
 * A LinearLayout that paints a drawable, read from the insetForeground attribute of the
 * ScrimInsetsFrameLayout styleable, over the edge strips covered by system window insets.
 * fitSystemWindows stores the insets and enables drawing; draw renders the children first and then
 * the four strips over them. The drawable's callback is set on attach and cleared on detach, so
 * its invalidations reach this view only while attached.
 */
package id.pritafen.lagudangdutoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

    public interface OnInsetsCallback {}

    private Drawable scrimDrawable;
    private Rect insets;
    private Rect scrimBounds = new Rect();

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Attributes come from the ScrimInsetsFrameLayout styleable, shared with that class. Drawing
     * stays off until fitSystemWindows sees insets and a drawable.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (typedArray == null) {
            return;
        }

        scrimDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        typedArray.recycle();

        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();

        if (insets == null || scrimDrawable == null) {
            return;
        }

        // Strips are cut so the sides run only between the top and bottom strips. Example:
        // 1080x1920 with top 63, bottom 126, left 0, right 0 yields top (0,0,1080,63), bottom
        // (0,1794,1080,1920) and empty sides.
        int saveCount = canvas.save();
        // Shifting by the scroll offset keeps the strips at the visible edges while content
        // scrolls; restoreToCount undoes the shift.
        canvas.translate(getScrollX(), getScrollY());
        // Top
        scrimBounds.set(0, 0, width, insets.top);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        // Bottom
        scrimBounds.set(0, height - insets.bottom, width, height);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        // Left
        scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        // Right
        scrimBounds.set(width - insets.right, insets.top, width, height
                - insets.bottom);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        canvas.restoreToCount(saveCount);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Returning true consumes the insets, and since super is not called no padding is added
        // for them, so children extend under the system bars and the scrim covers those areas.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (scrimDrawable != null) {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
        insetsCallback = onInsetsCallback;
    }
}
