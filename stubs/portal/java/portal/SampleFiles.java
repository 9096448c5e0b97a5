package portal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The small files the portal stand-in hands out for download, made in memory: an EPUB 2 book
 * without DRM, a silent MP3 of about half a second, a text chapter and a zipped DAISY 2.02 book;
 * and one shipped beside portal.json: video.mp4, one second of black 64x48 H.264 video, made with
 * {@code ffmpeg -f lavfi -i color=c=black:s=64x48:r=5:d=1 -c:v libx264 -preset veryslow
 * -tune stillimage -pix_fmt yuv420p -movflags +faststart -map_metadata -1 -fflags +bitexact video.mp4}.
 */
final class SampleFiles {
    private SampleFiles() {
    }

    /** About 0.5 s of silence: MPEG-1 Layer III frames, 128 kbit/s, 44.1 kHz, mono. */
    static byte[] mp3() {
        int frameLength = 417; // 144 * 128000 / 44100, no padding
        int frames = 20;
        byte[] data = new byte[frameLength * frames];
        for (int i = 0; i < frames; i++) {
            int at = i * frameLength;
            data[at] = (byte) 0xFF;
            data[at + 1] = (byte) 0xFB;
            data[at + 2] = (byte) 0x90;
            data[at + 3] = (byte) 0xC4;
            // side information and main data stay zero: every granule decodes to silence
        }
        return data;
    }

    static byte[] mp4() throws IOException {
        try (InputStream in = SampleFiles.class.getResourceAsStream("/portal/video.mp4")) {
            return in.readAllBytes();
        }
    }

    static byte[] textChapter(String title, int chapter, String body) {
        String text = title + "\n第" + chapter + "章\n\n" + body + "\n";
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] epub(String id, String title, String author, String description) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            storeUncompressed(zip, "mimetype", "application/epub+zip".getBytes(StandardCharsets.US_ASCII));
            put(zip, "META-INF/container.xml",
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                    + "</rootfiles></container>");
            String t = Xml.escape(title);
            put(zip, "OEBPS/content.opf",
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"bookid\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                    + "<dc:title>" + t + "</dc:title><dc:creator>" + Xml.escape(author) + "</dc:creator>"
                    + "<dc:language>zh-TW</dc:language><dc:identifier id=\"bookid\">urn:portal:" + id + "</dc:identifier>"
                    + "</metadata><manifest>"
                    + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                    + "<item id=\"ch1\" href=\"chapter1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"ch2\" href=\"chapter2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "</manifest><spine toc=\"ncx\"><itemref idref=\"ch1\"/><itemref idref=\"ch2\"/></spine></package>");
            put(zip, "OEBPS/toc.ncx",
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">"
                    + "<head><meta name=\"dtb:uid\" content=\"urn:portal:" + id + "\"/></head>"
                    + "<docTitle><text>" + t + "</text></docTitle><navMap>"
                    + "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>第一章</text></navLabel><content src=\"chapter1.xhtml\"/></navPoint>"
                    + "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>第二章</text></navLabel><content src=\"chapter2.xhtml\"/></navPoint>"
                    + "</navMap></ncx>");
            put(zip, "OEBPS/chapter1.xhtml", xhtml(title, "第一章", description));
            put(zip, "OEBPS/chapter2.xhtml", xhtml(title, "第二章", "《" + title + "》由" + author + "著。本章為示範內容。"));
        }
        return bytes.toByteArray();
    }

    /** A DAISY 2.02 book: ncc.html at the root, one SMIL file, one text file and one MP3. */
    static byte[] daisy(String title, String author) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        String t = Xml.escape(title);
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, "ncc.html",
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head>"
                    + "<meta charset=\"utf-8\"/><title>" + t + "</title>"
                    + "<meta name=\"dc:title\" content=\"" + t + "\"/><meta name=\"dc:creator\" content=\"" + Xml.escape(author) + "\"/>"
                    + "<meta name=\"ncc:totalTime\" content=\"00:00:01\"/><meta name=\"ncc:tocItems\" content=\"2\"/></head><body>"
                    + "<h1 class=\"title\" id=\"h1\"><a href=\"01.smil#t1\">" + t + "</a></h1>"
                    + "<h2 id=\"h2\"><a href=\"01.smil#t2\">第一章</a></h2></body></html>");
            put(zip, "01.smil",
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?><smil><head><layout/></head><body><seq>"
                    + "<par id=\"t1\"><text src=\"content.html#h1\"/><audio src=\"01.mp3\" clip-begin=\"npt=0.000s\" clip-end=\"npt=0.250s\"/></par>"
                    + "<par id=\"t2\"><text src=\"content.html#h2\"/><audio src=\"01.mp3\" clip-begin=\"npt=0.250s\" clip-end=\"npt=0.500s\"/></par>"
                    + "</seq></body></smil>");
            put(zip, "content.html",
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + t
                    + "</title></head><body><h1 id=\"h1\">" + t + "</h1><h2 id=\"h2\">第一章</h2><p>示範內容。</p></body></html>");
            ZipEntry audio = new ZipEntry("01.mp3");
            zip.putNextEntry(audio);
            zip.write(mp3());
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static String xhtml(String title, String heading, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"zh-TW\"><head><title>" + Xml.escape(title)
                + "</title></head><body><h1>" + Xml.escape(heading) + "</h1><p>" + Xml.escape(body) + "</p></body></html>";
    }

    private static void put(ZipOutputStream zip, String name, String content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private static void storeUncompressed(ZipOutputStream zip, String name, byte[] content) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(content.length);
        entry.setCompressedSize(content.length);
        CRC32 crc = new CRC32();
        crc.update(content);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(content);
        zip.closeEntry();
    }
}
