/*
 * Stand-in for the ImageSelector library, 1.3 line (not served by any registry): opens
 * ImageSelectorActivity for a result. The result comes back to the fragment's onActivityResult
 * with request code IMAGE_REQUEST_CODE (1002), Activity.RESULT_OK and the chosen paths as the
 * ArrayList<String> extra ImageSelectorActivity.EXTRA_RESULT ("select_result").
 */
package com.yancy.imageselector;

import android.content.Intent;
import android.support.v4.app.Fragment;

public final class ImageSelector {
    public static final int IMAGE_REQUEST_CODE = 1002;

    private ImageSelector() {
    }

    public static void open(Fragment fragment, ImageConfig config) {
        Intent intent = new Intent(fragment.getContext(), ImageSelectorActivity.class);
        intent.putExtra(ImageSelectorActivity.EXTRA_CONFIG, config);
        fragment.startActivityForResult(intent, IMAGE_REQUEST_CODE);
    }
}
