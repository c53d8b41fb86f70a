package com.welrelio.ie101;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;
import com.welrelio.ie101Model.IEDatabaseHandler;
import com.welrelio.ie101V1.TestListActivity;

import iehome.IEHomeServer;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Test support: the IE Home stand-in on the app's loopback address, serving a fresh copy of
 * stubs/server/data, the globals of a fresh start, and a bounded wait on the main looper.
 */
public class TestHome {
    public static File data;
    private static HttpServer server;

    public static void start() throws IOException {
        resetGlobals();
        data = Files.createTempDirectory("iehome").toFile();
        Path from = new File("stubs/server/data").toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator)
                if (!p.equals(from))
                    Files.copy(p, data.toPath().resolve(from.relativize(p).toString()));
        }
        server = IEHomeServer.start(8101, data);
    }

    public static void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    public static void resetGlobals() {
        GlobalVars.gTTS = null;
        GlobalVars.gIsTTSOK = false;
        GlobalVars.gIsUKVoiceAvailable = GlobalVars.gIsUSVoiceAvailable = false;
        GlobalVars.gIsCANVoiceAvailable = GlobalVars.gIsEnglishVoiceAvailable = false;
        GlobalVars.gUserName = "";
        GlobalVars.gHasShownTOU = false;
        GlobalVars.gCanViewWithoutUpload = false;
        GlobalVars.gShowTestQuestions = false;
        GlobalVars.gShowAdAllowed = 0;
        GlobalVars.gAppID = GlobalVars.gAPP_FREE;
    }

    /** A registered user, Ann_1, with three notes on the server, one of them already viewed. */
    public static void userWithFeedback(Context c) throws IOException {
        IEDatabaseHandler db = new IEDatabaseHandler(c);
        db.createUser("Ann", "1", "Ann_1");
        db.updateNumTHasViewed(1);
        db.close();
        File notes = new File(data, "feedback/Ann_1.txt");
        notes.getParentFile().mkdirs();
        Files.write(notes.toPath(), "Good fluency\nWatch your tenses\nNice range\n".getBytes("UTF-8"));
    }

    /** The app as the user starts it: a new launcher. */
    public static MainLauncherActivity launch() {
        return Robolectric.buildActivity(MainLauncherActivity.class).setup().get();
    }

    /** The screen that from started last, which must be the expected one, opened. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The launcher's Do a test button, tapped as the user would: the test list that it opens. */
    public static TestListActivity openTestList() {
        MainLauncherActivity launcher = launch();
        launcher.findViewById(R.id.buttonMainDoATest).performClick();
        return next(launcher, TestListActivity.class);
    }

    /** The body of a GET of url, as text. */
    public static String fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    /** An image inside the page that web shows times out, as a phone reports it: true if the page stays. */
    public static boolean imageFailsAndPageStays(WebView web) {
        WebResourceRequest image = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(GlobalVars.gBaseURL + "logo.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        shadowOf(web).getWebViewClient().onReceivedError(web, image, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_TIMEOUT; }
            public CharSequence getDescription() { return "timed out"; }
        });
        return shadowOf(web).getLastLoadData() == null;
    }

    /** Runs the main looper until cond holds, for at most about timeoutMs. */
    public static boolean idleUntil(long timeoutMs, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return cond.getAsBoolean();
    }
}
