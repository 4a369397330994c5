/*
 * Taps the launcher icon against a local server on port 80. It checks that the library is
 * downloaded into the files folder, update info is written, and the game screen is started once
 * with libPath and libUpdated. A wrong checksum, a broken archive, missing files or no server at
 * all must end in the error status with nothing started. Each test begins a new output capture and
 * stops its server afterwards.
 */
package ru.meldato.experiment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by the test that starts it and stopped in stopServer even when an assertion fails, so
     * port 80 is free for the next test.
     */
    private GameServer mServer;

    @Before
    public void capture() {
        GameHost.captureOutput();
    }

    @After
    public void stopServer() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Taps the icon and runs the main looper until a game screen is started or an error shows. */
    static LaunchActivity launch(final Intent[] started) {
        // started is an out parameter filled with the first started intent. getNextStartedActivity
        // consumes that intent, so a later null check shows there was no second start. The wait
        // ends after 15 s either way.
        final LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, launcherIntent()).setup().get();
        GameHost.runUntil(() -> {
            started[0] = shadowOf(activity).getNextStartedActivity();
            return started[0] != null || activity.mStatus.getText().toString().startsWith("Can't");
        }, 15000);
        return activity;
    }

    @Test
    public void firstStartDownloadsTheLibraryAndStartsTheGame() throws Exception {
        mServer = GameHost.startServer(GameHost.SERVER_FOLDER);
        Intent[] started = new Intent[1];
        LaunchActivity activity = launch(started);

        assertEquals(ApplicationDemo.class.getName(), started[0].getComponent().getClassName());
        File library = new File(activity.getFilesDir(), "libhelloworld.so");
        assertEquals(library.getPath(), started[0].getStringExtra("libPath"));
        // libUpdated is true because the library was fetched, and updateinfo.json keeps
        // CHECKED_ASSETS_VERSION 100, the server folder that holds cache.json.
        assertTrue(started[0].getBooleanExtra("libUpdated", false));
        assertTrue(library.isFile());
        String info = new String(Files.readAllBytes(new File(activity.getFilesDir(), "updateinfo.json").toPath()));
        assertTrue(info, info.contains("\"CHECKED_ASSETS_VERSION\":\"100\""));
        assertEquals("Loading 100%", activity.mStatus.getText().toString());
        assertTrue(activity.isFinishing());
        assertNull("the game is started once", shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void secondStartWithNothingNewStartsWithoutDownloading() throws Exception {
        mServer = GameHost.startServer(GameHost.SERVER_FOLDER);
        launch(new Intent[1]);
        // A new capture leaves only the second launch's output, which must hold no request for the
        // archive.
        GameHost.captureOutput();

        Intent[] started = new Intent[1];
        LaunchActivity activity = launch(started);

        assertEquals(ApplicationDemo.class.getName(), started[0].getComponent().getClassName());
        assertFalse(started[0].getBooleanExtra("libUpdated", true));
        assertFalse(GameHost.output().contains("GET /7/libhelloworld.so.zip"));
        // A 200 ms run gives a duplicate start time to appear before the test checks that there is
        // none.
        GameHost.runUntil(() -> false, 200);
        assertNull("the game is started once", shadowOf(activity).getNextStartedActivity());
    }

    /** The server's configs, with the cache entry giving this md5 and size for this archive. */
    private File serverWith(byte[] archive, String md5) throws Exception {
        // Copies the two top-level configs, then writes the archive under 7/ with a cache entry
        // naming its url, md5, size and version 7, so the md5 can be set apart from the bytes.
        File root = folder.getRoot();
        for (String name : new String[] {"release.json", "mobile_versions.json"}) {
            Files.copy(new File(GameHost.SERVER_FOLDER, name).toPath(), new File(root, name).toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        new File(root, "100").mkdirs();
        new File(root, "7").mkdirs();
        Files.write(new File(root, "7/libhelloworld.so.zip").toPath(), archive);
        Files.write(new File(root, "100/cache.json").toPath(), String.format(
                "[{\"url\": \"libhelloworld.so.zip\", \"md5\": \"%s\", \"size\": %d, \"version\": \"7\"}]",
                md5, archive.length).getBytes());
        return root;
    }

    private static String md5(byte[] data) throws Exception {
        // Zero-padded to 32 hex digits because BigInteger drops leading zeros; a digest starting
        // with byte 0x0f would otherwise give 31 digits.
        return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(data)));
    }

    @Test
    public void anArchiveThatDoesNotMatchItsMd5OrDoesNotUnpackIsNotInstalled() throws Exception {
        byte[] archive = Files.readAllBytes(new File(GameHost.SERVER_FOLDER, "7/libhelloworld.so.zip").toPath());
        // The md5 of a single byte does not match the archive, so the download is refused and no
        // library is left.
        mServer = GameHost.startServer(serverWith(archive, md5(new byte[] {1})));
        Intent[] started = new Intent[1];
        LaunchActivity activity = launch(started);
        assertNull(started[0]);
        assertTrue(activity.mStatus.getText().toString().startsWith("Can't load the game"));
        assertFalse(new File(activity.getFilesDir(), "libhelloworld.so").exists());

        // Half the archive, with its own md5, passes the checksum but fails to unpack. serverWith
        // rewrites the same folder the running server serves, and updateinfo.json must not record
        // that md5.
        byte[] cut = Arrays.copyOf(archive, archive.length / 2);
        serverWith(cut, md5(cut));
        activity = launch(started);
        assertNull(started[0]);
        assertTrue(activity.mStatus.getText().toString().startsWith("Can't load the game"));
        String info = new String(Files.readAllBytes(new File(activity.getFilesDir(), "updateinfo.json").toPath()));
        assertFalse(info, info.contains(md5(cut)));
    }

    @Test
    public void aServerWithoutLastModifiedStillGivesTheLibrary() throws Exception {
        // A plain HttpServer that sends no Last-Modified header. It answers existing files under
        // SERVER_FOLDER with 200 and anything else with 404 and an empty body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            File file = new File(GameHost.SERVER_FOLDER, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Intent[] started = new Intent[1];
            launch(started);
            assertEquals(ApplicationDemo.class.getName(), started[0].getComponent().getClassName());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void missingFilesOnTheServerShowAnErrorAndStartNothing() throws Exception {
        // The temporary folder is empty, so none of the files the launcher asks for exist.
        mServer = GameHost.startServer(folder.getRoot());
        Intent[] started = new Intent[1];
        LaunchActivity activity = launch(started);

        assertNull(started[0]);
        assertTrue(activity.mStatus.getText().toString().startsWith("Can't load the game"));
    }

    @Test
    public void aMissingLibraryOnTheServerShowsAnErrorAndStartsNothing() throws Exception {
        File root = folder.getRoot();
        // The configs are copied but 7/libhelloworld.so.zip is not, so only the archive request
        // fails, printed as status 404.
        for (String name : new String[] {"release.json", "mobile_versions.json", "100/cache.json"}) {
            File to = new File(root, name);
            to.getParentFile().mkdirs();
            Files.copy(new File(GameHost.SERVER_FOLDER, name).toPath(), to.toPath());
        }
        mServer = GameHost.startServer(root);
        Intent[] started = new Intent[1];
        LaunchActivity activity = launch(started);

        assertNull(started[0]);
        assertTrue(GameHost.output().contains("RESPONSE STATUS:\n404"));
        assertTrue(activity.mStatus.getText().toString().startsWith("Can't load the game"));
        assertFalse(new File(activity.getFilesDir(), "libhelloworld.so").exists());
    }

    @Test
    public void noServerShowsAnErrorAndStartsNothing() {
        // No server is started here, so the launcher's requests find nothing to connect to.
        Intent[] started = new Intent[1];
        LaunchActivity activity = launch(started);

        assertNull(started[0]);
        assertTrue(activity.mStatus.getText().toString().startsWith("Can't load the game"));
    }
}
