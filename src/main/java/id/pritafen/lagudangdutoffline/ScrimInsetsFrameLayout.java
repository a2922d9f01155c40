/*
 * A FrameLayout that paints a drawable, taken from the insetForeground attribute, over the edge
 * strips covered by system window insets. fitSystemWindows stores the insets and turns drawing on;
 * draw lets the children render first and then paints the top, bottom, left and right strips on
 * top of them. The drawable's callback follows window attachment, so its invalidations redraw this
 * view only while it is attached.
 */
package id.pritafen.lagudangdutoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    public interface OnInsetsCallback {}

    private Drawable scrimDrawable;
    private Rect insets;
    private Rect scrimBounds = new Rect();

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Marks the view as not drawing itself; fitSystemWindows turns drawing back on once insets
     * exist and a drawable was found.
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

        // Translating by the scroll offset pins the strips to the visible edges while content
        // scrolls; restoreToCount undoes the shift.
        int saveCount = canvas.save();
        canvas.translate(getScrollX(), getScrollY());

        // The side strips span only from insets.top to height - insets.bottom, so each corner is
        // painted once. Example: 1080x1920 with top 63, bottom 126, left and right 0 gives top
        // (0,0,1080,63), bottom (0,1794,1080,1920) and two empty side strips.
        scrimBounds.set(0, 0, width, insets.top);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        scrimBounds.set(0, height - insets.bottom, width, height);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        scrimBounds.set(width - insets.right, insets.top, width, height
                - insets.bottom);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        canvas.restoreToCount(saveCount);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Returning true consumes the insets, and because super is not called no padding is
        // applied for them, so children lay out under the system bars while the scrim covers those
        // strips.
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
