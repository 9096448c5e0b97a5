package com.radaee.pdf;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Radaee PDF SDK's document. OpenMem reads the first /MediaBox of the PDF bytes
 * for the page size (PDF units); the pages it hands out render blank (see Page).
 */
public class Document {
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*(-?[0-9.]+)\\s+(-?[0-9.]+)\\s+(-?[0-9.]+)\\s+(-?[0-9.]+)\\s*\\]");

    private float width, height;
    private boolean opened;

    /** 0 on success, -1 when the bytes hold no PDF page box. */
    public int OpenMem(byte[] data, String password) {
        if (data == null) return -1;
        Matcher m = MEDIA_BOX.matcher(new String(data, StandardCharsets.ISO_8859_1));
        if (!m.find()) return -1;
        width = Float.parseFloat(m.group(3)) - Float.parseFloat(m.group(1));
        height = Float.parseFloat(m.group(4)) - Float.parseFloat(m.group(2));
        opened = true;
        return 0;
    }

    public int GetPageCount() {
        return opened ? 1 : 0;
    }

    public Page GetPage(int index) {
        return opened && index == 0 ? new Page(width, height) : null;
    }

    public float GetPageWidth(int index) {
        return width;
    }

    public float GetPageHeight(int index) {
        return height;
    }

    public void Close() {
        opened = false;
    }
}
