package com.evroza.booking.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import java.nio.file.Path;

import signage.standin.ContentServer;

/**
 * Starts the app as the host does, under Robolectric, against the stand-in content server:
 * Start SCREEN_FILE SECONDS [OUT_DIR]. The server answers for the screen file on
 * 127.0.0.1:$signage.server.port (8765) and pushes on the next port; the app's settings point at it.
 */
public final class Start {
    private Start() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: Start SCREEN_FILE SECONDS [OUT_DIR]");
            System.exit(2);
        }
        int port = Integer.parseInt(System.getProperty("signage.server.port", "8765"));
        ContentServer server = new ContentServer(Path.of(args[0]), port, true);
        server.start();
        System.setProperty("signage.api.url", "http://127.0.0.1:" + server.port() + "/api/");
        System.setProperty("signage.push.host", "127.0.0.1");
        System.setProperty("signage.push.port", String.valueOf(server.pushPort()));
        System.setProperty("signage.push.tls", "false");
        System.setProperty("signage.music.url", "http://127.0.0.1:" + server.port() + "/media/");
        System.setProperty("start.seconds", args[1]);
        System.setProperty("start.out", args.length > 2 ? args[2] : "target/start");
        Result result = JUnitCore.runClasses(StartRun.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        server.close();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
