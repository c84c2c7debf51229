// Stand-in (stubs/): small working replacement of the page indicator; draws one dot per page of its ViewPager, the current one highlighted.
package net.alexandroid.utils.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class IndicatorsView extends View implements ViewPager.OnPageChangeListener {
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius, gap;
    private ViewPager pager;
    private float position;
    private boolean smooth;
    private boolean clickChangesPage = true;

    public IndicatorsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float d = context.getResources().getDisplayMetrics().density;
        // Dot radius 4 dp, gap 8 dp and the light and dark gray colours are fixed here; the
        // library's view takes its sizes and colours from layout attributes, which are not read.
        radius = 4 * d;
        gap = 8 * d;
    }

    public void setViewPager(ViewPager viewPager) {
        if (pager != null) pager.removeOnPageChangeListener(this);
        pager = viewPager;
        pager.addOnPageChangeListener(this);
        position = pager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    public void setSmoothTransition(boolean smoothTransition) {
        smooth = smoothTransition;
    }

    public void setIndicatorsClickChangePage(boolean changePage) {
        clickChangesPage = changePage;
    }

    private int count() {
        return pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int n = count();
        int w = (int) Math.ceil(n * 2 * radius + Math.max(n - 1, 0) * gap) + getPaddingLeft() + getPaddingRight();
        int h = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    private float dotX(float i) {
        int n = count();
        float total = n * 2 * radius + Math.max(n - 1, 0) * gap;
        return (getWidth() - total) / 2f + radius + i * (2 * radius + gap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        dot.setColor(Color.LTGRAY);
        for (int i = 0; i < count(); i++) canvas.drawCircle(dotX(i), y, radius, dot);
        if (count() > 0) {
            dot.setColor(Color.DKGRAY);
            canvas.drawCircle(dotX(position), y, radius, dot);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!clickChangesPage || pager == null || count() == 0) return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int page = Math.round((event.getX() - dotX(0)) / (2 * radius + gap));
            pager.setCurrentItem(Math.max(0, Math.min(count() - 1, page)));
        }
        return true;
    }

    @Override
    public void onPageScrolled(int page, float offset, int offsetPixels) {
        if (smooth) {
            position = page + offset;
            invalidate();
        }
    }

    @Override
    public void onPageSelected(int page) {
        if (!smooth) {
            position = page;
            invalidate();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE && pager != null) {
            position = pager.getCurrentItem();
            invalidate();
        }
    }
}
