/*
 * Lets the image selector show its pictures through Glide: each path it passes is loaded,
 * center-cropped, into the ImageView it gives.
 */
package com.daldeno.blecare;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.yancy.imageselector.ImageLoader;

/**
 * Loads the image selector's pictures with Glide.
 */
public class GlideLoader implements ImageLoader {

    @Override
    public void displayImage(Context context, String path, ImageView imageView) {
        Glide.with(context)
                .load(path)
                .centerCrop()
                .into(imageView);
    }
}
