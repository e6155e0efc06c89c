/*
 * Collects the game-side JNI calls that the shadow classes report through record, in arrival
 * order, in one static list guarded by its own lock, so worker threads and the test thread can
 * share it. A test clears the list, drives the code, then awaits or takes a call by name while
 * settle pumps the main Looper. The all method renders whatever is left for failure messages.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The game's side of the JNI bridge under Robolectric: the shadows record each native call here
 * and print it.
 */
public final class NativeCalls {
    /**
     * Each entry holds the call name at index 0 followed by its arguments; the list is static, so
     * calls carry over between tests until clear runs.
     */
    private static final List<Object[]> calls = new ArrayList<>();

    private NativeCalls() {
    }

    static void record(String name, Object... args) {
        System.out.println("native " + name + Arrays.toString(args));
        synchronized (calls) {
            // Packs the name and the arguments into one array, e.g. record("x", 1, "a") stores
            // {"x", 1, "a"}.
            Object[] call = new Object[args.length + 1];
            call[0] = name;
            System.arraycopy(args, 0, call, 1, args.length);
            calls.add(call);
        }
    }

    /** Removes and returns the arguments of the first call of that name, or null. */
    public static Object[] take(String name) {
        synchronized (calls) {
            for (Object[] call : calls) {
                if (call[0].equals(name)) {
                    calls.remove(call);
                    return Arrays.copyOfRange(call, 1, call.length);
                }
            }
        }
        return null;
    }

    /** Runs the main Looper until a call of that name arrives (10 s at most); returns its arguments. */
    public static Object[] await(String name) {
        // 1000 rounds of at least 10 ms each give the roughly 10 s limit; each round checks for
        // the call before pumping the Looper again.
        for (int i = 0; i < 1000; i++) {
            Object[] args = take(name);
            if (args != null) {
                return args;
            }
            settle(10);
        }
        throw new AssertionError("no native call " + name + " in " + all());
    }

    /** Runs the main Looper for that long, so worker threads can post their answers. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    public static List<String> all() {
        List<String> names = new ArrayList<>();
        synchronized (calls) {
            for (Object[] call : calls) {
                names.add(call[0] + Arrays.toString(Arrays.copyOfRange(call, 1, call.length)));
            }
        }
        return names;
    }

    public static void clear() {
        synchronized (calls) {
            calls.clear();
        }
    }
}
