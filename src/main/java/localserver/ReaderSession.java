/*
 * Configured through setters before requests arrive: the root folder, the DRM helper, and the
 * token. Each request maps the URI onto the root folder. It answers 404 for a URI containing "..",
 * a directory, or a missing file, and 500 with the exception message if reading fails. Otherwise
 * it sends the whole file in one fixed-length response, with the DRM-converted bytes preferred
 * over the raw bytes.
 */
package localserver;

import com.jaltetix.drm.agent.domain.DrmConvertedStatus;
import com.ralrelix.domain.AbstractDRMHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

import fi.iki.elonen.NanoHTTPD;

import org.apache.commons.io.FileUtils;

/**
 * The web readers' local file server: http://host:port/<path> answers with the file
 * <rootFolder>/<path>, passed through the DRM helper's convertFile under the current token. When
 * the helper gives nothing back, the file's own bytes are served (a book without DRM). The reader
 * pages are file:// pages, so every answer allows any origin.
 */
public class ReaderSession extends NanoHTTPD {

    /**
     * A null root is stored as "", so new File(rootFolder, uri) never receives a null parent.
     */
    private String rootFolder = "";
    private AbstractDRMHelper drmHelper;
    private boolean epub;
    private String token;
    /**
     * When true, failures are still answered but their stack traces are not printed.
     */
    private final boolean quiet;

    public ReaderSession(String host, int port, boolean quiet) {
        super(host, port);
        this.quiet = quiet;
    }

    public static ReaderSession create(String host, int port, boolean quiet) {
        return new ReaderSession(host, port, quiet);
    }

    public void setRootFolder(String rootFolder) {
        this.rootFolder = rootFolder == null ? "" : rootFolder;
    }

    public void setDrmHelper(AbstractDRMHelper drmHelper) {
        this.drmHelper = drmHelper;
    }

    public void setEpub(boolean epub) {
        this.epub = epub;
    }

    public boolean isEpub() {
        return epub;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public void start() throws IOException {
        // A second start on a running server does nothing. The false argument makes NanoHTTPD's
        // listener a non-daemon thread.
        if (!isAlive()) super.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
    }

    @Override
    public Response serve(IHTTPSession session) {
        Response response;
        try {
            String uri = session.getUri();
            // The URI begins with "/", so root "/books/a" and "/OEBPS/c1.xhtml" give
            // /books/a/OEBPS/c1.xhtml.
            File file = new File(rootFolder, uri);
            if (uri.contains("..") || !file.isFile()) {
                response = newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
            } else {
                byte[] data = read(file);
                // The MIME type is taken from the file name, and the length is that of the bytes
                // actually served, which may be the converted ones.
                response = newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()),
                        new ByteArrayInputStream(data), data.length);
            }
        } catch (Exception e) {
            if (!quiet) e.printStackTrace();
            // String.valueOf turns a null message into the text "null", so the body is never null.
            response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, String.valueOf(e.getMessage()));
        }
        // Added after both branches, so 404 and 500 answers also carry it.
        response.addHeader("Access-Control-Allow-Origin", "*");
        return response;
    }

    private byte[] read(File file) throws IOException {
        // Conversion is tried only with both a helper and a token. If it throws, or yields no
        // status or no data, the raw file is read instead.
        if (drmHelper != null && token != null) {
            try {
                DrmConvertedStatus status = drmHelper.convertFile(token, file.getAbsolutePath());
                if (status != null && status.getData() != null) return status.getData();
            } catch (Exception e) {
                if (!quiet) e.printStackTrace();
            }
        }
        return FileUtils.readFileToByteArray(file);
    }
}
