package com.daldeno.blecare;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.daldeno.blecare.ui.view.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README), not a test: `mvn test -Dtest=AppStart` starts the backend
 * stand-in on the two server addresses of res/values/config.xml, launches the launcher activity
 * under Robolectric (the Android host), follows each activity the app starts, and saves a picture
 * of every screen it reaches in target/screens. It ends when no new screen comes for 8 seconds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
public class AppStart {

    @Test
    public void run() throws IOException {
        BackendServer.setVerbose(true);
        BackendServer.seedDemo();
        BackendServer server = new BackendServer()
                .start(Uri.parse(App.get().getString(R.string.server_url)).getPort())
                .start(Uri.parse(App.get().getString(R.string.server_url_backup)).getPort());
        File folder = new File(System.getProperty("screens", "target/screens"));
        folder.mkdirs();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        try {
            Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
            for (int n = 1; ; n++) {
                Screens.waitUntil("the screen to settle", 60000, () -> true);
                save(screen, new File(folder, n + "-" + screen.getClass().getSimpleName() + ".png"));
                Intent next;
                try {
                    next = Screens.nextStarted(screen, 8000);
                } catch (AssertionError none) {
                    break;
                }
                screen = Screens.launch(next);
            }
        } finally {
            server.stop();
        }
    }

    private static void save(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
