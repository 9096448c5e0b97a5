package app.welderia;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits a text into clauses (ended by a comma, enumeration comma, semicolon, colon or a sentence
 * end) and sentences (ended by 。！？!? or a line break). Inside a sentence the clauses are joined
 * by ",", the form normalizeSentence gives, so "A,B" of two clauses is found in their sentence.
 * Files and streams are read as UTF-8; a read failure gives null.
 */
public class TextSplitter {

    public static final String SENTENCE_ENDS = "。！？!?\n\r";
    public static final String CLAUSE_ENDS = "，,、；;：:";

    public static List<String> splitClauses(String text) {
        List<String> clauses = new ArrayList<String>();
        for (String sentence : splitSentences(text)) {
            for (String clause : sentence.split(",")) {
                if (clause.length() > 0) {
                    clauses.add(clause);
                }
            }
        }
        return clauses;
    }

    public static List<String> splitSentences(String text) {
        List<String> sentences = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (SENTENCE_ENDS.indexOf(c) >= 0) {
                addSentence(sentences, current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        addSentence(sentences, current.toString());
        return sentences;
    }

    public static void addSentence(List<String> sentences, String text) {
        String sentence = normalizeSentence(text);
        if (sentence.length() > 0) {
            sentences.add(sentence);
        }
    }

    /**
     * Trims the text, drops blanks, turns each clause mark into "," and removes empty clauses and
     * the sentence-end marks: " 你好，世界。" gives "你好,世界". Null gives "".
     */
    public static String normalizeSentence(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c) || c == '\u3000' || SENTENCE_ENDS.indexOf(c) >= 0) {
                continue;
            }
            if (CLAUSE_ENDS.indexOf(c) >= 0) {
                if (out.length() > 0 && out.charAt(out.length() - 1) != ',') {
                    out.append(',');
                }
            } else {
                out.append(c);
            }
        }
        if (out.length() > 0 && out.charAt(out.length() - 1) == ',') {
            out.setLength(out.length() - 1);
        }
        return out.toString();
    }

    public static List<String> readFileAsClauses(File file) {
        try {
            return splitClauses(FileUtils.readFileToString(file, "UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static List<String> readFileAsSentences(File file) {
        try {
            return splitSentences(FileUtils.readFileToString(file, "UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static List<String> readStreamAsClauses(InputStream in) {
        try {
            return splitClauses(IOUtils.toString(in, "UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    public static List<String> readStreamAsSentences(InputStream in) {
        try {
            return splitSentences(IOUtils.toString(in, "UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }
}
