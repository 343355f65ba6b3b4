/*
 * Shows one banner image and tapping it opens the banner's link in a custom tab. On each bind the
 * image height is set to match the banner's own aspect ratio at the available width.
 */
package app.feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.article.UiHelper;
import app.discussion.Banner;
import app.fetch.AppUtils;
import app.fetch.ImageLoader;
import cz.dornetix.auto.R;

// a single featured slide in the feed; its size follows the banner's aspect ratio
public class SlideHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final ImageView image;
    private Banner slide;

    private SlideHolder(View view) {
        super(view);

        image = view.findViewById(R.id.image);

        View clickSpace = view.findViewById(R.id.click);
        clickSpace.setOnClickListener(this);
    }

    public static SlideHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new SlideHolder(inflater.inflate(R.layout.fp_slide_holder, parent, false));
    }

    public void bind(Banner slide) {
        this.slide = slide;

        int width = AppUtils.getAvailableWidth(image.getContext());
        // This is recomputed on every bind because a recycled holder may show a banner of another
        // shape. For example, a width of 1080 and a 1600x900 banner give 1080 * 900 / 1600 = 607
        // px. Multiplying first keeps precision, and integer division drops the fraction.
        int calculatedHeight = width * slide.getHeight() / slide.getWidth();

        image.getLayoutParams().height = calculatedHeight;

        ImageLoader.createRequest(slide.getImageUrl()).into(image);
    }

    @Override
    public void onClick(View v) {
        // The link comes from the slide stored at the last bind and is opened with the image
        // view's context.
        UiHelper.openUrlInCustomTab(slide.getLinkUrl(), image.getContext());
    }
}
