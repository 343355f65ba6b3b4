package app.ui;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.feed.FullCardHolder;

/**
 * Only FullCardHolder rows take part: their extra view is handed to getDefaultUIUtil() and other holders get
 * 0 from getSwipeDirs.
 */
public class ItemTouchCallback extends ItemTouchHelper.SimpleCallback {

    public interface SwipeListener {
        void onSwiped(int position);
    }

    private SwipeListener listener;

    public ItemTouchCallback(int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (viewHolder != null && viewHolder instanceof FullCardHolder) {
            final View foregroundView = ((FullCardHolder) viewHolder).extra;
            ItemTouchHelper.Callback.getDefaultUIUtil().onSelected(foregroundView);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof FullCardHolder) {
            final View foregroundView = ((FullCardHolder) viewHolder).extra;
            ItemTouchHelper.Callback.getDefaultUIUtil().clearView(foregroundView);
        }
        super.clearView(recyclerView, viewHolder);
    }

    /**
     * onMove always returns false, so no move between rows is accepted.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        return false;
    }

    /**
     * Passes the holder's adapter position to the listener; does nothing when no listener is set.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        if (listener != null)
            listener.onSwiped(viewHolder.getAdapterPosition());
    }

    /**
     * Any holder that is not a FullCardHolder gets 0 here.
     */
    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof FullCardHolder)
            return super.getSwipeDirs(recyclerView, viewHolder);
        else
            return 0;
    }

    /**
     * For FullCardHolder only the extra view is drawn through getDefaultUIUtil(), not the whole row; other
     * holders use the default drawing.
     */
    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (viewHolder instanceof FullCardHolder) {
            final View foregroundView = ((FullCardHolder) viewHolder).extra;
            ItemTouchHelper.Callback.getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
        } else {
            super.onChildDrawOver(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    /**
     * Same split as onChildDrawOver, using onDraw for FullCardHolder.
     */
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (viewHolder instanceof FullCardHolder) {
            final View foregroundView = ((FullCardHolder) viewHolder).extra;
            ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

    }

    /**
     * Passing null clears the listener, after which swipes go unreported.
     */
    public void setSwipeListener(SwipeListener listener) {
        this.listener = listener;
    }
}
