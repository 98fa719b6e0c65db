/*
 * Robolectric tests that drive MainActivity through the WebView of its Capacitor bridge: the intro
 * overlay's timing, back navigation, URL downloads through DownloadManager, and blob downloads
 * that a JavaScript interface saves into MediaStore or app files. Each test builds a fresh
 * activity with start(), then advances the paused main looper so that posted and delayed work
 * runs. The LoadedWebView shadow and the @Before WebView package apply to every test. Toasts and
 * cookies are static state, so the tests read only the latest toast or reset the toast count
 * first.
 */
package com.dorberio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Config shadow replaces WebView.getProgress in every test of this class, so any progress
 * check in the activity sees a finished page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.LoadedWebView.class)
public class MainActivityTest {

    /** A real WebView reports progress 100 once its page has finished loading. */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            return 100;
        }
    }

    /**
     * Runs before each test, so every activity built in a test sees a WebView package with a name
     * and a version.
     */
    @Before
    public void webViewPackage() {
        // The device's WebView: the host's part, which Robolectric leaves empty.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.webview";
        info.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(info);
    }

    /**
     * setup() runs create, start, resume and the first layout, so the returned activity already
     * has its bridge and its content views.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The tests expect the intro overlay to be the last child, and so the topmost one, of this
     * content frame.
     */
    private static ViewGroup content(MainActivity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * idleFor moves the paused main looper's clock forward and runs every task that falls due in
     * that span, which is what fires delayed intro removal.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void launchShowsIntroUntilFirstPageHasLoaded() {
        // Taken before setup, so the elapsed time checked below includes activity startup.
        long startedAt = SystemClock.uptimeMillis();
        MainActivity activity = start();
        WebView webView = activity.getBridge().getWebView();
        assertSame(webView, activity.findViewById(com.getcapacitor.android.R.id.webview));

        ViewGroup content = content(activity);
        FrameLayout intro = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
        assertEquals(0xFF08060C, ((ColorDrawable) intro.getBackground()).getColor());
        ImageView logo = (ImageView) intro.getChildAt(0);
        assertEquals(R.drawable.splash_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());

        // The engine tells Capacitor's client that the bridge's start page has finished.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        // 100 ms after the page finishes, the intro is still on top; after another 2000 ms it is
        // gone. Under 9000 ms in total shows the removal was driven by the page load, not by the
        // maximum timeout.
        idle(100);
        assertSame(intro, content.getChildAt(content.getChildCount() - 1));
        idle(2000);
        assertEquals(-1, content.indexOfChild(intro));
        assertTrue(SystemClock.uptimeMillis() - startedAt < 9000);

        // A second start comes up too; with no page load, its intro goes at INTRO_MAX_MS.
        startedAt = SystemClock.uptimeMillis();
        MainActivity again = start();
        ViewGroup content2 = content(again);
        int children = content2.getChildCount();
        // Idles until 8900 ms after startedAt with the intro still present, then 500 ms more to
        // 9400 ms, when one child is gone; the cutoff therefore lies between those two times.
        idle(startedAt + 8900 - SystemClock.uptimeMillis());
        assertEquals(children, content2.getChildCount());
        idle(500);
        assertEquals(children - 1, content2.getChildCount());
    }

    @Test
    public void backWalksWebHistoryThenClosesApp() {
        MainActivity activity = start();
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        // Two history entries, so only the first back press can go back.
        webView.pushEntryToHistory("https://localhost/");
        webView.pushEntryToHistory("https://localhost/page");

        // The first press calls goBack once and leaves the activity running.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With no earlier entry left, the goBack count stays at 1 and the activity finishes
        // instead.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertTrue(activity.isFinishing());

        // Android 12+ only moves a root activity back; reopened and browsed, back walks the history again.
        webView.pushEntryToHistory("https://localhost/other");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(2, webView.getGoBackInvocations());
    }

    @Test
    public void downloadByUrlGoesToDownloadManager() {
        MainActivity activity = start();
        WebView webView = activity.getBridge().getWebView();
        ShadowDownloadManager manager = shadowOf(activity.getSystemService(DownloadManager.class));
        // Sets a cookie for the download's host, so the request's Cookie header can be checked.
        CookieManager.getInstance().setCookie("https://example.com/", "session=abc");
        String url = "https://example.com/get?id=7";

        // The disposition names clip.bin but the type is audio/wav; the expected title clip.wav
        // shows that the extension follows the MIME type.
        shadowOf(webView).getDownloadListener().onDownloadStart(
            url, "TestAgent/1", "attachment; filename=\"clip.bin\"", "audio/wav", 42);
        assertEquals(1, manager.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0));
        assertEquals(Uri.parse(url), request.getUri());
        assertEquals("clip.wav", request.getTitle().toString());
        // The headers are matched as "name value" text inside the list's toString.
        assertTrue(request.getRequestHeaders().toString().contains("User-Agent TestAgent/1"));
        assertTrue(request.getRequestHeaders().toString().contains("Cookie session=abc"));
        assertTrue(request.getDestination().toString().endsWith(Environment.DIRECTORY_DOWNLOADS + "/clip.wav"));
        assertEquals(activity.getString(R.string.download_started, "clip.wav"), lastToast());

        // An ftp URL with a null disposition is refused: no request is added and the failure toast
        // is shown.
        shadowOf(webView).getDownloadListener().onDownloadStart(
            "ftp://example.com/a.txt", "TestAgent/1", null, "text/plain", 1);
        assertEquals(1, manager.getRequestCount());
        assertEquals(activity.getString(R.string.download_failed), lastToast());
    }

    /**
     * Matches a declared method by name and argument count only. setAccessible lets private
     * methods be called. Inherited methods are not searched.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * NO_WRAP keeps each encoded slice on one line, with no trailing newline.
     */
    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    /** Runs the saveBlob script's calls: begin, one write a slice, finish. */
    private static String saveBlob(MainActivity activity, String name, String type, String... slices)
        throws Exception {
        // Fetches the object that the activity registered on the WebView under this JavaScript
        // name.
        Object saver = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("BesazDownloader");
        // begin returns the id string that write and finish use to identify this download.
        String id = (String) call(saver, "begin", name, type);
        for (String slice : slices) {
            call(saver, "write", id, slice);
        }
        call(saver, "finish", id);
        // Runs the work that finish posted to the main looper, such as its toast.
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /**
     * Columns 0 and 1 of the cursor are _ID and IS_PENDING, for the row whose display name equals
     * the given name.
     */
    private static Cursor download(MainActivity activity, String name) {
        return activity.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            new String[] {MediaStore.Downloads._ID, MediaStore.Downloads.IS_PENDING},
            MediaStore.Downloads.DISPLAY_NAME + "=?", new String[] {name}, null);
    }

    @Test
    public void blobDownloadIsSavedThroughMediaStore() throws Exception {
        MainActivity activity = start();
        WebView webView = activity.getBridge().getWebView();
        ShadowDownloadManager manager = shadowOf(activity.getSystemService(DownloadManager.class));
        // A blob: URL makes no DownloadManager request; the activity evaluates a fetch script in
        // the page instead.
        shadowOf(webView).getDownloadListener().onDownloadStart(
            "blob:https://localhost/1234", "TestAgent/1", "attachment; filename=\"notes.txt\"", "text/plain", 11);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, manager.getRequestCount());
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script.contains("fetch('blob:https://localhost/1234')"));
        // The script passes the file name from the disposition to begin.
        assertTrue(script.contains("BesazDownloader.begin('notes.txt',type)"));

        // The two slices are decoded and joined, giving "hello world" in the stored entry.
        saveBlob(activity, "notes.txt", "text/plain", base64("hello "), base64("world"));
        assertEquals(activity.getString(R.string.download_saved, "notes.txt"), lastToast());
        // MediaStore refuses audio/wav; the entry is made again as a generic binary file.
        saveBlob(activity, "clip.wav", "audio/wav", base64("RIFF"));
        assertEquals(activity.getString(R.string.download_saved, "clip.wav"), lastToast());
        try (Cursor saved = download(activity, "notes.txt")) {
            assertTrue(saved.moveToFirst());
            // IS_PENDING 0 means finish published the entry.
            assertEquals(0, saved.getInt(1));
            Uri uri = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, saved.getString(0));
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                assertArrayEquals("hello world".getBytes(), in.readAllBytes());
            }
        }

        // Cleared so that the count below covers only the broken download.
        ShadowToast.reset();
        // The second slice is not valid base64, so the whole download fails with one toast and
        // leaves no entry, even though the first slice decoded.
        saveBlob(activity, "broken.txt", "text/plain", base64("part"), "not*base64!");
        assertEquals(activity.getString(R.string.download_failed), lastToast());
        assertEquals(1, ShadowToast.shownToastCount());
        try (Cursor broken = download(activity, "broken.txt")) {
            assertFalse(broken.moveToFirst());
        }
    }

    @Test
    public void blobDownloadIsWrittenToAppFilesBeforeAndroidQ() throws Exception {
        // SDK_INT is static and outlives the test, so the finally block puts the saved value back.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            MainActivity activity = start();
            // On Android P, the slices are written to the app's external Downloads directory
            // instead of MediaStore.
            saveBlob(activity, "notes.txt", "text/plain", base64("hello "), base64("world"));
            File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "notes.txt");
            assertArrayEquals("hello world".getBytes(), Files.readAllBytes(file.toPath()));
            assertEquals(activity.getString(R.string.download_saved, "notes.txt"), lastToast());

            // A name that climbs out of the directory gets an empty id from begin and a failure
            // toast. No x.txt appears in the directory above Downloads, where "../x.txt" would
            // have resolved.
            assertEquals("", saveBlob(activity, "../x.txt", "text/plain", base64("x")));
            assertEquals(activity.getString(R.string.download_failed), lastToast());
            assertFalse(new File(file.getParentFile().getParentFile(), "x.txt").exists());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
