/*
 * Static UI helpers that use App.get() where no Context is passed in. They show short toasts from
 * any thread, build MaterialDialog loading and OK/cancel dialogs, convert dp to pixels, report
 * screen and status bar sizes, parse hex colors and turn a Drawable into a Bitmap. The dialog
 * helpers take the caller's Context, because a dialog needs one bound to a window rather than the
 * application Context.
 */
package com.daldeno.blecare.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.daldeno.blecare.App;
import com.daldeno.devbox.library.util.ViewUtils;

import rx.Observable;

/**
 * Toasts, dialogs and sizes for the app, on the application Context.
 */
public class UiUtils {

    /**
     * A short toast; callable from any thread.
     */
    public static void showToast(final String msg) {
        // On the main thread the toast is shown at once; from any other thread it is posted to the
        // main looper, since a Toast needs a thread with a Looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(App.get(), msg, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(App.get(), msg, Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * An indeterminate progress dialog, built but not shown.
     */
    public static MaterialDialog getLoadingDialog(Context context, String content) {
        // progress(true, 0) makes the bar indeterminate; the caller still has to call show() on
        // the result.
        return new MaterialDialog.Builder(context)
                .content(content)
                .progress(true, 0)
                .build();
    }

    public static MaterialDialog getLoadingDialog(Context context) {
        return getLoadingDialog(context, "请稍候...");
    }

    /**
     * A dialog builder with the OK and cancel buttons set.
     */
    public static MaterialDialog.Builder getSimpleDialogBuilder(Context context) {
        // Only the button texts are set; callers chain the content, callbacks and show() on the
        // returned builder.
        return new MaterialDialog.Builder(context)
                .positiveText("确定")
                .negativeText("取消");
    }

    public static MaterialDialog.Builder getSimpleDialogBuilder(Context context, String content) {
        return getSimpleDialogBuilder(context).content(content);
    }

    /**
     * Shows a loading dialog while the Observable runs.
     */
    public static <T> Observable.Transformer<T, T> rxDialog(Context context) {
        // Delegates to the library ViewUtils transformer; apply it to an Observable with
        // compose().
        return ViewUtils.rxDialog(context);
    }

    public static int dp2px(float dp) {
        return dp2px(App.get(), dp);
    }

    public static int dp2px(Context context, float dp) {
        // Rounds to the nearest pixel, e.g. 8 dp at density 2.75 gives 22 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the system dimension by name; when the platform has none, the id is 0 and the
        // height is reported as 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Parses "RRGGBB", "#RRGGBB", "RRGGBBAA" or "#RRGGBBAA" (alpha last); other lengths give 0.
     */
    public static int getColor(String color) {
        // Lengths 6 and 7 go through Color.parseColor. The 8- and 9-character forms split the
        // channels by hand so that alpha is read from the last two digits, e.g. "FF000080" gives
        // red at alpha 0x80, which is 128. Any other length returns 0, fully transparent black.
        // Non-hex digits throw from parseInt or parseColor.
        int valueColor = 0;
        if (color.length() == 6) {
            valueColor = Color.parseColor("#" + color);
        } else if (color.length() == 7) {
            valueColor = Color.parseColor(color);
        } else if (color.length() == 8) {
            int r = Integer.parseInt(color.substring(0, 2), 16);
            int g = Integer.parseInt(color.substring(2, 4), 16);
            int b = Integer.parseInt(color.substring(4, 6), 16);
            int a = Integer.parseInt(color.substring(6, 8), 16);
            valueColor = Color.argb(a, r, g, b);
        } else if (color.length() == 9) {
            int r = Integer.parseInt(color.substring(1, 3), 16);
            int g = Integer.parseInt(color.substring(3, 5), 16);
            int b = Integer.parseInt(color.substring(5, 7), 16);
            int a = Integer.parseInt(color.substring(7, 9), 16);
            valueColor = Color.argb(a, r, g, b);
        }
        return valueColor;
    }

    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            // A BitmapDrawable hands back its own bitmap as is, without drawing.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size, such as plain colors, report -1; the minimum of 1
        // keeps createBitmap from being asked for a zero or negative size.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before drawing, or the drawable paints into an empty rectangle.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public static Drawable getCompatDrawable(@DrawableRes int id) {
        return ContextCompat.getDrawable(App.get(), id);
    }

    public static int getDeviceScreenWidth() {
        return App.get().getResources().getDisplayMetrics().widthPixels;
    }
}
