package app.io;

import crypto.DrmConstants;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.codec.binary.Hex;

/**
 * Reads the DRM header of a book. A protected book carries a file in the box layout of a DRM
 * content file: 4-byte big-endian size and 4-byte type per box, the first box DrmConstants
 * .fileTypeBox ("ftyp"); the header is the body of the DrmConstants.drmHeaderType ("hdcf") box.
 * The path is such a file, or a book folder whose own files and JALTETIX/ files are searched.
 */
public class EpubReader {
    private final String path;

    public EpubReader(String path) {
        this.path = path;
    }

    /**
     * Returns the header as hex text, or null when no file under the path has one.
     */
    public String readHdfValue() {
        File file = new File(path);
        if (file.isFile()) {
            return readBox(file);
        }
        String value = readFolder(file);
        if (value == null) {
            value = readFolder(new File(file, "JALTETIX"));
        }
        return value;
    }

    private String readFolder(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        for (File f : files) {
            if (f.isFile()) {
                String value = readBox(f);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    private String readBox(File file) {
        long length = file.length();
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            long offset = 0;
            boolean first = true;
            while (offset + 8 <= length) {
                long size = in.readInt() & 0xffffffffL;
                byte[] type = new byte[4];
                in.readFully(type);
                String typeName = new String(type, "ISO-8859-1");
                if (first && !DrmConstants.fileTypeBox.equals(typeName)) {
                    return null;
                }
                first = false;
                if (size < 8 || offset + size > length) {
                    return null;
                }
                if (DrmConstants.drmHeaderType.equals(typeName)) {
                    byte[] body = new byte[(int) (size - 8)];
                    in.readFully(body);
                    return new String(Hex.encodeHex(body));
                }
                in.skipBytes((int) (size - 8));
                offset += size;
            }
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.toString();
                }
            }
        }
    }
}
