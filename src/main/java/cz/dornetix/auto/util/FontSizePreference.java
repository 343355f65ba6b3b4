/*
 * A settings row with a slider that picks one of five text-size steps. It saves the chosen step
 * through AppSettings and resizes a preview line at once. Binding loads the stored step into the
 * slider, which fires the change listener that applies it.
 */
package cz.dornetix.auto.util;

import app.article.AppSettings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.google.android.material.slider.Slider;

import cz.dornetix.auto.R;

public class FontSizePreference extends Preference {
    /**
     * Scale for each slider step. The slider value, cast to int, indexes this array, so it must
     * lie between 0 and 4.
     */
    private static final float[] fontScales = new float[]{0.7f, 0.85f, 1.0f, 1.15f, 1.3f};

    public FontSizePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public FontSizePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FontSizePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontSizePreference(Context context) {
        super(context);
    }

    /**
     * getDimension returns pixels, and dividing by density gives density-independent units, which
     * setTextSize treats as sp. Example: 32 px at density 2 gives 16, and step 1 gives 16 × 0.85 =
     * 13.6 sp.
     */
    private void applyFontSize(TextView textView, Slider slider, float value, boolean fromUser) {
        AppSettings.setFontSize((int) value, this.getContext());
        textView.setTextSize(this.getContext().getResources().getDimension(R.dimen.article_content_font_size) / this.getContext().getResources().getDisplayMetrics().density * FontSizePreference.fontScales[(int) value]);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView textView = holder.itemView.findViewById(R.id.preview);
        Slider slider = holder.itemView.findViewById(R.id.slider);
        // The listener is added before setValue so the stored size can reach the preview. A
        // rebound view drops the listener of its earlier binding first.
        slider.clearOnChangeListeners();
        slider.addOnChangeListener((slider1, value, fromUser) -> applyFontSize(textView, slider1, value, fromUser));
        slider.setValue(AppSettings.getFontSize(this.getContext()));
    }
}
