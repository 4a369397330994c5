/*
 * Checks that the ie1 and ie2 HttpRequest.get both return a multi-byte UTF-8 body intact. They
 * must also return an empty string when a server accepts the connection but never answers before
 * the timeout.
 */
package ru.meldato.experiment;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gameserver.GameServer;

/** The ie1 and ie2 requests that the launcher and the game's calls rest on. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aBodyIsDecodedWholeAndASilentServerEndsAtTheTimeout() throws Exception {
        // One ASCII byte and then 1500 two-byte characters make 3001 bytes, an odd count, so a
        // decoder that cuts the body at buffer boundaries would split a character.
        StringBuilder text = new StringBuilder("a");
        for (int i = 0; i < 1500; i++) {
            text.append('\u00e9');
        }
        Files.write(folder.newFile("body.txt").toPath(), text.toString().getBytes("UTF-8"));
        GameServer server = GameHost.startServer(folder.getRoot());
        try {
            assertEquals(text.toString(), ru.meldato.experiment.ie1.HttpRequest.get("http://127.0.0.1/body.txt"));
            assertEquals(text.toString(), ru.meldato.experiment.ie2.HttpRequest.get("http://127.0.0.1/body.txt"));
        } finally {
            server.stop();
        }

        // Port 0 takes a free port. The socket never calls accept, yet connections queue in its
        // backlog, so each get with a 500 ms timeout waits and then gives up. The two calls run in
        // parallel and are joined for at most 5 s each.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            AtomicReference<String> ie1 = new AtomicReference<String>();
            AtomicReference<String> ie2 = new AtomicReference<String>();
            Thread first = new Thread(() -> ie1.set(ru.meldato.experiment.ie1.HttpRequest.get(url, 500)));
            Thread second = new Thread(() -> ie2.set(ru.meldato.experiment.ie2.HttpRequest.get(url, 500)));
            first.start();
            second.start();
            first.join(5000);
            second.join(5000);
            assertEquals("", ie1.get());
            assertEquals("", ie2.get());
        }
    }
}
