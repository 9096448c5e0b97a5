package portal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Sits in front of the HttpServer. Several tasks of the app put query values into the URL without
 * encoding them (Chinese keywords, file URLs); a client then sends raw UTF-8 bytes or spaces in the
 * request line, which the real portal accepts but com.sun.net.httpserver refuses with 400. This
 * relay percent-encodes such bytes in the request target, asks for "Connection: close" so that every
 * connection carries one request, and then copies the bytes both ways unchanged.
 */
final class RequestLineRelay {
    private final ServerSocket socket;
    private final int backendPort;
    private volatile boolean running = true;

    RequestLineRelay(int port, int backendPort) throws IOException {
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.backendPort = backendPort;
        Thread accept = new Thread(this::acceptLoop, "portal-relay");
        accept.setDaemon(true);
        accept.start();
    }

    int port() {
        return socket.getLocalPort();
    }

    void close() {
        running = false;
        try {
            socket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket client = socket.accept();
                Thread t = new Thread(() -> serve(client), "portal-relay-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client; Socket backend = new Socket(InetAddress.getLoopbackAddress(), backendPort)) {
            InputStream in = c.getInputStream();
            byte[] head = readHead(in);
            if (head == null) {
                return;
            }
            OutputStream toBackend = backend.getOutputStream();
            toBackend.write(rewrite(head));
            toBackend.flush();
            Thread upload = new Thread(() -> copy(in, toBackend), "portal-relay-body");
            upload.setDaemon(true);
            upload.start();
            copy(backend.getInputStream(), c.getOutputStream());
        } catch (IOException ignored) {
            // the client or the server went away
        }
    }

    /** The request line and headers, up to and including the empty line. */
    private static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        int state = 0;
        while ((b = in.read()) != -1) {
            head.write(b);
            state = (b == '\r' && (state == 0 || state == 2)) || (b == '\n' && (state == 1 || state == 3)) ? state + 1 : 0;
            if (state == 4) {
                return head.toByteArray();
            }
        }
        return null;
    }

    private static byte[] rewrite(byte[] head) {
        String text = new String(head, StandardCharsets.ISO_8859_1);
        int lineEnd = text.indexOf("\r\n");
        String line = text.substring(0, lineEnd);
        int first = line.indexOf(' ');
        int last = line.lastIndexOf(' ');
        StringBuilder out = new StringBuilder();
        if (first > 0 && last > first) {
            out.append(line, 0, first + 1).append(encodeTarget(line.substring(first + 1, last))).append(line.substring(last));
        } else {
            out.append(line);
        }
        out.append("\r\n");
        for (String header : text.substring(lineEnd + 2).split("\r\n")) {
            if (!header.isEmpty() && !header.toLowerCase().startsWith("connection:")) {
                out.append(header).append("\r\n");
            }
        }
        out.append("Connection: close\r\n\r\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Percent-encodes bytes a URI may not hold: non-ASCII, controls, space and a few marks; keeps valid %XX. */
    private static String encodeTarget(String target) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < target.length(); i++) {
            char c = target.charAt(i);
            boolean validEscape = c == '%' && i + 2 < target.length() && isHex(target.charAt(i + 1)) && isHex(target.charAt(i + 2));
            if (c > 0x7E || c <= 0x20 || "\"<>\\^`{|}".indexOf(c) >= 0 || (c == '%' && !validEscape)) {
                out.append(String.format("%%%02X", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    private static void copy(InputStream in, OutputStream out) {
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // connection closed
        }
    }
}
