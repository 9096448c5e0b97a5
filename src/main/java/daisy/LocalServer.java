/*
 * serve resolves the request path against rootDir and answers 404 for anything that is not a file
 * under it. Otherwise it hands the file to serveFile, which sends the whole file or one byte
 * range. Every answer gets a CORS header, including the error answers.
 */
package daisy;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the app's external files folder over HTTP, so the DAISY player page can load a book's
 * ncc.html, SMIL and audio from http://host:port/&lt;bookId&gt;_DAISY_&lt;holdId&gt;/. Started and
 * stopped by lorlazo.LorlaZoService.
 */
public class LocalServer extends NanoHTTPD {
    public final File rootDir;
    public final boolean quiet;

    public LocalServer(Context context, String host, int port, boolean quiet) {
        super(host, port);
        this.rootDir = context.getExternalFilesDir(null);
        this.quiet = quiet;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        if (!quiet) {
            // Logging of each request is turned off by the quiet flag.
            System.out.println("LocalServer " + session.getMethod() + " " + uri);
        }
        Response response;
        try {
            // Canonicalizing resolves ".." segments, so a path such as "/../x" resolves outside
            // rootDir and fails the check below.
            File file = new File(rootDir, uri).getCanonicalFile();
            // Only files inside the root folder are served.
            if (!file.getPath().startsWith(rootDir.getCanonicalPath()) || !file.isFile()) {
                response = newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
            } else {
                // The header is looked up in lowercase because NanoHTTPD stores header names
                // lowercased.
                response = serveFile(file, session.getHeaders().get("range"));
            }
        } catch (IOException e) {
            response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, e.getMessage());
        }
        // The page itself is loaded from file:///android_asset, so it reads across origins.
        response.addHeader("Access-Control-Allow-Origin", "*");
        return response;
    }

    /**
     * A "bytes=start-end" range gives a 206 answer with that part, so the audio can seek.
     */
    public Response serveFile(File file, String range) throws IOException {
        String mime = NanoHTTPD.getMimeTypeForFile(file.getName());
        long length = file.length();
        long start = 0, end = length - 1;
        if (range != null && range.startsWith("bytes=")) {
            // The -1 limit keeps an empty trailing part: "bytes=500-" gives ["500", ""], so end
            // stays at the last byte, and "bytes=-500" is a suffix range.
            String[] parts = range.substring("bytes=".length()).split("-", -1);
            try {
                if (parts[0].length() > 0) {
                    start = Long.parseLong(parts[0]);
                    if (parts.length > 1 && parts[1].length() > 0) end = Long.parseLong(parts[1]);
                } else if (parts.length > 1 && parts[1].length() > 0) {
                    // A suffix range takes the last n bytes: with a 2000-byte file, "bytes=-500"
                    // gives start 1500.
                    start = Math.max(0, length - Long.parseLong(parts[1]));
                }
            } catch (NumberFormatException e) {
                // A malformed number falls back to the whole file, still sent as a 206 with a full
                // Content-Range.
                start = 0;
                end = length - 1;
            }
            if (start >= length) {
                Response response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, NanoHTTPD.MIME_PLAINTEXT, "");
                response.addHeader("Content-Range", "bytes */" + length);
                return response;
            }
            // The end is clamped to the last byte: for 1000 bytes, "bytes=900-2000" sends 900-999,
            // which is 100 bytes.
            if (end >= length) end = length - 1;
            FileInputStream input = new FileInputStream(file);
            input.skip(start);
            // The declared length is the inclusive span end - start + 1.
            Response response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, input, end - start + 1);
            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
            response.addHeader("Accept-Ranges", "bytes");
            return response;
        }
        // With no range header, or one not starting with "bytes=", the whole file is sent as 200.
        Response response = newFixedLengthResponse(Response.Status.OK, mime, new FileInputStream(file), length);
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }
}
