package ru.meldato.experiment;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;

/**
 * The host's side for tests and the start: the game server stand-in on port 80, the lines the
 * native stand-in prints, and the main looper run until something happens.
 */
public class GameHost {

    public static final File SERVER_FOLDER = new File("target/server");

    private static final PrintStream sOut = System.out;
    private static ByteArrayOutputStream sLines = new ByteArrayOutputStream();

    public static GameServer startServer(File folder) throws IOException {
        return new GameServer(folder, 80);
    }

    /** Starts a fresh capture of what is printed, still passing it on to the console. */
    public static void captureOutput() {
        sLines = new ByteArrayOutputStream();
        final ByteArrayOutputStream lines = sLines;
        System.setOut(new PrintStream(new java.io.OutputStream() {
            @Override
            public synchronized void write(int b) {
                lines.write(b);
                sOut.write(b);
            }
        }, true));
    }

    public static String output() {
        synchronized (sLines) {
            return sLines.toString();
        }
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Runs the main looper until the native stand-in (or anyone) printed the line. */
    public static boolean awaitLine(String line) {
        return runUntil(() -> output().contains(line), 5000);
    }
}
