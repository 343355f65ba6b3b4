package app.ui;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.feed.FullCardHolder;

/**
 * Only FullCardHolder rows take part: their extra view is handed to e_2.i() and other holders get
 * 0 from E.
 */
public class ItemTouchCallback extends androidx.recyclerview.widget.f_2.h_2 {

    public interface SwipeListener {
        void onSwiped(int position);
    }

    private SwipeListener listener;

    public ItemTouchCallback(int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);
    }

    @Override
    public void B(RecyclerView.F_2 viewHolder, int actionState) {
        if (viewHolder != null && viewHolder instanceof FullCardHolder) {
            final View foregroundView = ((FullCardHolder) viewHolder).extra;
            androidx.recyclerview.widget.f_2.e_2.i().b(foregroundView);
        }
        super.B(viewHolder, actionState);
    }

    @Override
    public void c(RecyclerView recyclerView, RecyclerView.F_2 viewHolder) {
        if (viewHolder instanceof FullCardHolder) {
            final View foregroundView = ((FullCardHolder) viewHolder).extra;
            androidx.recyclerview.widget.f_2.e_2.i().a(foregroundView);
        }
        super.c(recyclerView, viewHolder);
    }

    /**
     * z always returns false, so no move between rows is accepted.
     */
    @Override
    public boolean z(RecyclerView recyclerView, RecyclerView.F_2 source, RecyclerView.F_2 target) {
        return false;
    }

    /**
     * Passes the holder's k() value to the listener; does nothing when no listener is set.
     */
    @Override
    public void C(RecyclerView.F_2 viewHolder, int direction) {
        if (listener != null)
            listener.onSwiped(viewHolder.k());
    }

    /**
     * Any holder that is not a FullCardHolder gets 0 here.
     */
    @Override
    public int E(RecyclerView recyclerView, RecyclerView.F_2 viewHolder) {
        if (viewHolder instanceof FullCardHolder)
            return super.E(recyclerView, viewHolder);
        else
            return 0;
    }

    /**
     * For FullCardHolder only the extra view is drawn through e_2.i(), not the whole row; other
     * holders use the default drawing.
     */
    @Override
    public void w(Canvas c, RecyclerView recyclerView, RecyclerView.F_2 viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (viewHolder instanceof FullCardHolder) {
            final View foregroundView = ((FullCardHolder) viewHolder).extra;
            androidx.recyclerview.widget.f_2.e_2.i().c(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
        } else {
            super.w(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    /**
     * Same split as w, using e_2.i().d for FullCardHolder.
     */
    @Override
    public void v(Canvas c, RecyclerView recyclerView, RecyclerView.F_2 viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (viewHolder instanceof FullCardHolder) {
            final View foregroundView = ((FullCardHolder) viewHolder).extra;
            androidx.recyclerview.widget.f_2.e_2.i().d(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
        } else {
            super.v(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

    }

    /**
     * Passing null clears the listener, after which swipes go unreported.
     */
    public void setSwipeListener(SwipeListener listener) {
        this.listener = listener;
    }
}
