/*
 * Gson fills the portal.json fields and the nested record classes by name and skips the transient
 * state fields, so load calls initState to give that state fresh empty containers. initState also
 * marks each loaded loan as returned and parses its expiry through PortalServer.parseDay, so only
 * loans added after loading count as current. Look-ups scan their lists and return the first hit
 * or null. Book, resource, class and account matching ignores case, while reader ids in loans,
 * mails and interests must match exactly. A class also covers its descendants, found by a
 * depth-first search across every class list.
 */
package portal;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The portal stand-in's data: what portal.json holds (readers, catalogue, classifications,
 * collections, news, newspapers, radio, resources, events, questionnaires...) and the state that
 * the requests change (tokens, loans, shelves, interests, postal cases, sign-ups, answers...).
 * Field names follow portal.json.
 */
final class PortalData {

    static final class Reader {
        String id, account, password, name, readerType, fromlib, agreement, pinCode;
        boolean hasCoReader;
        Map<String, String> attributes = new LinkedHashMap<>();
    }

    static final class Format {
        String name, text, holdId, filesize;
        boolean loanable, downloadable;
    }

    static final class Book {
        String id, title, author, publisher, year, description, memo, library;
        List<String> classes = new ArrayList<>(), collections = new ArrayList<>();
        List<Format> formats = new ArrayList<>();
        boolean newBook, local, recommendable;
        int hits;

        Format format(String holdIdOrName) {
            for (Format f : formats) {
                if (f.holdId.equalsIgnoreCase(holdIdOrName) || f.name.equalsIgnoreCase(holdIdOrName)) {
                    return f;
                }
            }
            return null;
        }
    }

    static final class ClassNode {
        String id, name;
        List<ClassNode> children = new ArrayList<>();
    }

    static final class ClassList {
        String id, name;
        List<ClassNode> classes = new ArrayList<>();
    }

    static final class Collection {
        String id, title, content;
    }

    static final class Exhibition {
        int id;
        String name, note;
        List<List<String>> subs = new ArrayList<>();
    }

    static final class ExhibitionCategory {
        String category;
        List<Exhibition> items = new ArrayList<>();
    }

    static final class Resource {
        String id, title, speaker, date, updateDate, description, link;
        List<String> files = new ArrayList<>();
        int hits;
    }

    static final class ResourceCategory {
        String name;
        List<Resource> resources = new ArrayList<>();
    }

    static final class News {
        String id, title, date, content, activityId, topicId, needsLogIn;
        List<String> files = new ArrayList<>();
    }

    static final class NewsCategory {
        String name;
        List<News> news = new ArrayList<>();
    }

    static final class NewspaperTitle {
        String id, title, date, content;
    }

    static final class NewspaperCategory {
        String id, name;
        List<NewspaperTitle> titles = new ArrayList<>();
    }

    static final class NewspaperGroup {
        String name;
        List<NewspaperCategory> categories = new ArrayList<>();
    }

    static final class Channel {
        String type;
        List<List<String>> programs = new ArrayList<>();
    }

    /** Questionnaire question, the JSON shape of data.questionnaire.QuestionnaireDetail. */
    static final class Question {
        int ID, QuestionnaireID, Sort, Section;
        String Title, Content, Option, Value, Type;
        boolean Required;
    }

    static final class Activity {
        int id, isguest, questionnaireId;
        String name, time, registerStart, registerEnd, location, intro, start, end, speakers, target;
        List<Question> detail = new ArrayList<>();
    }

    static final class FormField {
        String key, type, label;
        String pattern;        // a text field's accepted form, checked on sign-up (null: any)
        boolean required, mask; // mask: the confirm view shows the value with its end starred
        List<String> options = new ArrayList<>();
    }

    /** The JSON shape of data.questionnaire.Questionnaire (without Isresult, computed per reader). */
    static final class Questionnaire {
        int ID;
        String Subject, Content, OnlineDate, OfflineDate, URL;
        boolean Isguest;
        List<Question> Detail = new ArrayList<>();
    }

    static final class Notice {
        String date, body, to, reader;
    }

    static final class Mail {
        String caseId, reader, title, mediaType, status, applyDate, processDate, sentDate;
    }

    static final class Loan {
        String reader, book, format, loanDate, expireDate;
        transient LocalDateTime expires;
        int renewals;
        boolean returned;
    }

    static final class Interest {
        String id, reader, keyword, alertIntervalInDay, availableDuration;
        List<String> classes = new ArrayList<>();
    }

    static final class ProblemType {
        String name, text;
        List<List<String>> main = new ArrayList<>();
        Map<String, List<List<String>>> sub = new LinkedHashMap<>();
    }

    static final class Registration {
        String note;
        List<Map<String, Object>> columns = new ArrayList<>();
        Map<String, List<List<Object>>> selections = new LinkedHashMap<>();
        List<List<Object>> countries = new ArrayList<>(), zipcodes = new ArrayList<>();
    }

    // ---- loaded from portal.json ----
    String libraryName;
    int loanDays, maxLoans, programMinutes;
    List<Reader> readers = new ArrayList<>();
    List<List<String>> educationOptions = new ArrayList<>(), occupationOptions = new ArrayList<>();
    List<ClassList> classLists = new ArrayList<>();
    List<Book> books = new ArrayList<>();
    List<Collection> collections = new ArrayList<>();
    List<ExhibitionCategory> exhibitions = new ArrayList<>();
    List<ResourceCategory> resourceCategories = new ArrayList<>();
    List<NewsCategory> newsCategories = new ArrayList<>();
    List<NewspaperGroup> newspaperGroups = new ArrayList<>();
    List<Channel> radio = new ArrayList<>();
    List<Activity> activities = new ArrayList<>();
    List<FormField> activityForm = new ArrayList<>();
    List<Questionnaire> questionnaires = new ArrayList<>();
    List<Notice> notices = new ArrayList<>();
    List<Mail> mails = new ArrayList<>();
    List<Loan> history = new ArrayList<>();
    List<Interest> interests = new ArrayList<>();
    List<ProblemType> problemTypes = new ArrayList<>();
    Registration registration;

    // ---- state changed by requests (transient: not read from the file) ----
    transient Map<String, String> tokens = new LinkedHashMap<>();            // token -> reader id
    transient Map<String, Set<String>> shelves = new LinkedHashMap<>();      // reader id -> book/resource ids
    transient Map<Integer, Set<String>> signUps = new LinkedHashMap<>();     // activity id -> reader accounts
    transient Map<Integer, List<Map<String, String>>> answers = new LinkedHashMap<>(); // questionnaire -> answers
    transient Map<String, Set<String>> listeners = new LinkedHashMap<>();    // radio channel -> listener ids
    transient List<Map<String, String>> feedback = new ArrayList<>();
    transient List<Map<String, String>> problemReports = new ArrayList<>();
    transient Map<String, Map<String, Object>> registrations = new LinkedHashMap<>(); // reader code -> form
    transient Map<String, Integer> uploads = new LinkedHashMap<>();           // reader code -> files received
    transient int counter = 100;

    /** Reads portal.json from the class path (/portal/portal.json) or, failing that, from a file path. */
    static PortalData load() throws IOException {
        InputStream in = PortalServer.class.getResourceAsStream("/portal/portal.json");
        if (in == null) {
            Path file = Path.of(System.getProperty("portal.data", "stubs/portal/data/portal/portal.json"));
            in = Files.newInputStream(file);
        }
        PortalData data;
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, PortalData.class);
        }
        data.initState();
        return data;
    }

    private void initState() {
        tokens = new LinkedHashMap<>();
        shelves = new LinkedHashMap<>();
        signUps = new LinkedHashMap<>();
        answers = new LinkedHashMap<>();
        listeners = new LinkedHashMap<>();
        feedback = new ArrayList<>();
        problemReports = new ArrayList<>();
        registrations = new LinkedHashMap<>();
        uploads = new LinkedHashMap<>();
        for (Loan loan : history) {
            loan.returned = true;
            loan.expires = PortalServer.parseDay(loan.expireDate);
        }
    }

    synchronized String nextId(String prefix) {
        return prefix + (++counter);
    }

    // ---- look-ups ----

    Reader readerByToken(String token) {
        String id = token == null ? null : tokens.get(token);
        return id == null ? null : readerById(id);
    }

    Reader readerById(String id) {
        for (Reader r : readers) {
            if (r.id.equals(id)) {
                return r;
            }
        }
        return null;
    }

    Reader readerByAccount(String account) {
        for (Reader r : readers) {
            if (r.account.equalsIgnoreCase(account) || r.id.equalsIgnoreCase(account)) {
                return r;
            }
        }
        return null;
    }

    Book book(String id) {
        for (Book b : books) {
            if (b.id.equalsIgnoreCase(id)) {
                return b;
            }
        }
        return null;
    }

    Resource resource(String id) {
        for (ResourceCategory c : resourceCategories) {
            for (Resource r : c.resources) {
                if (r.id.equalsIgnoreCase(id)) {
                    return r;
                }
            }
        }
        return null;
    }

    ClassNode classNode(String id) {
        for (ClassList list : classLists) {
            ClassNode found = find(list.classes, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static ClassNode find(List<ClassNode> nodes, String id) {
        for (ClassNode n : nodes) {
            if (n.id.equalsIgnoreCase(id)) {
                return n;
            }
            ClassNode found = find(n.children, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** True when the book is filed under the class or one of its descendants. */
    boolean inClass(Book book, String classId) {
        ClassNode node = classNode(classId);
        if (node == null) {
            return false;
        }
        Set<String> ids = new LinkedHashSet<>();
        collect(node, ids);
        for (String c : book.classes) {
            if (ids.contains(c)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(ClassNode node, Set<String> ids) {
        ids.add(node.id);
        for (ClassNode child : node.children) {
            collect(child, ids);
        }
    }

    int countInClass(String classId) {
        int n = 0;
        for (Book b : books) {
            if (inClass(b, classId)) {
                n++;
            }
        }
        return n;
    }

    /** Name of the book's first class, shown as its category. */
    String categoryOf(Book book) {
        for (String c : book.classes) {
            ClassNode node = classNode(c);
            if (node != null) {
                return node.name;
            }
        }
        return "";
    }

    String libraryOf(Book book) {
        return book.library == null || book.library.isEmpty() ? libraryName : book.library;
    }

    List<Loan> currentLoans(String readerId) {
        List<Loan> list = new ArrayList<>();
        for (Loan loan : history) {
            if (!loan.returned && loan.reader.equals(readerId)) {
                list.add(loan);
            }
        }
        return list;
    }

    Loan currentLoan(String readerId, String bookId) {
        for (Loan loan : currentLoans(readerId)) {
            if (loan.book.equalsIgnoreCase(bookId)) {
                return loan;
            }
        }
        return null;
    }

    Set<String> shelf(String readerId) {
        return shelves.computeIfAbsent(readerId, k -> new LinkedHashSet<>());
    }

    List<Mail> mailsOf(String readerId) {
        List<Mail> list = new ArrayList<>();
        for (Mail m : mails) {
            if (m.reader.equals(readerId)) {
                list.add(m);
            }
        }
        return list;
    }

    int mailCount(String readerId, String status) {
        int n = 0;
        for (Mail m : mailsOf(readerId)) {
            if (m.status.equals(status)) {
                n++;
            }
        }
        return n;
    }

    List<Interest> interestsOf(String readerId) {
        List<Interest> list = new ArrayList<>();
        for (Interest i : interests) {
            if (i.reader.equals(readerId)) {
                list.add(i);
            }
        }
        return list;
    }

    Activity activity(String id) {
        for (Activity a : activities) {
            if (String.valueOf(a.id).equals(id)) {
                return a;
            }
        }
        return null;
    }

    Questionnaire questionnaire(String id) {
        for (Questionnaire q : questionnaires) {
            if (String.valueOf(q.ID).equals(id)) {
                return q;
            }
        }
        return null;
    }
}
