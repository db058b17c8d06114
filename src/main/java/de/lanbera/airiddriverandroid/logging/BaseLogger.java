package de.lanbera.airiddriverandroid.logging;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocketFactory;

/**
 * Writes log entries to logcat while enabled and, after connect(), also as lines of text to a
 * remote log viewer. All network work runs on one background thread, in the order written.
 */
public class BaseLogger {

    private final String client;
    private volatile boolean enabled;
    private ExecutorService sender;
    private Writer remote;

    protected BaseLogger(Context context) {
        this.client = context.getPackageName();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Opens the connection to host:port (TLS when ssl is set). Until it is open, or after it
     * fails, entries go to logcat only.
     */
    public synchronized void connect(String host, int port, boolean ssl) {
        if (sender == null) {
            sender = Executors.newSingleThreadExecutor();
        }
        sender.execute(() -> {
            try {
                Socket socket = ssl ? SSLSocketFactory.getDefault().createSocket(host, port) : new Socket(host, port);
                remote = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                send("client: " + client);
            } catch (IOException e) {
                Log.w("BaseLogger", "remote log " + host + ":" + port + " not reachable: " + e);
            }
        });
    }

    protected void logWithSource(String fileName, int lineNumber, String method, String tag, int priority, String message) {
        write(priority, tag, "(" + fileName + ":" + lineNumber + ") " + method + " " + message);
    }

    protected void logWithoutSource(String tag, int priority, String message) {
        write(priority, tag, message);
    }

    protected void writeMark(String message) {
        write(Log.INFO, "Log mark", "===== " + message + " =====");
    }

    private void write(int priority, String tag, String text) {
        if (!enabled) {
            return;
        }
        Log.println(priority, tag, text);
        synchronized (this) {
            if (sender != null) {
                sender.execute(() -> send(tag + ": " + text));
            }
        }
    }

    private void send(String line) {
        if (remote == null) {
            return;
        }
        try {
            remote.write(line + "\n");
            remote.flush();
        } catch (IOException e) {
            remote = null;
        }
    }
}
