package portal;

/**
 * A small XML writer for the portal stand-in. It writes no whitespace between elements, because
 * several parsers of the app read a text node as an element (ClassificationList.asp) or keep only
 * the text after the last start tag.
 */
final class Xml {
    private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    private final java.util.ArrayDeque<String> open = new java.util.ArrayDeque<>();
    private boolean inStartTag;

    /** Opens an element; attrs are name, value pairs (a null value leaves the attribute out). */
    Xml open(String name, Object... attrs) {
        closeStartTag();
        sb.append('<').append(name);
        for (int i = 0; i + 1 < attrs.length; i += 2) {
            if (attrs[i + 1] != null) {
                sb.append(' ').append(attrs[i]).append("=\"").append(escape(String.valueOf(attrs[i + 1]))).append('"');
            }
        }
        open.push(name);
        inStartTag = true;
        return this;
    }

    Xml close() {
        String name = open.pop();
        if (inStartTag) {
            sb.append("/>");
            inStartTag = false;
        } else {
            sb.append("</").append(name).append('>');
        }
        return this;
    }

    Xml text(Object text) {
        closeStartTag();
        sb.append(escape(text == null ? "" : String.valueOf(text)));
        return this;
    }

    Xml cdata(Object text) {
        closeStartTag();
        sb.append("<![CDATA[").append(text == null ? "" : String.valueOf(text).replace("]]>", "]]]]><![CDATA[>")).append("]]>");
        return this;
    }

    /** A leaf element with text; a null text gives an empty element. */
    Xml leaf(String name, Object text, Object... attrs) {
        open(name, attrs);
        if (text != null) {
            text(text);
        }
        return close();
    }

    /** A leaf element whose text is a CDATA section. */
    Xml leafCdata(String name, Object text, Object... attrs) {
        return open(name, attrs).cdata(text).close();
    }

    @Override
    public String toString() {
        while (!open.isEmpty()) {
            close();
        }
        return sb.toString();
    }

    private void closeStartTag() {
        if (inStartTag) {
            sb.append('>');
            inStartTag = false;
        }
    }

    static String escape(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
