package drm.util;

import java.io.File;

/**
 * The book type the rights check is made for, judged from the book's path and the files in its
 * folder: "phej", "hej", or "epub" (the names Asset.getBookType gives).
 */
public class BookTypeUtils {
    public static String getBookType(String path) {
        String type = typeOfName(new File(path).getName());
        if (type != null) {
            return type;
        }
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File f : files) {
                type = typeOfName(f.getName());
                if (type != null) {
                    return type;
                }
            }
        }
        return "epub";
    }

    private static String typeOfName(String name) {
        String lower = name.toLowerCase();
        if (lower.contains("phej")) {
            return "phej";
        }
        if (lower.endsWith(".hej") || lower.endsWith(".vhej")) {
            return "hej";
        }
        return null;
    }
}
