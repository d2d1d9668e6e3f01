// Stand-in for donglua's PhotoPicker: opens the system's picture picker for up to n pictures.
package me.iwf.photopicker;

import android.app.Activity;
import android.content.Intent;

public class PhotoPicker {

    public static final int REQUEST_CODE = 233;
    public static final String KEY_SELECTED_PHOTOS = "SELECTED_PHOTOS";

    public static PhotoPickerBuilder builder() {
        return new PhotoPickerBuilder();
    }

    public static class PhotoPickerBuilder {

        private int photoCount = 9;

        public PhotoPickerBuilder setPhotoCount(int photoCount) {
            this.photoCount = photoCount;
            return this;
        }

        // The system's picker has no camera tile of its own, so this choice changes nothing.
        public PhotoPickerBuilder setShowCamera(boolean showCamera) {
            return this;
        }

        /**
         * Starts ACTION_GET_CONTENT for images, for result REQUEST_CODE. PhotoPickUtils keeps the
         * activity's application context and the count to read the result.
         */
        public void start(Activity activity) {
            PhotoPickUtils.context = activity.getApplicationContext();
            PhotoPickUtils.maxCount = photoCount;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            if (photoCount > 1) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }
}
