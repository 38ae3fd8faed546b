/*
 * Downloads an update APK on a background thread each time the service is started, then opens the
 * system installer on it and stops that start. onStartCommand builds the URL from the App base URL
 * plus APK_PATH. download streams the HTTP body into app.apk in the external cache directory. The
 * resulting File is turned into a content Uri through the FileProvider whose authority is the
 * package name plus ".fileprovider". An IOException, including one raised for a non-success
 * response, is printed and reported with a toast instead of opening the installer.
 */
package com.daldeno.blecare.ui.view.profile;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.FileProvider;

import com.daldeno.blecare.App;
import com.daldeno.blecare.util.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the newest APK from the server into the external cache, hands it to the installer
 * through the app's FileProvider and stops.
 */
public class UpdateService extends Service {
    /**
     * Appended directly to the base URL from App.get().getUrl(), so it carries no leading slash.
     */
    private static final String APK_PATH = "app2018/update/app.apk";
    /**
     * MIME type that the package installer activity is matched on.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Network calls may not run on the main thread, where onStartCommand is called, so the
        // whole download and install runs on a new plain thread.
        new Thread(() -> {
            try {
                File apk = download(App.get().getUrl() + APK_PATH);
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk), APK_TYPE);
                // NEW_TASK is needed because the activity is started from a Service context, and
                // the read grant lets the installer open the FileProvider Uri.
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(install);
            } catch (IOException e) {
                e.printStackTrace();
                UiUtils.showToast("下载失败");
            }
            // Reached after both success and failure; stopSelf(startId) stops the service only if
            // no later start has arrived, so an overlapping second start keeps it running.
            stopSelf(startId);
        }).start();
        // Not sticky, so if the process is killed mid-download the service is not recreated with a
        // null intent.
        return START_NOT_STICKY;
    }

    private File download(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // Turning error status codes into IOException sends them down the same toast path as
            // network failures.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            // The fixed file name means each download overwrites the previous APK.
            File apk = new File(getExternalCacheDir(), "app.apk");
            try (InputStream in = response.body().byteStream();
                 FileOutputStream out = new FileOutputStream(apk)) {
                // Copies in 8 KB chunks until read returns -1 at the end of the body; both streams
                // are closed by try-with-resources before the File is returned.
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return apk;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
