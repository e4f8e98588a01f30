package com.mivazo.radio.bosna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Android's and the radio host's part around the app: the stand-in host, the bound player, time. */
final class AppHost {
    private AppHost() {
    }

    /** Starts stubs/HostServer.java on the host_domen port and waits until it listens. */
    static Process startHostServer() throws IOException {
        // Runs the single-file server with the test's own JVM; port 18080 must be the one in
        // host_domen.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/HostServer.java", "18080", "stubs/host").redirectErrorStream(true).start();
        // Blocks until the server prints its first line; null means it exited first.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        if (line == null || !line.contains("listening")) {
            server.destroy();
            throw new IOException("the host stand-in did not start: " + line);
        }
        return server;
    }

    /** The host stand-in for a test class: started before its tests, stopped after them. */
    static ExternalResource hostServer() {
        return new ExternalResource() {
            private Process server;

            @Override
            protected void before() throws IOException {
                server = startHostServer();
            }

            @Override
            protected void after() {
                // Runs after the last test of the class, even when a test failed.
                server.destroy();
            }
        };
    }

    /** Starts PlayerService and answers the app's bindService with it, as Android would. */
    static PlayerService startPlayerService() {
        // Calls onStartCommand with flags 0 and start id 1, as a started service would receive.
        PlayerService service = Robolectric.buildService(PlayerService.class).create().startCommand(0, 1).get();
        Application app = RuntimeEnvironment.getApplication();
        // From here on, the app's bindService for PlayerService is connected to this instance's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(new Intent(app, PlayerService.class)));
        return service;
    }

    /** Lets the main looper and real threads run until the condition holds, at most the given time. */
    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // Each pass sleeps 10 ms of real time and advances the main looper by 10 ms, so a task
        // posted 1 s ahead, like the pump, runs after about 100 passes.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean())
                return true;
        }
        // One last check after the deadline, so a condition met on the final pass still counts.
        return condition.getAsBoolean();
    }
}
