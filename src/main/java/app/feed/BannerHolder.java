/*
 * Displays one featured section as a card with its photo, display name, name and description, and
 * hides the description row when the section has no usable text. It has no click handling, and
 * bind resets every view so a recycled holder shows only the new section.
 */
package app.feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.discussion.Section;
import app.fetch.ImageLoader;
import cz.dornetix.auto.R;

// a highlight of a featured section: image, title, name and a short description
public class BannerHolder extends RecyclerView.ViewHolder {

    private final ImageView image;
    private final TextView titleView;
    private final TextView subtitleView;
    private final TextView description;
    private Section banner;

    private BannerHolder(View view) {
        super(view);

        image = view.findViewById(R.id.image);
        titleView = view.findViewById(R.id.banner_title);
        subtitleView = view.findViewById(R.id.banner_subtitle);
        description = view.findViewById(R.id.description);
    }

    public static BannerHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new BannerHolder(inflater.inflate(R.layout.fp_banner_holder, parent, false));
    }

    public void bind(Section section) {
        banner = section;

        subtitleView.setText(section.getName());
        description.setText(section.getText());
        titleView.setText(section.getDisplayName());

        ImageLoader.createRequest(section.getPhoto()).into(image);

        // Text that is null, empty, or the literal word "null" in any letter case counts as
        // missing and collapses the row. Otherwise the row is made visible again, which matters
        // when a recycled holder hid it before.
        if (section.getText() == null || section.getText().isEmpty() || section.getText().equalsIgnoreCase("null")) {
            description.setVisibility(View.GONE);
        } else {
            description.setVisibility(View.VISIBLE);
        }
    }
}
