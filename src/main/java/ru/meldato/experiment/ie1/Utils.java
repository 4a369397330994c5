/*
 * Static helpers shared by the app: logging to logcat and Firebase Crashlytics, toasts and dialogs
 * shown through the static IEGameActivity.__this, copying arrays into collections, joining sets,
 * random numbers, wall-clock seconds, character counting, and converting Java values into types
 * org.json accepts. The UI helpers need IEGameActivity.__this to be set before they are called.
 */
package ru.meldato.experiment.ie1;

import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {
    private static final Random sRandom = new Random();

    /**
     * Writes to logcat at the given level and always adds a line to the Crashlytics log. A level
     * other than DEBUG, INFO, WARN or ERROR skips logcat and leaves the prefix empty. Example:
     * logCL(Log.WARN, "Net", "timeout") logs "W/Net: timeout".
     */
    public static void logCL(int loglevel, String tag, String message) {
        String message_type = "";
        switch (loglevel) {
            case Log.DEBUG:
                Log.d(tag, message);
                message_type = "D/";
                break;
            case Log.INFO:
                Log.i(tag, message);
                message_type = "I/";
                break;
            case Log.WARN:
                Log.w(tag, message);
                message_type = "W/";
                break;
            case Log.ERROR:
                Log.e(tag, message);
                message_type = "E/";
                break;
        }
        FirebaseCrashlytics.getInstance().log(String.format("%s%s: %s", message_type, tag, message));
    }

    public static void logException(Throwable exception) {
        // Recorded as a non-fatal report. Nothing goes to logcat.
        FirebaseCrashlytics.getInstance().recordException(exception);

    }

    public static void showMessageBox(final String title, final String msg) {
        Utils.log("===============================================");
        Utils.log("Utils::showMessageBox  " + title + "  |  " + msg);
        Utils.log("===============================================");

        IEGameActivity.__this.showDialog(title, msg);
    }

    public static void showMessageBoxError(final String msg) {
        IEGameActivity.__this.showDialog("Error", msg);
    }

    public static void log(String msg) {
        // Logs to logcat only, at debug level under a fixed tag, with no Crashlytics entry.
        Log.d("lost", msg);
    }

    public static void allToList(Object[] array, List list) {
        // A null array does nothing. Elements are appended in array order.
        if (array == null)
            return;
        for (int i = 0; i < array.length; ++i) {
            list.add(array[i]);
        }
    }

    public static void all2Set(Object[] array, Set set) {
        if (array == null)
            return;
        for (int i = 0; i < array.length; ++i) {
            set.add(array[i]);
        }
    }

    /**
     * Items appear in the set's iteration order, with the separator only between them. An empty
     * set gives "" and a null set gives null. Example: {"a","b"} with ',' can give "a,b".
     */
    public static String set2String(Set set, char separator) {
        if (set == null)
            return null;

        StringBuilder val = new StringBuilder();

        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            val.append(iterator.next().toString());
            if (iterator.hasNext()) {
                val.append(separator);
            }
        }

        return val.toString();
    }

    public static void showToast(final String msg) {
        if (msg == null) {
            return;
        }

        log(msg);

        // The toast is posted to the UI thread, so this can be called from any thread.
        IEGameActivity.__this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(IEGameActivity.__this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Both ends are inclusive: IRandom(1, 6) gives 1..6. It needs max >= min, and a span past
     * Integer.MAX_VALUE overflows and throws.
     */
    public static int IRandom(int min, int max) {
        return sRandom.nextInt(max - min + 1) + min;
    }

    public static double time() {
        // Seconds since the epoch with a millisecond fraction. Example: 1500 ms gives 1.5.
        return System.currentTimeMillis() / 1000.0;
    }

    /**
     * Example: countOccurrences("a,b,c", ',') returns 2.
     */
    public static int countOccurrences(String string, char character) {
        int res = 0;
        for (int i = 0; i < string.length(); ++i) {
            if (string.charAt(i) == character) {
                res++;
            }
        }
        return res;
    }

    public static Object jsonWrap(Object input) {
        if (input == null) return null;
        if (input instanceof JSONArray || input instanceof JSONObject) {
            return input;
        }
        // org.json's JSONObject.NULL is equal to null, so this branch returns that marker
        // unchanged.
        if (input.equals(null)) {
            return input;
        }
        try {
            if (input instanceof Collection) {
                return new JSONArray((Collection<?>) input);
            } else if (input.getClass().isArray()) {
                // Arrays of any element type, primitive ones included, go through JSONArray's
                // array constructor.
                return new JSONArray(input);
            } else if (input instanceof Map) {
                return new JSONObject((Map<?, ?>) input);
            } else if (input instanceof Boolean
                    || input instanceof Byte
                    || input instanceof Character
                    || input instanceof Double
                    || input instanceof Float
                    || input instanceof Integer
                    || input instanceof Long
                    || input instanceof Short
                    || input instanceof String) {
                return input;
            } else if (input.getClass().getPackage().getName().startsWith("java.")) {
                return input.toString();
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
