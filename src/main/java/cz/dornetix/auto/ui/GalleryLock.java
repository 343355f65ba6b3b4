/*
 * Shows a purchase lock over a gallery. setupUnlock wires the purchase button to an
 * UnlockListener. It then replaces the title, body text and button label with values from the
 * "gallery_lock" object in the remote-config JSON.
 */
package cz.dornetix.auto.ui;

import app.article.RemoteConfigHelper;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dornetix.auto.PurchaseActivity;
import cz.dornetix.auto.R;

import org.json.JSONObject;

public class GalleryLock extends RelativeLayout {

    public GalleryLock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface UnlockListener {
        void onUnlock();
    }

    /**
     * The clicked view is not used. A null listener makes the button do nothing.
     */
    private static void notifyUnlock(UnlockListener listener, View v) {
        if (listener != null) {
            listener.onUnlock();
        }
    }

    /**
     * The listener is captured when the button is wired, so calling setupUnlock again replaces it.
     */
    public void setupUnlock(final UnlockListener unlockListener) {
        Button purchaseButton = findViewById(R.id.purchaseButton);
        purchaseButton.setOnClickListener(v -> notifyUnlock(unlockListener, v));

        // The button is wired before the try block. A remote config that is not valid JSON, or
        // that has no "gallery_lock" object, only leaves the layout's texts unchanged; the button
        // still works.
        try {
            JSONObject screenData = new JSONObject(RemoteConfigHelper.getPurchaseScreenId());
            JSONObject paramsObject = screenData.getJSONObject("gallery_lock");

            TextView title = findViewById(R.id.title);
            // The purchase_title string is used only when the "title" key is absent.
            title.setText(paramsObject.optString("title", getContext().getString(R.string.purchase_title)));

            // A missing key gives "". Only a non-empty text is highlighted and made visible.
            String text = paramsObject.optString("text");
            if (!TextUtils.isEmpty(text)) {
                TextView textView = findViewById(R.id.text);
                PurchaseActivity.applyHighlight(text, textView, textView.getCurrentTextColor());
                textView.setVisibility(View.VISIBLE);
            }

            // The button keeps its layout label unless the config provides a non-empty "button"
            // value.
            String button = paramsObject.optString("button");
            if (!TextUtils.isEmpty(button)) {
                purchaseButton.setText(button);
            }
        } catch (Exception ignored) {
        }
    }
}
