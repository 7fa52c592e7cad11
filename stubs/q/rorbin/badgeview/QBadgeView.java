/*
 * Stand-in for the badge widget q.rorbin.badgeview.QBadgeView, which no registry serves. A view
 * laid over the whole content area that draws a badge on the corner of its target without moving
 * the target: setBadgeNumber's number (nothing at 0) or setBadgeText's text. Only the members the
 * app calls.
 */
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class QBadgeView extends View {
    private View target;
    private String text;
    private float textSize, padding, offsetX, offsetY;
    private int gravity = Gravity.END | Gravity.TOP;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] own = new int[2], at = new int[2];

    public QBadgeView(Context context) {
        super(context);
        textSize = dp(11);
        padding = dp(4);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    public QBadgeView bindTarget(View target) {
        this.target = target;
        ViewGroup content = target.getRootView().findViewById(android.R.id.content);
        content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                invalidate();
            }
        });
        return this;
    }

    /**
     * Any nonzero number, negative or above 99 included, is shown as its digits in this stub; the
     * library draws a plain dot for a negative number and, unless exact mode is on, shows 99+
     * above 99.
     */
    public QBadgeView setBadgeNumber(int number) {
        return setBadgeText(number == 0 ? null : String.valueOf(number));
    }

    public QBadgeView setBadgeText(String badgeText) {
        text = badgeText;
        invalidate();
        return this;
    }

    /** The text the badge shows, or null when it shows nothing. */
    public String getBadgeText() {
        return text;
    }

    public QBadgeView setBadgeTextSize(float size, boolean isDpValue) {
        textSize = isDpValue ? dp(size) : size;
        invalidate();
        return this;
    }

    public QBadgeView setBadgePadding(float badgePadding, boolean isDpValue) {
        padding = isDpValue ? dp(badgePadding) : badgePadding;
        invalidate();
        return this;
    }

    public QBadgeView setBadgeGravity(int badgeGravity) {
        gravity = badgeGravity;
        invalidate();
        return this;
    }

    public QBadgeView setGravityOffset(float x, float y, boolean isDpValue) {
        offsetX = isDpValue ? dp(x) : x;
        offsetY = isDpValue ? dp(y) : y;
        invalidate();
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (target == null || text == null || text.isEmpty() || !target.isShown()) {
            return;
        }
        getLocationInWindow(own);
        target.getLocationInWindow(at);
        float left = at[0] - own[0], top = at[1] - own[1];
        paint.setTextSize(textSize);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float h = fm.descent - fm.ascent + 2 * padding;
        float w = Math.max(h, paint.measureText(text) + 2 * padding);
        int horizontal = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        float x = horizontal == Gravity.RIGHT ? left + target.getWidth() - offsetX - w
                : horizontal == Gravity.LEFT ? left + offsetX : left + (target.getWidth() - w) / 2;
        int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        float y = vertical == Gravity.TOP ? top + offsetY
                : vertical == Gravity.BOTTOM ? top + target.getHeight() - offsetY - h : top + (target.getHeight() - h) / 2;
        paint.setColor(Color.RED);
        canvas.drawRoundRect(new RectF(x, y, x + w, y + h), h / 2, h / 2, paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, x + w / 2, y + padding - fm.ascent, paint);
    }
}
