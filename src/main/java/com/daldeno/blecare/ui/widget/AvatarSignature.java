/*
 * Keeps a counter in AppPref whose value becomes a Glide cache signature. Each update call raises
 * it by one, so avatar loads that use get afterwards no longer match images cached under the
 * previous signature.
 */
package com.daldeno.blecare.ui.widget;

import com.bumptech.glide.signature.StringSignature;
import com.daldeno.devbox.library.AppPref;

public class AvatarSignature {
    private static final String TAG = "AvatarSignature";
    private static final String AVATAR_SIGNATURE = "AvatarSignature";

    public static StringSignature get() {
        return new StringSignature("" + AppPref.getInt(AVATAR_SIGNATURE, 0));
    }

    public static void update() {
        int signature = AppPref.getInt(AVATAR_SIGNATURE, 0);
        AppPref.putInt(AVATAR_SIGNATURE, ++signature);
    }
}
