/*
 * Holds a two-button row in a list. A click on the first button calls onConfirm and a click on the
 * second calls onCancel on the listener, when one has been set.
 */
package app.feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import cz.dornetix.auto.R;

public class ButtonRowViewHolder extends RecyclerView.ViewHolder {

    /**
     * Null until setListener is called; clicks are ignored while it is null.
     */
    private ButtonRowListener listener;

    private ButtonRowViewHolder(View view) {
        super(view);
        view.findViewById(R.id.btn1).setOnClickListener(this::onFirstClick);
        view.findViewById(R.id.btn2).setOnClickListener(this::onSecondClick);
    }

    public static ButtonRowViewHolder create(LayoutInflater inflater, ViewGroup parent) {
        // Inflates without attaching, because RecyclerView attaches the item view itself.
        return new ButtonRowViewHolder(inflater.inflate(R.layout.item_btn_row, parent, false));
    }

    private void onFirstClick(View v) {
        if (listener != null) {
            listener.onConfirm();
        }
    }

    private void onSecondClick(View v) {
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * Returns the holder so the call can be chained after create.
     */
    public ButtonRowViewHolder setListener(ButtonRowListener listener) {
        this.listener = listener;
        return this;
    }

    public interface ButtonRowListener {
        void onConfirm();

        void onCancel();
    }
}
