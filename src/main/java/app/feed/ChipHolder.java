/*
 * Shows one album as a tappable chip with its title and item count, and reports the position it
 * was bound at to a ChipListener. The position is captured in bind, so a tap reports the index
 * passed to the last bind rather than looking it up again.
 */
package app.feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.discussion.Album;
import cz.dornetix.auto.R;

// a chip showing an album title; reports its position to the listener when tapped
public class ChipHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final View container;
    private final TextView label;
    private final TextView countView;
    private ChipListener listener;
    /**
     * Index given to the last bind call, reported unchanged on tap.
     */
    private int position;

    private ChipHolder(View view) {
        super(view);

        container = view.findViewById(R.id.label);
        label = view.findViewById(R.id.chip_title);
        countView = view.findViewById(R.id.count);

        view.setOnClickListener(this);
    }

    public static ChipHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new ChipHolder(inflater.inflate(R.layout.feed_chip, parent, false));
    }

    public void bind(Album album, int index) {
        position = index;

        label.setText(album.getTitle());

        // An empty album hides the count with INVISIBLE rather than GONE, so the count still takes
        // its space and chips keep the same size. For example, three items show "3".
        if (!album.getItems().isEmpty()) {
            countView.setText(String.valueOf(album.getItems().size()));
            countView.setVisibility(View.VISIBLE);
        } else {
            countView.setVisibility(View.INVISIBLE);
        }

        // Accessibility label built from a string resource formatted with the album title.
        label.setContentDescription(itemView.getResources().getString(R.string.chip_description, album.getTitle()));
    }

    public ChipHolder setListener(ChipListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onChipClick(position);
        }
    }

    public interface ChipListener {
        void onChipClick(int position);
    }
}
