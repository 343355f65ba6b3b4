/*
 * Shows a selectable slot as a label row with a remove button. setup must run first: it stores the
 * default label and the listener, wires both clicks, and starts the slot deselected. Tapping the
 * label only asks the listener via onSelected. setLabel or setSelectedItem then shows the chosen
 * value in the active style. The remove button deselects the slot, restores the default label and
 * reports onDeselected. setEnabled dims the row and stops label clicks.
 */
package cz.dornetix.auto.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import cz.dornetix.auto.R;

public class ItemSelector extends FrameLayout {
    private TextView labelView;
    private ImageButton removeButton;
    private String label;

    private ItemSelectorListener listener;

    public interface ItemSelectorListener {
        void onDeselected(ItemSelector itemSelector);

        void onSelected(ItemSelector itemSelector);
    }

    public ItemSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The click does not change the selection itself; the listener decides what to do with it.
     */
    private void onLabelClick(View v) {
        if (listener != null) {
            listener.onSelected(this);
        }
    }

    /**
     * Acts only when the item is both selected and enabled. The default label is restored before
     * the listener hears about it.
     */
    private void onRemoveClick(View v) {
        if (isSelected() && isEnabled()) {
            setSelected(false);
            if (listener != null) {
                listener.onDeselected(this);
            }
        }
    }

    public void setup(String newLabel, ItemSelectorListener newListener) {
        this.label = newLabel;
        this.listener = newListener;
        labelView = this.findViewById(R.id.label);
        labelView.setOnClickListener(this::onLabelClick);
        removeButton = this.findViewById(R.id.removeButton);
        removeButton.setOnClickListener(this::onRemoveClick);
        labelView.setText(label);
        setSelected(false);
    }

    /**
     * A null label deselects the item and restores the default label. With toggleSelection true,
     * the text changes but the selection state does not. For example, setLabel("X", true) on a
     * deselected item shows "X" in the inactive style.
     */
    public void setLabel(String newLabel, boolean toggleSelection) {
        if (newLabel != null) {
            if (!toggleSelection) {
                setSelected(true);
            }
            labelView.setText(newLabel);
        } else {
            setSelected(false);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // An enabled, selected item keeps its active look and remove button.
        if (!enabled || !isSelected()) {
            int colorInactive = ContextCompat.getColor(getContext(), R.color.textColorPrimary);
            labelView.setTextColor(colorInactive);
            labelView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right, 0);
            removeButton.setVisibility(View.GONE);
        }
        // The dim alpha comes from a dimension resource. setSelected resets alpha to 1, so calling
        // it after disabling removes the dimming.
        setAlpha(enabled ? 1.0F : ResourcesCompat.getFloat(this.getResources(), R.dimen.unfocused_alpha));
        // Only the label's clickability follows the enabled state. The remove button instead
        // checks isEnabled when clicked.
        labelView.setClickable(enabled);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setAlpha(1.0f);
        // The selected state uses the active arrow drawable untinted. The deselected state tints
        // the plain arrow with the inactive color and puts the default label back.
        if (selected) {
            int colorActive = ContextCompat.getColor(getContext(), R.color.textColorActive);
            labelView.setTextColor(colorActive);
            labelView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right_active, 0);
            removeButton.setVisibility(View.VISIBLE);
        } else {
            int colorInactive = ContextCompat.getColor(getContext(), R.color.textColorPrimary);
            labelView.setText(label);
            labelView.setTextColor(colorInactive);
            labelView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right, 0);
            // Index 2 is the right-hand drawable set on the line above.
            labelView.getCompoundDrawables()[2].setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
            removeButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null item deselects the slot. Any other value selects it and shows that value.
     */
    public void setSelectedItem(String item) {
        setLabel(item, false);
    }
}
