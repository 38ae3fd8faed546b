/*
 * Stand-in for the ImageSelector library, 1.3 line (not served by any registry): the selector's
 * settings, made with ImageConfig.Builder (the members WebViewFragment calls). It travels to
 * ImageSelectorActivity as a Serializable Intent extra. The selector stands in for single select
 * only, which the app always asks for; isMultiSelect() still reports what was asked (the library's
 * default is multi select), as WebBridgeTest checks it.
 */
package com.yancy.imageselector;

import android.graphics.Color;

import java.io.Serializable;

public class ImageConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Crop size that crop() without arguments asks for: a 1:1 square of 500 x 500 px. */
    public static final int DEFAULT_CROP_SIZE = 500;

    private final ImageLoader imageLoader;
    private final boolean multiSelect;
    private final boolean showCamera;
    private final String filePath;
    private final boolean crop;
    private final int aspectX;
    private final int aspectY;
    private final int outputX;
    private final int outputY;
    private final int steepToolBarColor;
    private final int titleBgColor;
    private final int titleTextColor;

    private ImageConfig(Builder b) {
        imageLoader = b.imageLoader;
        multiSelect = b.multiSelect;
        showCamera = b.showCamera;
        filePath = b.filePath;
        crop = b.crop;
        aspectX = b.aspectX;
        aspectY = b.aspectY;
        outputX = b.outputX;
        outputY = b.outputY;
        steepToolBarColor = b.steepToolBarColor;
        titleBgColor = b.titleBgColor;
        titleTextColor = b.titleTextColor;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    /** The folder the selector lists first, or null. */
    public String getFilePath() {
        return filePath;
    }

    public boolean isCrop() {
        return crop;
    }

    public int getAspectX() {
        return aspectX;
    }

    public int getAspectY() {
        return aspectY;
    }

    public int getOutputX() {
        return outputX;
    }

    public int getOutputY() {
        return outputY;
    }

    public int getSteepToolBarColor() {
        return steepToolBarColor;
    }

    public int getTitleBgColor() {
        return titleBgColor;
    }

    public int getTitleTextColor() {
        return titleTextColor;
    }

    public static class Builder {
        private final ImageLoader imageLoader;
        private boolean multiSelect = true;
        private boolean showCamera;
        private String filePath;
        private boolean crop;
        private int aspectX = 1;
        private int aspectY = 1;
        private int outputX = DEFAULT_CROP_SIZE;
        private int outputY = DEFAULT_CROP_SIZE;
        private int steepToolBarColor = Color.BLACK;
        private int titleBgColor = Color.DKGRAY;
        private int titleTextColor = Color.WHITE;

        public Builder(ImageLoader imageLoader) {
            this.imageLoader = imageLoader;
        }

        /** Colour of the status bar above the selector's title bar. */
        public Builder steepToolBarColor(int color) {
            steepToolBarColor = color;
            return this;
        }

        public Builder titleBgColor(int color) {
            titleBgColor = color;
            return this;
        }

        /** Colour of the multi-select "done" button, which single select does not show: no effect. */
        public Builder titleSubmitTextColor(int color) {
            return this;
        }

        public Builder titleTextColor(int color) {
            titleTextColor = color;
            return this;
        }

        /** One image: a tap returns it at once (the only mode the selector offers). */
        public Builder singleSelect() {
            multiSelect = false;
            return this;
        }

        /** Adds a first row that takes a photo with the device's camera app. */
        public Builder showCamera() {
            showCamera = true;
            return this;
        }

        /**
         * The folder to list and to keep camera photos in: an absolute folder when it exists,
         * otherwise taken relative to the external storage root ("/blecare/pictures").
         */
        public Builder filePath(String path) {
            filePath = path;
            return this;
        }

        /** Crop the chosen image to a 1:1 square of DEFAULT_CROP_SIZE px. */
        public Builder crop() {
            return crop(1, 1, DEFAULT_CROP_SIZE, DEFAULT_CROP_SIZE);
        }

        /**
         * Crop the chosen image: the largest centred region of aspect aspectX:aspectY, scaled to
         * outputX x outputY px. An aspect part of 0 or less takes the output's aspect; an output
         * size of 0 or less keeps the region's own size.
         */
        public Builder crop(int aspectX, int aspectY, int outputX, int outputY) {
            crop = true;
            this.aspectX = aspectX;
            this.aspectY = aspectY;
            this.outputX = outputX;
            this.outputY = outputY;
            return this;
        }

        public ImageConfig build() {
            return new ImageConfig(this);
        }
    }
}
