package config;

/**
 * Process-wide settings of the page-image reader: whether the page files are PDF pages (rendered
 * through the PDF renderer), the size of one page slot, and the screen size in pixels.
 */
public class ReaderConfig {
    public static boolean isPdf;
    public static int pageWidth;
    public static int pageHeight;
    public static int screenWidth;
    public static int screenHeight;
}
