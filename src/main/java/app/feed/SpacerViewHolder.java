/*
 * Creates list holders around plain views used as empty space, either without layout params or
 * with a fixed height and full width. Factory methods take a context, a parent, or an existing
 * view.
 */
package app.feed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class SpacerViewHolder extends RecyclerView.ViewHolder {

    /**
     * Holds the same view that the ViewHolder constructor receives, and hides the inherited
     * itemView field.
     */
    private final View itemView;

    private SpacerViewHolder(View view) {
        super(view);
        this.itemView = view;
    }

    public View getItemView() {
        return itemView;
    }

    public static SpacerViewHolder createEmpty(Context context) {
        // The new view has no layout params, so the parent's defaults apply when it is added.
        return new SpacerViewHolder(new View(context));
    }

    public static SpacerViewHolder createWithHeight(Context context, int height) {
        View v = new View(context);
        // Full parent width and a fixed height, given in pixels.
        v.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height
        ));
        return new SpacerViewHolder(v);
    }

    public static SpacerViewHolder createEmptyIn(ViewGroup parent) {
        return SpacerViewHolder.createEmpty(parent.getContext());
    }

    public static SpacerViewHolder createWithHeightIn(ViewGroup parent, int height) {
        return SpacerViewHolder.createWithHeight(parent.getContext(), height);
    }

    /**
     * Wraps a view the caller already built, without changing its layout params.
     */
    public static SpacerViewHolder wrap(View view) {
        return new SpacerViewHolder(view);
    }
}
