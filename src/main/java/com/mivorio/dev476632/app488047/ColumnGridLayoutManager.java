/*
 * Picks the column count of a grid so that, on large screens, each column stays close to the width
 * it would have if the constructor's span count filled the whole screen. Attaching stores a weak
 * reference to the RecyclerView and applies calculateSpanCount at once. If the view has no width
 * yet, a one-shot SpanCountUpdater recomputes after the next global layout. Detaching empties the
 * reference, so later calculations return the default, and setSpanCount mirrors every change into
 * the spanCount field.
 */
package com.mivorio.dev476632.app488047;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Kept in step by setSpanCount.
     */
    protected int spanCount;
    /**
     * Weak, so this manager alone does not keep the RecyclerView reachable; it starts empty and is
     * emptied again on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    // The span count given to the constructor, the base of every recalculation.
    private final int defaultSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        defaultSpanCount = spanCount;
    }

    /**
     * Returns defaultSpanCount with no attached view, with a width of 0 (after queuing a
     * SpanCountUpdater) or when ThemeUtils.isLargeScreen is false; otherwise it tries
     * defaultSpanCount up to defaultSpanCount + 8 columns and keeps the count whose column width
     * is nearest desiredWidth.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    protected final int calculateSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return defaultSpanCount;
        }

        if (recyclerView.getWidth() == 0) {
            // Wait until the RecyclerView has initialized, then calculate span count
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));

            // For now, return default span count
            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();

        int spanCount = defaultSpanCount;

        if (ThemeUtils.isLargeScreen(context)) {
            int screenWidth = recyclerView.getWidth();
            int desiredWidth = ThemeUtils.getScreenWidth(context) / defaultSpanCount;
            int minDiff = Integer.MAX_VALUE;
            int chosenSpans = defaultSpanCount;
            int previousAbsDelta = Integer.MAX_VALUE;

            // Example with default 2, screen width 1200 and view width 1800, so desiredWidth is
            // 600: 2 spans gives 900 (delta 300), 3 gives 600 (delta 0), 4 gives 450 (delta 150,
            // larger than the previous 0) and the loop stops with 3 chosen. A strict less-than
            // keeps the smaller count on ties.
            for (int i = 0; i < 9; i++) {
                int spans = defaultSpanCount + i;
                int columnWidth = screenWidth / spans;
                int absDelta = Math.abs(columnWidth - desiredWidth);

                if (absDelta < minDiff) {
                    minDiff = absDelta;
                    chosenSpans = spans;
                } else if (absDelta > previousAbsDelta) {
                    // Now abs delta is larger, so no point continuing
                    break;
                }

                previousAbsDelta = absDelta;
            }

            spanCount = chosenSpans;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<>(view);
        // The base is the span count given to the constructor, so a reattach keeps the count.
        setSpanCount(calculateSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    /**
     * Removes itself on the first global layout, so it runs once, then sets the view's layout
     * manager from calculateSpanCount, which reads the outer recyclerViewRef rather than this
     * field.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeGlobalOnLayoutListener is the name before API 16; removeOnGlobalLayoutListener
            // replaces it from Jelly Bean on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            layoutManager.setSpanCount(calculateSpanCount(defaultSpanCount));
        }
    }
}
