/*
 * Keeps the pane's position as a single slide offset, and both measuring and layout read it.
 * Touches reach it only through the drag view's touch listener, and each drag step calls
 * requestLayout. The panel needs at least two children, read by index.
 */
package com.cylerel.videomaker.FolderGallery.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Holds two children: the screen's content (first) and a pane (second) that slides up over it.
 * Collapsed, the pane shows at the bottom as tall as it wraps; expanded, it covers the whole
 * panel. Dragging the drag view moves the pane; releasing settles it at the nearer end, and a tap
 * toggles it. Slide offsets run from 0 (expanded) to 1 (collapsed).
 */
public class VerticalSlidingPanel extends ViewGroup {

    /**
     * This class calls only onPanelSlide, onPanelCollapsed and onPanelExpanded.
     */
    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);

        void onPanelAnchored(View panel);

        void onPanelShown(View panel);
    }

    private PanelSlideListener slideListener;
    /**
     * False by default, so the drag view ignores touches until this is enabled.
     */
    private boolean dragViewTouchEvents;
    /**
     * Starts collapsed, so the first measure records the collapsed height.
     */
    private float slideOffset = 1f;
    private int collapsedHeight;
    private int touchSlop;
    private float downY;
    private float downOffset;
    private boolean dragging;

    public VerticalSlidingPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setPanelSlideListener(PanelSlideListener slideListener) {
        this.slideListener = slideListener;
    }

    /**
     * Whether touches on the drag view move the pane.
     */
    public void setEnableDragViewTouchEvents(boolean enabled) {
        dragViewTouchEvents = enabled;
    }

    public void setDragView(View dragView) {
        // Replaces any touch listener the drag view had; returning false while disabled leaves the
        // touch to the view's own handling.
        dragView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return dragViewTouchEvents && onDrag(event);
            }
        });
    }

    private boolean onDrag(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getRawY();
                downOffset = slideOffset;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw coordinates: the drag view itself moves with the pane.
                float dy = event.getRawY() - downY;
                // Movement within the system touch slop still counts as a tap, which toggles the
                // pane on release.
                if (Math.abs(dy) > touchSlop) {
                    dragging = true;
                }
                if (dragging && getHeight() > collapsedHeight) {
                    // The offset changes by the finger's travel over the pane's range, clamped to
                    // 0 to 1. Example: height 1000, collapsedHeight 200, start collapsed (1),
                    // finger up 400 px gives 1 - 400/800 = 0.5.
                    setSlideOffset(Math.max(0f, Math.min(1f, downOffset + dy / (getHeight() - collapsedHeight))));
                }
                break;
            case MotionEvent.ACTION_UP:
                // After a drag the pane settles at the nearer end (below 0.5 expands). After a tap
                // it expands when not fully expanded and collapses otherwise.
                if (dragging ? slideOffset < 0.5f : !isExpanded()) {
                    expandPane();
                } else {
                    collapsePane();
                }
                break;
        }
        return true;
    }

    private void setSlideOffset(float slideOffset) {
        this.slideOffset = slideOffset;
        // Layout places the pane from slideOffset, so every change needs a new layout pass.
        requestLayout();
        if (slideListener != null) {
            slideListener.onPanelSlide(this, slideOffset);
        }
    }

    private void expandPane() {
        setSlideOffset(0f);
        if (slideListener != null) {
            slideListener.onPanelExpanded(this);
        }
    }

    public void collapsePane() {
        setSlideOffset(1f);
        if (slideListener != null) {
            slideListener.onPanelCollapsed(this);
        }
    }

    public boolean isExpanded() {
        // An exact comparison, true only after expandPane or a drag clamped to 0.
        return slideOffset == 0f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        View pane = getChildAt(1);
        // The collapsed height is measured only while fully collapsed; during a slide and when
        // expanded, the last measured value is kept.
        if (slideOffset == 1f) {
            // The collapsed height follows what the pane wraps (its drag view and the strip).
            pane.measure(exactWidth, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            collapsedHeight = pane.getMeasuredHeight();
        }
        // The content always leaves room for the collapsed pane at the bottom.
        getChildAt(0).measure(exactWidth, MeasureSpec.makeMeasureSpec(height - collapsedHeight, MeasureSpec.EXACTLY));
        // The pane is always measured to the panel's full height; sliding only moves it.
        pane.measure(exactWidth, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        // Offset 1 puts the pane's top at height - collapsedHeight, leaving only its collapsed
        // part visible; offset 0 puts it at 0, covering the panel.
        int top = (int) (slideOffset * (height - collapsedHeight));
        getChildAt(0).layout(0, 0, r - l, height - collapsedHeight);
        getChildAt(1).layout(0, top, r - l, top + height);
    }
}
