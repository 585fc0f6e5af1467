/*
 * Shared helpers for the Robolectric tests. They start two local HTTP servers as child processes
 * once per JVM, waiting until each port accepts connections. They launch MainActivity through
 * Robolectric and keep its controller, select tabs by title, and poll a condition while draining
 * the main looper. startApp calls startServers itself, so tests need only startApp.
 */
package com.sport.sport24;

import com.appyet.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/** Starts the stub servers once per test JVM, starts the app, and waits for background work. */
public final class TestSupport {
    /**
     * Fixed ports: each server command below is given the same number that start then polls.
     */
    public static final int FORUM_PORT = 18080;
    public static final int FEED_PORT = 18081;
    /**
     * Read and set only inside synchronized startServers, so concurrent callers start the servers
     * at most once.
     */
    private static boolean started;
    /** The last app started, for an activity restart. */
    public static ActivityController<MainActivity> controller;

    private TestSupport() {
    }

    public static synchronized void startServers() {
        if (started)
            return;
        // Serves the files under stubs/feeds, bound to loopback to match the address that start
        // polls.
        start(FEED_PORT, "python3", "-m", "http.server", String.valueOf(FEED_PORT), "--bind", "127.0.0.1", "--directory", "stubs/feeds");
        start(FORUM_PORT, "python3", "stubs/forum/forum_server.py", String.valueOf(FORUM_PORT));
        started = true;
    }

    /**
     * Spawns the command with its output discarded, then tries to connect every 50 ms, each
     * attempt with a 200 ms timeout, until one succeeds; it gives up after 15 s, or as soon as the
     * process exits, with an IllegalStateException naming the port and command.
     */
    private static void start(int port, String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // The shutdown hook destroys the child process when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            long end = System.currentTimeMillis() + 15000;
            while (true) {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
                    return;
                } catch (IOException notYet) {
                    // A dead process fails at once rather than after the full 15 s.
                    if (!process.isAlive() || System.currentTimeMillis() > end)
                        throw new IllegalStateException("stub server on port " + port + " did not start: " + String.join(" ", command));
                    Thread.sleep(50);
                }
            }
        } catch (IOException | InterruptedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Starts the stub servers and the app's launcher activity. */
    public static MainActivity startApp() {
        startServers();
        // setup drives the activity through create, start and resume; idling the main looper then
        // runs work posted during startup.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Selects the bottom navigation entry with this title, as a tap would, which opens its screen. */
    public static void selectNavigation(MainActivity activity, String title) {
        TabLayout navigation = activity.findViewById(R.id.main_navigation);
        for (int i = 0; i < navigation.getTabCount(); i++) {
            // contentEquals compares with the tab's CharSequence text; only the first matching tab
            // is selected, and no match throws.
            if (title.contentEquals(navigation.getTabAt(i).getText())) {
                navigation.getTabAt(i).select();
                return;
            }
        }
        throw new IllegalArgumentException("No navigation entry " + title);
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void waitUntil(BooleanSupplier condition) {
        // The condition is checked before each sleep, so one that already holds returns without
        // idling; otherwise each round sleeps 20 ms so background threads can progress, then runs
        // what they posted, failing once 20 s have passed.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met within 20 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
