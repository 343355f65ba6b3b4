/*
 * Shows a video item as a fixed-size poster with a title and a badge for paid items. Clicks are
 * forwarded to a VideoClickListener along with the image view. The constructor sizes the poster
 * from the screen width and stretches the clickable overlay to the measured height of the
 * container.
 */
package app.feed;

import app.discussion.VideoItem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.VideoClickListener;

import app.fetch.ImageLoader;
import app.fetch.AppUtils;
import cz.dornetix.auto.R;

public class ImageCardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final View container;
    private final TextView titleView;
    private final ImageView imageView;
    private final View badge;
    private VideoItem item;
    private VideoClickListener listener;

    private ImageCardViewHolder(View view) {
        super(view);

        Context ctx = view.getContext();
        // The poster is 40% of the screen width minus the horizontal padding, with a 300:180
        // aspect. For example, a width of 1080 and padding of 32 give 432 - 32 = 400, and a height
        // of 400 * 180 / 300 = 240.
        int width = (int) (AppUtils.getScreenWidth(ctx) * 0.4F) - (int) ctx.getResources().getDimension(R.dimen.horozontal_padding);
        int height = width * 180 / 300;

        View poster = view.findViewById(R.id.poster);
        poster.getLayoutParams().width = width;
        poster.getLayoutParams().height = height;

        container = view.findViewById(R.id.container);
        imageView = view.findViewById(R.id.image);
        titleView = view.findViewById(R.id.title);
        badge = view.findViewById(R.id.badge);

        // Measures with both dimensions unspecified, so the container reports its natural height.
        // The overlay is then set to that height so it covers the whole item.
        view.measure(0, 0);
        View clickable = view.findViewById(R.id.article_container);
        clickable.getLayoutParams().height = container.getMeasuredHeight();
        clickable.setOnClickListener(this);
    }

    public static ImageCardViewHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new ImageCardViewHolder(inflater.inflate(R.layout.item_list_item4, parent, false));
    }

    public ImageCardViewHolder setListener(VideoClickListener listener) {
        this.listener = listener;
        return this;
    }

    public void bind(VideoItem item) {
        this.item = item;
        titleView.setText(item.getTitle());
        // The badge is shown only for paid items and is hidden otherwise, so reused holders are
        // reset.
        badge.setVisibility(item.isPaid() ? View.VISIBLE : View.GONE);
        // The image is requested on every bind, replacing the previous item's image.
        ImageLoader.load(item.getImg()).into(imageView);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // Passes the image view along with the item that was bound last.
            listener.onVideoClick(item, imageView);
        }
    }
}
