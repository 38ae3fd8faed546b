/*
 * Stand-in for the ImageSelector library, 1.3 line (not served by any registry): the image loader
 * the app hands to ImageConfig.Builder (the app's GlideLoader implements it). It travels inside
 * ImageConfig in the Intent extras, hence Serializable.
 */
package com.yancy.imageselector;

import android.content.Context;
import android.widget.ImageView;

import java.io.Serializable;

public interface ImageLoader extends Serializable {
    void displayImage(Context context, String path, ImageView imageView);
}
