/*
 * Shows an update prompt with a title, a text and a button, taken from string resources. A forced
 * variant also exists, whose texts and link can be overridden by ApiClient.getUpdateTexts.
 * newInstance stores the forced flag in the arguments, and onCreateView reads it back to choose
 * the variant. The button calls UiHelper.openPlayStore, unless the forced variant supplies a link,
 * which then opens in a custom tab instead.
 */
package app.home;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.article.AnalyticsTracker;
import app.article.UiHelper;
import app.fetch.ApiClient;
import cz.dornetix.auto.R;

public class UpdateFragment extends Fragment {

    /**
     * Argument key for the forced flag.
     */
    private final static String ARG_UPDATE = "tr0";

    private void onUpdateClick(View view) {
        // Does nothing once the fragment is no longer attached to an activity.
        FragmentActivity activity = getActivity();
        if (activity != null)
            UiHelper.openPlayStore(activity);
    }

    private void onLinkClick(String url, View view) {
        // Does nothing once the fragment is no longer attached to an activity.
        FragmentActivity activity = getActivity();
        if (activity != null)
            UiHelper.openUrlInCustomTab(url, activity);
    }

    /**
     * Create a new instance of UpdateFragment
     */
    public static UpdateFragment newInstance(boolean forced) {
        Bundle args = new Bundle();
        // Read back in onCreateView with a default of false, so a missing bundle shows the non-forced layout
        // texts.
        args.putBoolean(ARG_UPDATE, forced);
        UpdateFragment fragment = new UpdateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Report page view
        if (getActivity() != null)
            AnalyticsTracker.logScreenView("Update", getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update, container, false);

        TextView titleLabel = view.findViewById(R.id.titleLabel);
        TextView textLabel = view.findViewById(R.id.textLabel);

        Button updateButton = view.findViewById(R.id.updateButton);
        // Default handler, replaced below only when a forced update supplies a link.
        updateButton.setOnClickListener(this::onUpdateClick);

        Bundle args = getArguments();
        // With no arguments, or with forced set to false, the layout's own texts stay.
        if (args != null && args.getBoolean(ARG_UPDATE, false)) {
            titleLabel.setText(R.string.update_forced_header);
            textLabel.setText(R.string.update_forced_text);
            updateButton.setText(R.string.update_forced_button);

            // Read in the order header, text, button label, button link, so the array needs at
            // least four entries. Each null or empty entry keeps the forced-update resource text
            // set just above.
            String[] texts = ApiClient.getUpdateTexts(inflater.getContext());
            String header = texts[0];
            String text = texts[1];
            String buttonText = texts[2];
            String buttonLink = texts[3];

            if (!TextUtils.isEmpty(header))
                titleLabel.setText(header);

            if (!TextUtils.isEmpty(text))
                textLabel.setText(text);

            if (!TextUtils.isEmpty(buttonText))
                updateButton.setText(buttonText);

            // The link handler replaces the store handler, since a view keeps only one click
            // listener.
            if (!TextUtils.isEmpty(buttonLink))
                updateButton.setOnClickListener(view1 -> onLinkClick(buttonLink, view1));
        }

        return view;
    }
}
