package com.dorberio.app;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends BridgeActivity {

    private static final String LOG_TAG = "BesazDownload";

    /** How long the small logo intro stays on screen (ms). */
    private static final long INTRO_MIN_MS = 1400;
    private static final long INTRO_MAX_MS = 9000; // safety net

    private static final long INTRO_AFTER_LOAD_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View intro;
    private ObjectAnimator pulse;
    private long introShownAt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back inside the web app walks through its own history instead of
        // closing the app on the first press.
        getOnBackPressedDispatcher().addCallback(
            this,
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    WebView webView = getBridge().getWebView();
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                        return;
                    }
                    // Nothing in the web app left to go back to - let the
                    // system handle it so the app closes, then take back
                    // presses again for when the app is reopened.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        );

        showIntro();

        // Hide the intro once the first page has loaded
        getBridge().addWebViewListener(
            new WebViewListener() {
                @Override
                public void onPageLoaded(WebView webView) {
                    // onPageLoaded can fire for later pages too; hideIntro ignores every call
                    // after the first.
                    long elapsed = System.currentTimeMillis() - introShownAt;
                    handler.postDelayed(
                        () -> hideIntro(),
                        Math.max(INTRO_AFTER_LOAD_MS, INTRO_MIN_MS - elapsed)
                    );
                }
            }
        );

        // blob: URLs are saved through JavaScript, everything else goes to
        // the system download manager.
        WebView webView = getBridge().getWebView();
        // This name must match the one the saveBlob script calls.
        webView.addJavascriptInterface(new BlobSaver(), "BesazDownloader");
        webView.setDownloadListener(
            (url, userAgent, contentDisposition, mimetype, contentLength) -> {
                // The name is fixed before branching so both save paths use the same file name.
                String name = namedForType(URLUtil.guessFileName(url, contentDisposition, mimetype), mimetype);
                if (url.startsWith("blob:")) {
                    saveBlob(webView, url, name, mimetype);
                } else {
                    enqueueDownload(url, userAgent, contentDisposition, mimetype, name);
                }
            }
        );
    }

    /**
     * Replaces a ".bin" extension with the one the system knows for the
     * given mime type (audio/wav becomes wav); names with an unknown type
     * keep ".bin".
     */
    private static String namedForType(String name, String mimeType) {
        // Only ".bin" names are renamed; a null mime type leaves the name as it is.
        if (mimeType == null || !name.toLowerCase(Locale.ROOT).endsWith(".bin")) {
            return name;
        }

        // Drops parameters, so "audio/wav; codecs=1" is looked up as "audio/wav".
        String base = mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        String extension = base.equals("audio/wav")
            ? "wav"
            : MimeTypeMap.getSingleton().getExtensionFromMimeType(base);
        if (extension == null) {
            return name;
        }
        // Cuts "bin" but keeps the dot, so "clip.bin" (length 8) becomes "clip." + "wav".
        return name.substring(0, name.length() - 3) + extension;
    }

    private void showIntro() {
        // The overlay is added last, so it covers the web view.
        FrameLayout content = findViewById(android.R.id.content);

        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(0xFF08060C);
        overlay.setClickable(true); // swallow touches during the intro

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.splash_logo);
        logo.setAdjustViewBounds(true);
        // 168 dp in pixels, e.g. 462 px at density 2.75.
        int logoSize = Math.round(168 * getResources().getDisplayMetrics().density);
        overlay.addView(
            logo,
            new FrameLayout.LayoutParams(logoSize, logoSize, Gravity.CENTER)
        );

        content.addView(overlay, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        intro = overlay;
        // onPageLoaded measures elapsed time from here.
        introShownAt = System.currentTimeMillis();

        logo.setAlpha(0f);
        logo.setScaleX(0.6f);
        logo.setScaleY(0.6f);
        logo.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(650)
            .setInterpolator(new AccelerateDecelerateInterpolator())
            .withEndAction(() -> {
                // The intro was already hidden during the entrance animation, so no endless pulse
                // is started.
                if (intro == null) return;
                // Pulse: grow once, then keep shrinking and growing back and forth
                ObjectAnimator.ofPropertyValuesHolder(
                    logo,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.07f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.07f)
                ).setDuration(800).start();
                pulse = ObjectAnimator.ofPropertyValuesHolder(
                    logo,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 1.07f, 1f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.07f, 1f)
                );
                // Starts as the 800 ms grow ends. Each repeat runs the other way, so the logo
                // grows back smoothly before it shrinks again.
                pulse.setStartDelay(800);
                pulse.setDuration(800);
                pulse.setRepeatCount(ObjectAnimator.INFINITE);
                pulse.setRepeatMode(ObjectAnimator.REVERSE);
                pulse.start();
            })
            .start();

        handler.postDelayed(this::hideIntro, INTRO_MAX_MS);
    }

    private void hideIntro() {
        View overlay = intro;
        if (overlay == null) return;
        // Cleared before the fade starts, so the load timer and the INTRO_MAX_MS timer can both
        // call this and only the first one acts. The pulse start also checks this field.
        intro = null;
        overlay.animate()
            .alpha(0f)
            .setDuration(350)
            .withEndAction(() -> {
                // The endless pulse would keep running on the removed logo.
                if (pulse != null) pulse.cancel();
                ViewGroup parent = (ViewGroup) overlay.getParent();
                if (parent != null) parent.removeView(overlay);
            })
            .start();
    }

    /** Normal downloads go to the system downloads manager. */
    private void enqueueDownload(
        String url,
        String userAgent,
        String contentDisposition,
        String contentType,
        String fileName
    ) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(url)
            );
            request.setMimeType(contentType);
            request.addRequestHeader("User-Agent", userAgent);

            // Authenticated downloads need the session cookies too
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) {
                request.addRequestHeader("Cookie", cookies);
            }

            request.setTitle(fileName);
            request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            );
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                fileName
            );

            DownloadManager manager =
                (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
            Toast.makeText(
                this,
                getString(R.string.download_started, fileName),
                Toast.LENGTH_SHORT
            ).show();
        } catch (Exception e) {
            // This also covers URLs the DownloadManager rejects, such as non-http(s) schemes.
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * blob: URLs only exist inside the page, so their bytes are pulled out
     * with JavaScript and handed to {@link BlobSaver} as base64 slices.
     */
    private void saveBlob(
        WebView webView,
        String url,
        String fileName,
        String contentType
    ) {
        String script =
            "(async function(){" +
            "try{" +
            "var r=await fetch(" + jsString(url) + ");" +
            "var b=await r.blob();" +
            "var type=b.type||" + jsString(contentType == null ? "application/octet-stream" : contentType) + ";" +
            "var id=BesazDownloader.begin(" + jsString(fileName) + ",type);" +
            "for(var o=0;o<b.size;o+=" + SLICE_BYTES + "){" +
            "var s=await new Promise(function(res,rej){var f=new FileReader();f.onloadend=function(){res(f.result)};f.onerror=rej;f.readAsDataURL(b.slice(o,o+" + SLICE_BYTES + "));});" +
            "BesazDownloader.write(id,s.substring(s.indexOf(',')+1));" +
            "}" +
            "BesazDownloader.finish(id);" +
            "}catch(e){BesazDownloader.fail(id);}" +
            "})();";
        // evaluateJavascript has to run on the WebView's thread.
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    /**
     * 1048575 is 3 × 349525, so each full slice encodes to exactly 1398100 base64 characters with
     * no '=' padding; only the last slice can carry padding. Each slice is still decoded on its
     * own in write().
     */
    private static final int SLICE_BYTES = 1024 * 1024 - 1;

    /**
     * Backslashes are escaped before quotes so the quote escapes are not doubled. Line breaks
     * become spaces because a single-quoted JS literal cannot span lines. The value must not be
     * null.
     */
    private static String jsString(String value) {
        return "'" +
            value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ").replace("\r", " ") +
            "'";
    }

    /**
     * Downloads flow in as base64 slices through @JavascriptInterface and
     * land on the device through MediaStore (or the app-private external
     * downloads dir on Android 9-).
     */
    private class BlobSaver {

        private final Map<String, OutputStream> streams = new HashMap<>();
        private final Map<String, Uri> uris = new HashMap<>();
        private final Map<String, String> names = new HashMap<>();
        private int counter = 0;

        @JavascriptInterface
        public synchronized String begin(String fileName, String contentType) {
            try {
                // Ids are "d1", "d2", ... On failure "" is returned, and later write/finish calls
                // with it find no stream and do nothing.
                String id = "d" + (++counter);
                OutputStream stream;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri uri = createDownload(fileName, contentType);
                    // If the system refuses the type, retry as a generic
                    // binary file rather than lose the download.
                    if (uri == null) {
                        uri = createDownload(fileName, "application/octet-stream");
                    }
                    stream = getContentResolver().openOutputStream(uri);
                    // Kept so close() can publish or delete the MediaStore entry.
                    uris.put(id, uri);
                } else {
                    // Without MediaStore there is no uri, so close() only reports whether the
                    // stream closed.
                    File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    stream = new FileOutputStream(fileInside(dir, fileName));
                }
                streams.put(id, stream);
                names.put(id, fileName);
                return id;
            } catch (Exception e) {
                Log.e(LOG_TAG, "could not create " + contentType, e);
                fail();
                return "";
            }
        }

        /** Resolves fileName against dir and rejects names that leave it. */
        private File fileInside(File dir, String fileName) throws java.io.IOException {
            File target = new File(dir, fileName);
            String base = (dir == null ? new File("") : dir).getCanonicalPath();
            String path = target.getCanonicalPath();
            // A separator is appended so a sibling like ".../Download2" does not pass as inside
            // ".../Download".
            if (!path.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
                throw new IllegalArgumentException("file name outside downloads: " + fileName);
            }
            return target;
        }

        /** Null rather than an exception - the caller has one fallback and
         *  should get to reach it when the system objects to the type. */
        private Uri createDownload(String fileName, String contentType) {
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                values.put(MediaStore.Downloads.MIME_TYPE, contentType);
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                // The entry stays hidden from other apps until close() sets it to 0.
                values.put(MediaStore.Downloads.IS_PENDING, 1);

                return getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e) {
                Log.w(LOG_TAG, "refused " + contentType, e);
                return null;
            }
        }

        @JavascriptInterface
        public synchronized void write(String id, String base64Slice) {
            try {
                OutputStream stream = streams.get(id);
                if (stream != null) {
                    stream.write(Base64.decode(base64Slice, Base64.DEFAULT));
                }
            } catch (Exception e) {
                // Drops the stream and deletes the entry. The script keeps looping, but later
                // writes find nothing, and finish shows no "saved" toast.
                fail(id);
            }
        }

        @JavascriptInterface
        public synchronized void finish(String id) {
            // Read first because close() removes the name.
            String name = names.get(id);
            if (close(id, true)) {
                runOnUiThread(() ->
                    Toast.makeText(
                        MainActivity.this,
                        getString(R.string.download_saved, name),
                        Toast.LENGTH_LONG
                    ).show()
                );
            }
        }

        /** Closes and deletes what begin made for a blob whose fetch, reading or writing failed. */
        @JavascriptInterface
        public synchronized void fail(String id) {
            close(id, false);
            fail();
        }

        @JavascriptInterface
        public void fail() {
            runOnUiThread(() -> Toast.makeText(MainActivity.this, R.string.download_failed, Toast.LENGTH_LONG).show());
        }

        /** Finalises (or, on failure, deletes) a half-written download. */
        private boolean close(String id, boolean keep) {
            OutputStream stream = streams.remove(id);
            Uri uri = uris.remove(id);
            names.remove(id);
            // The id is unknown, failed in begin or already closed.
            if (stream == null) return false;
            try {
                stream.close();
            } catch (Exception ignored) {
                // A stream that fails to close is treated as a failed download.
                keep = false;
            }

            if (uri == null) return keep;

            if (keep) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.IS_PENDING, 0);
                getContentResolver().update(uri, values, null, null);
            } else {
                // A partly written file is removed rather than kept.
                getContentResolver().delete(uri, null, null);
            }
            return keep;
        }
    }
}
