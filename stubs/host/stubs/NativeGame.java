/*
 * Stand-in for the native game, the C++ code behind every native method: the Game* shadows hand
 * each native callback to this record, which keeps its name and arguments in order and prints it.
 */
package stubs;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public final class NativeGame {

    /** One native callback: its name and arguments. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        public Object arg(int index) {
            return args[index];
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                text.append(i == 0 ? "" : ", ").append(arg instanceof byte[] ? ((byte[]) arg).length + " bytes" : arg);
            }
            return text.append(')').toString();
        }
    }

    private static final List<Call> calls = new ArrayList<>();

    private NativeGame() {
    }

    static void record(String name, Object... args) {
        Call call = new Call(name, args);
        synchronized (calls) {
            calls.add(call);
        }
        System.out.println("native game <- " + call);
    }

    public static List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    public static List<String> names() {
        List<String> names = new ArrayList<>();
        for (Call call : calls()) {
            names.add(call.name);
        }
        return names;
    }

    public static void clear() {
        synchronized (calls) {
            calls.clear();
        }
    }

    /**
     * Runs the main looper and its clock for this long, giving the other threads time as well.
     */
    public static void runFor(long millis) {
        for (long passed = 0; passed < millis; passed += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Runs as runFor until the callback has come, and returns its latest call; fails after five
     * seconds of the main looper's time.
     */
    public static Call await(String name) {
        for (int step = 0; step < 500; step++) {
            Call call = latest(name);
            if (call != null) {
                return call;
            }
            runFor(10);
        }
        throw new AssertionError(name + " never came; the native game got " + calls());
    }

    private static Call latest(String name) {
        List<Call> all = calls();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).name.equals(name)) {
                return all.get(i);
            }
        }
        return null;
    }
}
