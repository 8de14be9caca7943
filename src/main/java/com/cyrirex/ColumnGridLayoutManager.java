package com.cyrirex;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that automatically calculates an appropriate number of grid spans for the device,
 * which compensates for varying {@link RecyclerView} widths, such as in split-screen mode on tablets.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * A listener to determine the correct number of spans after the {@link RecyclerView}'s layout has been finalized.
     * This applies only to a newly-attached {@link RecyclerView}.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        /**
         * Strongly held only until the first global layout, when the listener removes itself.
         */
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(final RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            // Remove the listener before calculating the span count (to prevent this method
            // from firing more than once).
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Recomputed from the stored count, now that the RecyclerView has a real width.
            final int spanCount = computeSpanCount(ColumnGridLayoutManager.this.spanCount);
            ((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(spanCount);
        }
    }

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;

    /**
     * @param context The current context, used to access resources.
     * @param spanCount The number of columns in the grid.
     */
    public ColumnGridLayoutManager(final Context context,
                                   final int spanCount)
    {
        super(context, spanCount);
    }

    /**
     * @param defaultSpanCount The default span count.
     * @return The calculated optimal span count, based on the {@link RecyclerView}'s
     * width and whether the device is a tablet.
     */
    protected final int computeSpanCount(final int defaultSpanCount)
    {
        int optimalSpanCount = defaultSpanCount;
        final RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null)
        {
            // Not attached: the count passed in is returned unchanged.
            return optimalSpanCount;
        }
        else if (recyclerView.getWidth() == 0)
        {
            // If the RecyclerView's layout has not yet been completed, calculating a span
            // count will only yield an incorrect result, so wait until the layout is
            // complete.
            final ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            // Width 0 means layout is still pending. The listener repeats this computation once,
            // after layout.
            observer.addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));

            return optimalSpanCount;
        }

        final Context context = recyclerView.getContext();
        // Non-tablets always keep the count passed in.
        final boolean isTablet = ScreenUtils.isTablet(context);
        if (isTablet)
        {
            // Pick the span count whose column width is closest to the column width that the
            // default span count gives on the full screen, so that the RecyclerView is filled
            // alike in both split-screen and full-screen modes on tablets.
            final int minimumImageWidthPixels = ScreenUtils.getScreenWidthPixels(context) / defaultSpanCount;

            // Starts at MAX_VALUE so the first candidate always becomes the best.
            int minimumWidthDeltaPixels = Integer.MAX_VALUE;
            int previousWidthDeltaPixels = Integer.MAX_VALUE;
            int widthPixels = recyclerView.getWidth();

            // Only the default through default + 8 are tried, so the result is never below
            // defaultSpanCount.
            final int MAX_SPANS = 9;
            for (int i = 0; i < MAX_SPANS; ++i)
            {
                final int spanCount = defaultSpanCount + i;

                final int imageWidthPixels = widthPixels / spanCount;
                final int widthDeltaPixels = Math.abs(imageWidthPixels - minimumImageWidthPixels);

                // The comparison is strict, so a tie keeps the smaller span count.
                if (widthDeltaPixels < minimumWidthDeltaPixels)
                {
                    optimalSpanCount = spanCount;
                    minimumWidthDeltaPixels = widthDeltaPixels;
                }
                else if (widthDeltaPixels > previousWidthDeltaPixels)
                {
                    // As the span count increases, widthDeltaPixels will decrease and then
                    // eventually increase, after which further spanCount increases will cause
                    // it to increase further.  Therefore, there is no point in testing more
                    // spanCounts as soon as this point in the function is reached.
                    break;
                }

                previousWidthDeltaPixels = widthDeltaPixels;
            }
        }

        return optimalSpanCount;
    }

    /**
     * Associates a {@link RecyclerView} with this {@link RecyclerView.LayoutManager} when the former is attached
     * to the window/screen.
     * @param recyclerView The {@link RecyclerView} that is being attached.
     */
    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);

        // A weak reference, so this manager does not keep a detached view alive.
        this.recyclerViewRef = new WeakReference<>(recyclerView);

        // setSpanCount() stores the result, so the next attach starts from this count rather than
        // the constructor's.
        final int spanCount = this.computeSpanCount(this.spanCount);
        this.setSpanCount(spanCount);
    }

    /**
     * Removes the associated {@link RecyclerView} when it is detached from the window/screen.
     * @param recyclerView The {@link RecyclerView} that is being detached.
     * @param recycler A {@link RecyclerView.Recycler} for the {@link RecyclerView}.
     */
    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView,
                                     final RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerView, recycler);

        // While detached, computeSpanCount() returns its argument unchanged.
        this.recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Sets the number of span columns used in grid layout.  This stores the span count so that it
     * can be re-calculated in {@link #onAttachedToWindow(RecyclerView)}, which is necessary when the
     * {@link RecyclerView} is attached before its width is defined, and the width cannot be calculated.
     * @param spanCount The number of span columns.
     */
    @Override
    public void setSpanCount(final int spanCount)
    {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }
}
