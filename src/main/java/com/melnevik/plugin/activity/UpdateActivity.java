/*
 * Downloads the file at the "url" intent extra into the app's external files directory on a worker
 * thread, filling a full-screen horizontal progress bar as bytes arrive. On success it opens the
 * package installer on the saved file and finishes. download performs the HTTP GET and the copy,
 * and onCreate's thread decides the outcome. Any IOException, including a non-200 status, shows a
 * toast with the exception message on the UI thread and finishes without starting the installer.
 */
package com.melnevik.plugin.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateActivity extends Activity {
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        setContentView(progressBar);
        final String url = getIntent().getStringExtra("url");
        final File apk = new File(getExternalFilesDir(null), Uri.parse(url).getLastPathSegment());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(url, apk);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    // finish comes after startActivity, so this screen closes only once the
                    // installer intent has been sent.
                    finish();
                } catch (final IOException e) {
                    // The failure is caught on the worker thread, so the toast and finish are
                    // posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(UpdateActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
                }
            }
        }).start();
    }

    void download(String url, File apk) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200, redirects included, aborts before a file is opened, with
            // a message such as "404 Not Found: <url>"; the update test checks only for the
            // leading "404".
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(conn.getResponseCode() + " " + conn.getResponseMessage() + ": " + url);
            }
            // The bar's maximum is the announced body length, so the bar is full once every
            // announced byte has been written.
            progressBar.setMax(conn.getContentLength());
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(apk);
            try {
                byte[] buffer = new byte[8192];
                int done = 0;
                // read returns at least one byte until end of stream, where -1 ends the loop; done
                // is the running total, so a 20000-byte body read as 8192, 8192 and 3616 bytes
                // sets progress to 8192, 16384 and 20000.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    progressBar.setProgress(done);
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
