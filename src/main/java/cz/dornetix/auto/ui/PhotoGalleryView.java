/*
 * Shows a row of up to three album thumbnails with lock badges and a photo count, and reports taps
 * as slot indices. initViews must run once the layout content exists and before updateState or
 * setPhotoGallery, because those methods use the view fields it looks up. updateState sets slot
 * visibility from a bare count and clears old bitmaps, while setPhotoGallery binds real thumbnails
 * through bindSlot. Both hide the third slot on screens narrower than 360dp. Lock badges come from
 * one number through setLocks, and a tap on the whole view or on a slot reaches the listener as
 * that view's tag.
 */
package cz.dornetix.auto.ui;

import app.discussion.GalleryImage;
import app.discussion.PhotoAlbum;

import app.fetch.AppUtils;
import app.fetch.ImageLoader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dornetix.auto.R;

public class PhotoGalleryView extends LinearLayout implements View.OnClickListener {
    private View firstSlot;
    private View secondSlot;
    private View thirdSlot;
    private ImageView firstPhoto;
    private ImageView secondPhoto;
    private ImageView thirdPhoto;
    private ImageView firstLock;
    private ImageView secondLock;
    private ImageView thirdLock;
    private TextView countLabel;
    private TextView countText;

    /**
     * Receives slot indices from onClick. It may stay null, and then taps are ignored.
     */
    private OnItemClickListener clickListener;

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    public PhotoGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the slot and starts a thumbnail load when the album has an item at index i. A missing
     * item leaves the slot INVISIBLE, so it still takes its place in the row.
     */
    private void bindSlot(int i, View view, ImageView imageView, PhotoAlbum photoAlbum) {
        GalleryImage galleryImage = photoAlbum.getItem(i);
        if (galleryImage != null) {
            view.setVisibility(VISIBLE);
            ImageLoader.createRequest(galleryImage.getThumbnailUrl()).into(imageView);
        } else {
            view.setVisibility(INVISIBLE);
        }
    }

    /**
     * Shows the lock badge on slot n (1-based) and on every later slot. n=1 locks all three, n=2
     * locks the second and third, and n=3 locks only the third. Any n of 4 or more, and any n of
     * zero or below, locks none.
     */
    private void setLocks(int n) {
        if (n > 0) {
            this.firstLock.setVisibility(n == 1 ? View.VISIBLE : View.GONE);
            this.secondLock.setVisibility(n <= 2 ? View.VISIBLE : View.GONE);
            this.thirdLock.setVisibility(n <= 3 ? View.VISIBLE : View.GONE);
        } else {
            this.firstLock.setVisibility(View.GONE);
            this.secondLock.setVisibility(View.GONE);
            this.thirdLock.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the child views and wires up clicks. It must run before any other public method
     * that touches the slots.
     */
    public void initViews() {
        this.firstSlot = findViewById(R.id.slot0);
        this.secondSlot = findViewById(R.id.slot1);
        this.thirdSlot = findViewById(R.id.slot2);
        this.firstPhoto = findViewById(R.id.photoImage0);
        this.secondPhoto = findViewById(R.id.photoImage1);
        this.thirdPhoto = findViewById(R.id.photoImage2);
        this.firstLock = findViewById(R.id.slotLock0);
        this.secondLock = findViewById(R.id.slotLock1);
        this.thirdLock = findViewById(R.id.slotLock2);
        this.countText = findViewById(R.id.photoCountText);
        this.countLabel = findViewById(R.id.photoCountLabel);
        // The whole view carries tag 0, so a tap outside the slots reports index 0, the same as
        // the first slot.
        this.setTag(0);
        this.setOnClickListener(this);
        this.firstSlot.setTag(0);
        this.firstSlot.setOnClickListener(this);
        this.secondSlot.setTag(1);
        this.secondSlot.setOnClickListener(this);
        this.thirdSlot.setTag(2);
        this.thirdSlot.setOnClickListener(this);
        // 32767 is above 3, so all three lock badges start hidden.
        this.setLocks(32767);
        // On phones the count block moves to the right edge of its parent and gets small side
        // padding.
        if (!AppUtils.isTablet(this.getContext())) {
            LinearLayout linearLayout = findViewById(R.id.photoCountLayout);
            // The cast holds only while the count layout sits in a RelativeLayout.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) linearLayout.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            int padding = (int) this.getResources().getDimension(R.dimen.padding_small);
            linearLayout.setPadding(padding, 0, padding, 0);
        }
    }

    /**
     * photoCount is the photo count shown and lockPosition goes to setLocks. Bitmaps are cleared so photos from a
     * previous album don't linger.
     */
    public void updateState(int photoCount, int lockPosition) {
        this.setLocks(lockPosition);
        this.firstSlot.setVisibility(photoCount >= 1 ? VISIBLE : INVISIBLE);
        this.firstPhoto.setImageBitmap(null);
        this.secondSlot.setVisibility(photoCount >= 2 ? VISIBLE : INVISIBLE);
        this.secondPhoto.setImageBitmap(null);
        // Below 360dp wide the third slot is GONE and gives up its space, rather than staying
        // INVISIBLE.
        if (AppUtils.getScreenWidthDp(this.getContext()) >= 360) {
            this.thirdSlot.setVisibility(photoCount >= 3 ? VISIBLE : INVISIBLE);
            this.thirdPhoto.setImageBitmap(null);
        } else {
            this.thirdSlot.setVisibility(View.GONE);
        }
        this.countText.setText(Integer.toString(photoCount));
        // Only the plural form is chosen here; no format arguments are passed.
        String quantityString = this.getResources().getQuantityString(R.plurals.photo_count, photoCount);
        this.countLabel.setText(quantityString);
        this.countLabel.setVisibility(View.VISIBLE);
        this.countText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // A missing tag, or a tag that is not an Integer, makes the cast throw. The exception is
        // swallowed and index 0 is reported.
        int intValue = 0;
        try {
            intValue = (Integer) view.getTag();
        } catch (Exception ex) {
        }
        if (this.clickListener != null) {
            this.clickListener.onItemClick(intValue);
        }
    }

    public void setListener(OnItemClickListener onItemClickListener) {
        this.clickListener = onItemClickListener;
    }

    /**
     * A null album hides all three slots, which still take space, and removes the count entirely.
     * Otherwise the locks, thumbnails and count all come from the album.
     */
    public void setPhotoGallery(PhotoAlbum photoAlbum) {
        if (photoAlbum != null) {
            this.setLocks(photoAlbum.getLock());
            this.bindSlot(0, this.firstSlot, this.firstPhoto, photoAlbum);
            this.bindSlot(1, this.secondSlot, this.secondPhoto, photoAlbum);
            if (AppUtils.getScreenWidthDp(this.getContext()) >= 360) {
                this.bindSlot(2, this.thirdSlot, this.thirdPhoto, photoAlbum);
            } else {
                this.thirdSlot.setVisibility(GONE);
            }
            this.countText.setText(Integer.toString(photoAlbum.getPhotoCount()));
            // The count is passed twice: once to choose the plural form and once as the format
            // argument.
            String quantityString = this.getResources().getQuantityString(R.plurals.photo_count, photoAlbum.getPhotoCount(), photoAlbum.getPhotoCount());
            this.countLabel.setText(quantityString);
            this.countLabel.setVisibility(View.VISIBLE);
            this.countText.setVisibility(View.VISIBLE);
        } else {
            this.firstSlot.setVisibility(INVISIBLE);
            this.secondSlot.setVisibility(INVISIBLE);
            this.thirdSlot.setVisibility(INVISIBLE);
            this.countText.setVisibility(View.GONE);
            this.countLabel.setVisibility(View.GONE);
        }
    }
}
