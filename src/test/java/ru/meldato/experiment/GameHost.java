package ru.meldato.experiment;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;

/**
 * The host's side for tests and the start: the game server stand-in on port 80, the lines the
 * native stand-in prints, and the main looper run until something happens.
 */
public class GameHost {

    /**
     * The server files the launcher tests download from.
     */
    public static final File SERVER_FOLDER = new File("target/server");

    /**
     * The console stream taken before any capture replaces System.out, so captured output still
     * reaches it and never loops into itself.
     */
    private static final PrintStream sOut = System.out;
    private static ByteArrayOutputStream sLines = new ByteArrayOutputStream();

    public static GameServer startServer(File folder) throws IOException {
        return new GameServer(folder, 80);
    }

    /** Starts a fresh capture of what is printed, still passing it on to the console. */
    public static void captureOutput() {
        sLines = new ByteArrayOutputStream();
        // The stream writes into the buffer of its own capture, even after a later call replaces
        // sLines.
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

    /**
     * A new process for each test: every singleton of the app and its stand-ins (a static field
     * holding its own class) is cleared, as a fresh start of the app would find them.
     */
    public static void freshProcess() throws Exception {
        // the last test's GL thread ends with its process
        org.cocos2dx.lib.Cocos2dxGLSurfaceView view = org.cocos2dx.lib.Cocos2dxGLSurfaceView.getInstance();
        if (view != null) {
            // Private field, set by reflection; a rename makes freshProcess throw.
            Field running = view.getClass().getDeclaredField("mRunning");
            running.setAccessible(true);
            running.set(view, false);
        }
        Path classes = Paths.get("target/classes");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(classes)) {
            files = walk.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
        }
        for (Path file : files) {
            String name = classes.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
            // Only the app's, Facebook's and cocos2d-x classes are cleared; library and test
            // classes stay as they are.
            if (!name.startsWith("ru.") && !name.startsWith("com.facebook") && !name.startsWith("org.cocos2dx")) {
                continue;
            }
            // Loaded without initializing, so walking the classes runs no static initializer.
            Class<?> cls = Class.forName(name, false, GameHost.class.getClassLoader());
            for (Field field : cls.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Only static non-final fields holding the class itself or a subtype, e.g.
                // LostTapjoy.__this; a static boolean or a final constant keeps its value.
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && cls.isAssignableFrom(field.getType())
                        && !field.getType().equals(Object.class)) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** The process-wide instance a class keeps in its static __this. */
    public static Object singleton(Class<?> cls) throws ReflectiveOperationException {
        Field field = cls.getDeclaredField("__this");
        field.setAccessible(true);
        return field.get(null);
    }

    /** Puts the game library where the launcher downloads it and gives its path. */
    public static String installLibrary(android.content.Context context) throws IOException {
        File library = new File(context.getFilesDir(), "libhelloworld.so");
        Files.copy(Paths.get("target/native/libhelloworld.so"), library.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return library.getPath();
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        // The timeout is real time: each round advances the looper 10 ms of fake time and sleeps
        // 10 ms so background threads can progress.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
        // One last check, so a condition met during the last sleep still counts.
        return condition.getAsBoolean();
    }

    /** What was logged under the tag, one message a line. */
    public static String loggedBy(String tag) {
        StringBuilder messages = new StringBuilder();
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag(tag)) {
            messages.append(item.msg).append('\n');
        }
        return messages.toString();
    }

    /** How many times the line was printed. */
    public static int count(String line) {
        // The quoted line is matched literally, and -1 keeps trailing empties, so a match at the
        // very end counts: "ab ab" with "ab" splits into 3 parts, giving 2.
        return output().split(java.util.regex.Pattern.quote(line), -1).length - 1;
    }

    /** The game screen sent the native side its scale, horizontal dpi over 150, not packed. */
    public static void assertScaleSent(android.app.Activity activity) {
        org.junit.Assert.assertTrue(awaitLine("nativeSetScale("));
        // Matches e.g. "nativeSetScale(1.6, false)"; the false is the "not packed" flag.
        java.util.regex.Matcher scale = java.util.regex.Pattern.compile("nativeSetScale\\(([0-9.e+-]+), false\\)").matcher(output());
        org.junit.Assert.assertTrue(scale.find());
        org.junit.Assert.assertEquals(activity.getResources().getDisplayMetrics().xdpi / 150, Float.parseFloat(scale.group(1)), 1e-4);
    }

    /** Makes the call on the screen's GL thread, as the game's native code does, then runs what it posted to the main looper. */
    public static void onGlThread(org.cocos2dx.lib.Cocos2dxActivity activity, Runnable call) {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        activity.runOnGLThread(() -> {
            try {
                call.run();
            } finally {
                done.countDown();
            }
        });
        // Waits up to 5 s for the GL thread, then runs whatever the call posted to the main
        // looper.
        runUntil(() -> done.getCount() == 0, 5000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the native stand-in (or anyone) printed the line. */
    public static boolean awaitLine(String line) {
        // Gives up after 5 s.
        return runUntil(() -> output().contains(line), 5000);
    }
}
