/*
 * Stand-in for the library portal server (its ASP-style XML API, the ntlwebpacWs/ntladminWs JSON
 * services, the WebView pages and the file downloads) and for the cloud-sync DataService
 * (DataService/1/classes, DataService/1/batch). It is a small working replacement for tests and
 * for starting the app locally: every reply is computed from its own small data (portal.json) and
 * from the in-memory state that logins, loans, shelf changes and form posts change. It binds
 * 127.0.0.1 only.
 */
package portal;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.Collator;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import portal.PortalData.Activity;
import portal.PortalData.Book;
import portal.PortalData.ClassList;
import portal.PortalData.ClassNode;
import portal.PortalData.Format;
import portal.PortalData.Interest;
import portal.PortalData.Loan;
import portal.PortalData.Mail;
import portal.PortalData.Question;
import portal.PortalData.Questionnaire;
import portal.PortalData.Reader;
import portal.PortalData.Resource;
import portal.PortalData.ResourceCategory;

public final class PortalServer {
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String LOGIN_AGAIN = "請重新登入";

    private final HttpServer http;
    private RequestLineRelay relay;
    private final PortalData data;
    private final DataService dataService = new DataService();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();

    private PortalServer(HttpServer http, PortalData data) {
        this.http = http;
        this.data = data;
    }

    /** Starts a server on 127.0.0.1; port 0 picks any free port. */
    public static PortalServer start(int port) throws IOException {
        // the HttpServer listens on a free port behind the relay, which owns the public port
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        PortalServer server = new PortalServer(http, PortalData.load());
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "portal-stub");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        server.relay = new RequestLineRelay(port, http.getAddress().getPort());
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public int port() {
        return relay.port();
    }

    public void stop() {
        relay.close();
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        PortalServer server = start(port);
        System.out.println(server.baseUrl());
    }

    // ------------------------------------------------------------------
    //  Plumbing
    // ------------------------------------------------------------------

    /** One request: its path, its query and form parameters (keys in lower case) and body. */
    static final class Request {
        String method, path, lower, contentType;
        Map<String, String> params = new LinkedHashMap<>();
        byte[] body;
        int files;
        HttpExchange exchange;

        String get(String name) {
            String v = params.get(name.toLowerCase(Locale.ROOT));
            return v == null || v.equals("null") ? "" : v.trim();
        }

        int getInt(String name, int fallback) {
            try {
                return Integer.parseInt(get(name));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply xml(Object xml) {
        return new Reply(200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply json(Object json) {
        return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(String title, String body) {
        String page = "<!DOCTYPE html><html lang=\"zh-Hant-TW\"><head><meta charset=\"utf-8\"><title>" + Xml.escape(title)
                + "</title></head><body><h1>" + Xml.escape(title) + "</h1>" + body + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request req = parse(exchange);
            if (System.getProperty("portal.verbose") != null) {
                System.out.println(req.method + " " + req.path + " " + req.params);
            }
            synchronized (data) {
                reply = route(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Request parse(HttpExchange exchange) throws IOException {
        Request req = new Request();
        req.exchange = exchange;
        req.method = exchange.getRequestMethod();
        req.path = exchange.getRequestURI().getRawPath();
        req.lower = decode(req.path).toLowerCase(Locale.ROOT);
        req.contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).toLowerCase(Locale.ROOT);
        req.body = exchange.getRequestBody().readAllBytes();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            // "?a=1?b=2" (NewsListTask with both filters) is read as two parameters
            addPairs(req.params, query.replace('?', '&'));
        }
        if (req.body.length > 0) {
            if (req.contentType.startsWith("multipart/")) {
                parseMultipart(req);
            } else if (!req.lower.startsWith("/dataservice/")) {
                String text = new String(req.body, StandardCharsets.UTF_8).trim();
                if (text.startsWith("{")) {
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
                        JsonElement v = e.getValue();
                        req.params.put(e.getKey().toLowerCase(Locale.ROOT), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                    }
                } else {
                    addPairs(req.params, text);
                }
            }
        }
        return req;
    }

    private static void addPairs(Map<String, String> params, String text) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq)).toLowerCase(Locale.ROOT);
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            params.putIfAbsent(key, value);
        }
    }

    /** URL-decodes; text that is not valid encoding (the app sends some values raw) stays as it is. */
    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Fields go to params; each part with a file name counts as one received file. */
    private static void parseMultipart(Request req) {
        int at = req.contentType.indexOf("boundary=");
        if (at < 0) {
            return;
        }
        String boundary = "--" + req.contentType.substring(at + 9).replace("\"", "").split(";")[0].trim();
        // ISO-8859-1 keeps one char per byte, so the parts can be cut as text
        String body = new String(req.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String name = headerValue(headers, "name");
            if (headerValue(headers, "filename") != null) {
                req.files++;
            } else if (name != null) {
                req.params.put(name.toLowerCase(Locale.ROOT),
                        new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).trim());
            }
        }
    }

    private static String headerValue(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    // ------------------------------------------------------------------
    //  Routing
    // ------------------------------------------------------------------

    private Reply route(Request r) throws IOException {
        String p = r.lower;
        if (p.startsWith("/files/")) {
            return download(r);
        }
        if (p.startsWith("/dataservice/1/")) {
            return dataService(r);
        }
        switch (p) {
            // sign-in and reader
            case "/api/login.asp": return login(r);
            case "/api/agreement.asp": return agreement(r);
            case "/api/logout.asp": return logout(r);
            case "/api/getreader.asp": return getReader(r);
            case "/api/modifyreader.asp": return modifyReader(r);
            // shelf and loans
            case "/api/bookshelf.asp": return bookshelf(r);
            case "/api/lending.asp": return lending(r);
            case "/api/history.asp": return history(r);
            case "/api/addtobookshelf.asp": return shelfChange(r);
            case "/api/loanbook.asp": return loanBook(r);
            case "/api/continuebook.asp": return continueBook(r);
            case "/api/returnbook.asp": return returnBook(r);
            case "/api/mediafiles.asp": return mediaFiles(r);
            // catalogue
            case "/api/bookdetail.asp": return bookDetail(r);
            case "/api/searchbook.asp": return searchBook(r);
            case "/api/newbookslist.asp": return newBooks(r);
            case "/api/booksincollection.asp": return collectionBooks(r);
            case "/api/booklistinclass.asp": return classBooks(r);
            case "/api/booksinmyinterests.asp": return interestBooks(r);
            case "/api/topresource": return topResources(r);
            case "/api/viresouceslist": return resourceList(r);
            case "/api/queryfilters.asp": return queryFilters();
            case "/api/listfilter.asp": return listFilter(r);
            case "/api/classification.asp": return classificationLists();
            case "/api/classificationlist.asp": return classificationList(r);
            case "/api/collectionslist.asp": return collectionsList();
            case "/api/collectionslistv2": return exhibitions();
            // online resources
            case "/api/viresoucesv2.asp": return resourceCategories(r);
            case "/api/viresouces.asp": return resourceDetail(r);
            case "/api/viresoucesv3": return resourceCounts();
            // interests
            case "/api/myinterests.asp": return myInterests(r);
            case "/api/createmyinterests.asp": return createInterest(r);
            case "/api/deletemyinterests.asp": return deleteInterest(r);
            // news, newspapers, radio
            case "/api/news.asp": return news(r);
            case "/api/setnewshits.asp":
            case "/api/setnewsfilehits.asp": return message("Result", "OK");
            case "/api/newspaper.asp": return newspapers();
            case "/api/newspaperlist.asp": return newspaperList(r);
            case "/api/newspaperdetail.asp": return newspaperDetail(r);
            case "/api/podcastdetail.asp": return podcast(r, true);
            case "/api/podcast.asp": return podcast(r, false);
            // postal delivery, feedback, problem reports, notices
            case "/api/mailstatus.asp": return mailStatus(r);
            case "/api/canceldelivery.asp": return cancelDelivery(r);
            case "/api/feedback.asp": return feedback(r);
            case "/api/problemtype.asp": return problemTypes(r);
            case "/api/reportproblem.asp": return reportProblem(r);
            case "/api/ntladminws/getnotice": return notices(r);
            // events, questionnaires, registration
            case "/api/activityregistrationform.asp": return activityForm(r);
            case "/api/activityregistration.asp": return activityRegistration(r);
            case "/api/ntlwebpacws/getactivity": return activities(r);
            case "/api/ntlwebpacws/getactivitydetail": return activityDetail(r);
            case "/api/ntlwebpacws/addactivitydetail": return addActivityDetail(r);
            case "/api/ntlwebpacws/getquestionnaire": return questionnaires(r);
            case "/api/ntlwebpacws/getquestionnairedetail": return questionnaireDetail(r);
            case "/api/ntlwebpacws/addquestionnaireresult": return addQuestionnaireResult(r);
            case "/api/ntlwebpacws/registrationdetail": return registrationDetail();
            case "/api/ntlwebpacws/registration": return registration(r);
            case "/api/ntlwebpacws/uploadregistfile": return uploadRegistFile(r);
            case "/api/ntlwebpacws/registcoreader": return registCoReader(r);
            case "/api/ntlwebpacws/regannex": return html("註冊附件說明", "<p>請上傳身心障礙證明影本（正反面），檔案格式為 JPG 或 PDF。</p>");
            default: return page(r);
        }
    }

    // ------------------------------------------------------------------
    //  Sign-in and reader data
    // ------------------------------------------------------------------

    private Reader checkPassword(String account, String pwd) {
        Reader reader = data.readerByAccount(account);
        if (reader == null) {
            return null;
        }
        // LoginTask may URL-encode the password once more (isPwUrlEncode)
        return reader.password.equals(pwd) || reader.password.equals(decode(pwd)) ? reader : null;
    }

    private String newToken(Reader reader) {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        data.tokens.put(token.toString(), reader.id);
        return token.toString();
    }

    private Reply loginReply(Reader reader, String token, String message) {
        Xml x = new Xml().open("Login", "result", "success", "token", token)
                .leaf("Name", reader.name)
                .leaf("Fromlib", reader.fromlib)
                .leaf("Agreement", reader.agreement)
                .leaf("ReaderType", reader.readerType)
                .leaf("PinCode", reader.pinCode)
                .leaf("SentCount", data.mailCount(reader.id, "sent"))
                .leaf("ProcessingCount", data.mailCount(reader.id, "processing"))
                .leaf("FailedCount", data.mailCount(reader.id, "failed"))
                .leaf("InterestCount", data.interestsOf(reader.id).size());
        x.open("PersonalData").leaf("Attribute", reader.id, "key", "id");
        for (String key : new String[] {"realname", "birthdate", "email", "mailaddr", "gender", "phone", "personalid"}) {
            x.leaf("Attribute", reader.attributes.getOrDefault(key, ""), "key", key);
        }
        x.close().leaf("Message", message);
        return xml(x);
    }

    private static Reply loginFailed(String errorType, String message) {
        return xml(new Xml().open("Login", "result", "failed", "errorType", errorType).leaf("Message", message));
    }

    /** POST id, pwd. */
    private Reply login(Request r) {
        Reader reader = checkPassword(r.get("id"), r.params.getOrDefault("pwd", ""));
        if (reader == null) {
            return loginFailed("password", "帳號或密碼錯誤");
        }
        return loginReply(reader, newToken(reader), "登入成功");
    }

    /** POST id, pwd, Fromlib, agreement=Y: accepts the terms and signs in again. */
    private Reply agreement(Request r) {
        Reader reader = checkPassword(r.get("id"), r.params.getOrDefault("pwd", ""));
        if (reader == null) {
            return loginFailed("password", "帳號或密碼錯誤");
        }
        if (!"Y".equalsIgnoreCase(r.get("agreement"))) {
            return loginFailed("agreement", "須同意使用條款才能使用本服務");
        }
        reader.agreement = "Y";
        return loginReply(reader, newToken(reader), "已同意使用條款");
    }

    /** POST id, token. */
    private Reply logout(Request r) {
        if (data.tokens.remove(r.get("token")) == null) {
            return xml(new Xml().open("Logout", "result", "failed", "errorType", "login").leaf("Message", "尚未登入"));
        }
        return xml(new Xml().open("Logout", "result", "success", "errorType", "").leaf("Message", "已登出"));
    }

    private Reply getReader(Request r) {
        Reader reader = data.readerByToken(r.get("token"));
        if (reader == null) {
            return xml(new Xml().open("Reader", "result", "failed", "errorType", "login").leaf("Message", LOGIN_AGAIN));
        }
        Xml x = new Xml().open("Reader", "result", "success");
        for (String key : new String[] {"email", "phone", "tel", "mailaddr", "education", "occupation", "news"}) {
            x.leaf("Attribute", reader.attributes.getOrDefault(key, ""), "key", key);
        }
        options(x, "educationfield", data.educationOptions);
        options(x, "occupationfield", data.occupationOptions);
        return xml(x);
    }

    private static void options(Xml x, String name, List<List<String>> options) {
        x.open("parameter", "name", name);
        for (List<String> o : options) {
            x.leaf("option", o.get(1), "value", o.get(0));
        }
        x.close();
    }

    /** POST the changed keys (passwd, email, phone, tel, mailaddr, education, occupation, news) + id, token. */
    private Reply modifyReader(Request r) {
        Reader reader = data.readerByToken(r.get("token"));
        if (reader == null) {
            return modifyResult("failed", LOGIN_AGAIN);
        }
        Map<String, String> changes = new LinkedHashMap<>();
        for (String key : new String[] {"passwd", "email", "phone", "tel", "mailaddr", "education", "occupation", "news"}) {
            if (r.params.containsKey(key)) {
                changes.put(key, r.get(key));
            }
        }
        if (changes.isEmpty()) {
            return modifyResult("failed", "沒有要修改的資料");
        }
        if (changes.containsKey("passwd") && decode(changes.get("passwd")).length() < 4) {
            return modifyResult("failed", "密碼長度至少4碼");
        }
        if (changes.containsKey("email") && !changes.get("email").contains("@")) {
            return modifyResult("failed", "電子郵件格式錯誤");
        }
        if (changes.containsKey("education") && !hasOption(data.educationOptions, changes.get("education"))
                || changes.containsKey("occupation") && !hasOption(data.occupationOptions, changes.get("occupation"))) {
            return modifyResult("failed", "選項不正確");
        }
        for (Map.Entry<String, String> e : changes.entrySet()) {
            if (e.getKey().equals("passwd")) {
                reader.password = decode(e.getValue());
            } else {
                reader.attributes.put(e.getKey(), e.getValue());
            }
        }
        return modifyResult("success", "資料已更新");
    }

    private static boolean hasOption(List<List<String>> options, String value) {
        for (List<String> o : options) {
            if (o.get(0).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static Reply modifyResult(String result, String message) {
        return xml(new Xml().open("Lending", "result", result).leaf("Message", message));
    }

    // ------------------------------------------------------------------
    //  Book and resource XML
    // ------------------------------------------------------------------

    private static String mediaTypesText(Book b) {
        List<String> names = new ArrayList<>();
        for (Format f : b.formats) {
            names.add(f.text);
        }
        return String.join("、", names);
    }

    /** The BOOK sub-tree read by BookXmlHandler, BookDetailHandler and BookListHandler. */
    private void bookElement(Xml x, Book b, List<Format> formats) {
        x.open("Book", "id", b.id, "recommendable", String.valueOf(b.recommendable));
        bookFields(x, b);
        collectionLibrary(x, b, formats);
        x.close();
    }

    private void bookFields(Xml x, Book b) {
        x.leaf("Title", b.title).leaf("Author", b.author).leaf("Publisher", b.publisher)
                .leaf("PublishYear", b.year).leaf("Memo", b.memo).leaf("Description", b.description)
                .leaf("Category", data.categoryOf(b)).leaf("CollectionLibraryText", data.libraryOf(b))
                .leaf("MediaTypesText", mediaTypesText(b));
    }

    private void collectionLibrary(Xml x, Book b, List<Format> formats) {
        x.open("CollectionLibrary").leaf("LibraryName", data.libraryOf(b));
        for (Format f : formats) {
            x.leaf("MediaType", f.text, "loanable", String.valueOf(f.loanable), "downloadable", String.valueOf(f.downloadable),
                    "name", f.name, "holdId", f.holdId, "filesize", f.filesize);
        }
        x.close();
    }

    /** An online resource shown in a book list. */
    private void resourceAsBook(Xml x, Resource res) {
        x.open("Book", "id", res.id, "recommendable", "false")
                .leaf("Title", res.title).leaf("Author", res.speaker).leaf("Publisher", data.libraryName)
                .leaf("PublishYear", res.date).leaf("Description", res.description)
                .leaf("Category", categoryOfResource(res)).leaf("CollectionLibraryText", data.libraryName)
                .leaf("MediaTypesText", "視障資源")
                .open("CollectionLibrary").leaf("LibraryName", data.libraryName)
                .leaf("MediaType", "視障資源", "loanable", "false", "downloadable", "true", "name", "viresources",
                        "holdId", res.id, "filesize", res.files.size() + "個檔案")
                .close().close();
    }

    private String categoryOfResource(Resource res) {
        for (ResourceCategory c : data.resourceCategories) {
            if (c.resources.contains(res)) {
                return c.name;
            }
        }
        return "";
    }

    /** The Resource element read by ResourceXmlHandler. */
    private void resourceElement(Xml x, Resource res, String base) {
        x.open("Resource", "id", res.id, "updateDate", res.updateDate)
                .leaf("Title", res.title).leaf("Speaker", res.speaker).leaf("Date", res.date)
                .leaf("Description", res.description)
                .open("Source", "type", "mp3");
        for (int i = 0; i < res.files.size(); i++) {
            x.leaf("Filename", res.files.get(i) + ".mp3").leaf("URL", base + "/files/res/" + res.id + "/" + (i + 1) + ".mp3");
        }
        x.close();
        if (res.link != null && !res.link.isEmpty()) {
            x.leaf("URL2", res.link);
        }
        x.close();
    }

    private String base(Request r) {
        String host = r.exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null ? "127.0.0.1:" + port() : host);
    }

    // ------------------------------------------------------------------
    //  Book lists: search, filters, paging
    // ------------------------------------------------------------------

    /** Applies the list filters (mediaType, library, sort) that QueryFilters/ListFilter offer. */
    private List<Book> filter(List<Book> books, Request r) {
        List<Book> out = new ArrayList<>();
        Set<String> types = values(r.get("mediaType"));
        String library = r.get("library");
        for (Book b : books) {
            boolean typeOk = types.isEmpty();
            for (Format f : b.formats) {
                typeOk |= types.contains(f.name.toLowerCase(Locale.ROOT));
            }
            boolean libraryOk = library.isEmpty() || library.equals("all")
                    || library.equals("local") == b.local;
            if (typeOk && libraryOk) {
                out.add(b);
            }
        }
        sort(out, r.get("sort"));
        return out;
    }

    /** "all" or "" = no restriction; else the comma-separated values in lower case. */
    private static Set<String> values(String v) {
        Set<String> set = new LinkedHashSet<>();
        if (!v.isEmpty() && !v.equalsIgnoreCase("all")) {
            for (String s : v.split(",")) {
                set.add(decode(s).trim().toLowerCase(Locale.ROOT));
            }
        }
        return set;
    }

    private static void sort(List<Book> books, String by) {
        Collator collator = Collator.getInstance(Locale.TAIWAN);
        if (by.equals("title")) {
            books.sort((a, b) -> collator.compare(a.title, b.title));
        } else if (by.equals("year")) {
            books.sort(Comparator.comparing((Book b) -> b.year).reversed());
        } else if (by.equals("hits")) {
            books.sort(Comparator.comparingInt((Book b) -> b.hits).reversed());
        }
    }

    /** A SearchResult page; without nowPage/pageSize in the request every row comes in one page. */
    private Reply bookPage(Request r, String sid, List<?> rows) {
        int pageSize = r.getInt("pageSize", 0);
        int nowPage = Math.max(1, r.getInt("nowPage", 1));
        if (pageSize <= 0) {
            pageSize = Math.max(20, rows.size());
            nowPage = 1;
        }
        Xml x = new Xml().open("SearchResult", "nowPage", nowPage, "pageSize", pageSize, "total", rows.size()).leaf("SID", sid);
        int from = Math.min(rows.size(), (nowPage - 1) * pageSize);
        int to = Math.min(rows.size(), from + pageSize);
        for (Object row : rows.subList(from, to)) {
            if (row instanceof Book) {
                bookElement(x, (Book) row, ((Book) row).formats);
            } else {
                resourceAsBook(x, (Resource) row);
            }
        }
        return xml(x);
    }

    private boolean fieldMatches(Book b, String field, String keyword) {
        String k = keyword.toLowerCase(Locale.ROOT);
        switch (field) {
            case "title": return b.title.toLowerCase(Locale.ROOT).contains(k);
            case "author": return b.author.toLowerCase(Locale.ROOT).contains(k);
            case "publisher": return b.publisher.toLowerCase(Locale.ROOT).contains(k);
            case "subject": return data.categoryOf(b).contains(keyword);
            default:
                return (b.title + " " + b.author + " " + b.publisher + " " + b.description + " " + data.categoryOf(b))
                        .toLowerCase(Locale.ROOT).contains(k);
        }
    }

    /** keyword, searchField, symbol (AND|OR|NOT), keyword2, searchField2, class, filters, nowPage, pageSize. */
    private Reply searchBook(Request r) {
        String keyword = r.get("keyword");
        String keyword2 = r.get("keyword2");
        String symbol = r.get("symbol").toUpperCase(Locale.ROOT);
        String classId = r.get("class");
        List<Book> found = new ArrayList<>();
        for (Book b : data.books) {
            boolean first = keyword.isEmpty() || fieldMatches(b, r.get("searchField"), keyword);
            boolean match = first;
            if (!keyword2.isEmpty()) {
                boolean second = fieldMatches(b, r.get("searchField2"), keyword2);
                match = symbol.equals("OR") ? first || second : symbol.equals("NOT") ? first && !second : first && second;
            }
            if (match && (classId.isEmpty() || data.inClass(b, classId))) {
                found.add(b);
            }
        }
        String sid = keyword.isEmpty() ? "查詢結果" : "查詢結果：" + keyword + (keyword2.isEmpty() ? "" : " " + symbol + " " + keyword2);
        return bookPage(r, sid, filter(found, r));
    }

    /** isLocalLibrary=true|false, filters. */
    private Reply newBooks(Request r) {
        String local = r.get("isLocalLibrary");
        List<Book> found = new ArrayList<>();
        for (Book b : data.books) {
            if (b.newBook && (local.isEmpty() || Boolean.parseBoolean(local) == b.local)) {
                found.add(b);
            }
        }
        return bookPage(r, "新書推薦", filter(found, r));
    }

    /** id=collection [keyword]; with no id, the keyword searches every collection's books. */
    private Reply collectionBooks(Request r) {
        String id = r.get("id");
        String keyword = r.get("keyword");
        String title = "館藏專題";
        for (PortalData.Collection c : data.collections) {
            if (c.id.equalsIgnoreCase(id)) {
                title = c.title;
            }
        }
        List<Book> found = new ArrayList<>();
        for (Book b : data.books) {
            boolean listed = id.isEmpty() ? !b.collections.isEmpty() : b.collections.contains(id);
            if (listed && (keyword.isEmpty() || fieldMatches(b, "all", keyword))) {
                found.add(b);
            }
        }
        return bookPage(r, title, filter(found, r));
    }

    /** List=list id, id=class id, filters. */
    private Reply classBooks(Request r) {
        String classId = r.get("id");
        ClassNode node = data.classNode(classId);
        List<Book> found = new ArrayList<>();
        for (Book b : data.books) {
            if (node != null && data.inClass(b, classId)) {
                found.add(b);
            }
        }
        return bookPage(r, node == null ? "相關主題" : node.name, filter(found, r));
    }

    /** token, id=interest id: books matching the interest's keyword and classes. */
    private Reply interestBooks(Request r) {
        Reader reader = data.readerByToken(r.get("token"));
        if (reader == null) {
            return bookPage(r, LOGIN_AGAIN, List.of());
        }
        Interest interest = null;
        for (Interest i : data.interestsOf(reader.id)) {
            if (i.id.equals(r.get("id"))) {
                interest = i;
            }
        }
        List<Book> found = new ArrayList<>();
        if (interest != null) {
            for (Book b : data.books) {
                boolean keywordOk = interest.keyword.isEmpty() || fieldMatches(b, "all", interest.keyword);
                boolean classOk = interest.classes.isEmpty();
                for (String c : interest.classes) {
                    classOk |= data.inClass(b, c);
                }
                if (keywordOk && classOk) {
                    found.add(b);
                }
            }
        }
        return bookPage(r, interest == null ? "查無此主題" : "主題：" + interest.keyword, filter(found, r));
    }

    private List<Resource> allResources() {
        List<Resource> all = new ArrayList<>();
        for (ResourceCategory c : data.resourceCategories) {
            all.addAll(c.resources);
        }
        return all;
    }

    /** htx_startdate=m|w|y, nowPage, pageSize: resources by popularity. */
    private Reply topResources(Request r) {
        List<Resource> all = allResources();
        all.sort(Comparator.comparingInt((Resource res) -> res.hits).reversed());
        return bookPage(r, "熱門資源", all);
    }

    /** htx_category=name, sort, nowPage, pageSize. */
    private Reply resourceList(Request r) {
        String category = r.get("htx_category");
        List<Resource> found = new ArrayList<>();
        for (ResourceCategory c : data.resourceCategories) {
            if (category.isEmpty() || category.equalsIgnoreCase("all") || c.name.equals(category)) {
                found.addAll(c.resources);
            }
        }
        sortResources(found, r.get("sort"));
        return bookPage(r, category.isEmpty() ? "視障資源" : category, found);
    }

    private static void sortResources(List<Resource> list, String by) {
        if (by.equals("hits")) {
            list.sort(Comparator.comparingInt((Resource res) -> res.hits).reversed());
        } else if (by.equals("date")) {
            list.sort(Comparator.comparing((Resource res) -> res.date).reversed());
        }
    }

    private Reply bookDetail(Request r) {
        Book b = data.book(r.get("bookID"));
        if (b == null) {
            return xml(new Xml().open("Error").leaf("Message", "查無此書"));
        }
        b.hits++;
        Xml x = new Xml().open("BookDetail", "id", b.id);
        bookFields(x, b);
        x.leaf("URL", base(r) + "/read/" + b.id + ".html").leaf("years", b.year);
        collectionLibrary(x, b, b.formats);
        return xml(x);
    }

    // ------------------------------------------------------------------
    //  Filters
    // ------------------------------------------------------------------

    private static void filterElement(Xml x, String name, String text, boolean multiple, String[][] options) {
        if (multiple) {
            x.open("Filter", "name", name, "text", text, "multiple", "true", "selectAll", "true");
        } else {
            x.open("Filter", "name", name, "text", text, "selectedIndex", "0");
        }
        for (String[] o : options) {
            x.leaf("Option", o[1], "value", o[0]);
        }
        x.close();
    }

    private static final String[][] MEDIA_TYPES = {{"EBook", "電子書"}, {"EBrailleBook", "電子點字書"}, {"MP3", "有聲書(MP3)"},
            {"DAISY", "有聲書(DAISY)"}, {"Braille", "實體點字書"}, {"URL", "線上閱讀"}};
    private static final String[][] LIBRARIES = {{"all", "全部館藏"}, {"local", "本館館藏"}, {"other", "合作館館藏"}};
    private static final String[][] BOOK_SORTS = {{"default", "預設排序"}, {"title", "題名"}, {"year", "出版年"}, {"hits", "熱門程度"}};

    private Reply queryFilters() {
        Xml x = new Xml().open("QueryFilters");
        filterElement(x, "searchField", "檢索欄位", false,
                new String[][] {{"all", "全部欄位"}, {"title", "題名"}, {"author", "作者"}, {"publisher", "出版者"}, {"subject", "主題"}});
        filterElement(x, "mediaType", "資料類型", true, MEDIA_TYPES);
        filterElement(x, "library", "館藏地", false, LIBRARIES);
        filterElement(x, "sort", "排序方式", false, BOOK_SORTS);
        return xml(x);
    }

    /** Function = SearchBook | Bookshelf | VIResoucesV2 | BookListInClass | BooksInCollection | NewBooksList | history | topresource. */
    private Reply listFilter(Request r) {
        String function = r.get("Function").toLowerCase(Locale.ROOT);
        Xml x = new Xml().open("ListFilter", "function", r.get("Function"));
        switch (function) {
            case "searchbook":
            case "booklistinclass":
            case "booksincollection":
            case "newbookslist":
                filterElement(x, "mediaType", "資料類型", true, MEDIA_TYPES);
                filterElement(x, "library", "館藏地", false, LIBRARIES);
                filterElement(x, "sort", "排序方式", false, BOOK_SORTS);
                break;
            case "bookshelf":
            case "history":
                filterElement(x, "mediaType", "資料類型", true, MEDIA_TYPES);
                break;
            case "viresoucesv2": {
                String[][] categories = new String[data.resourceCategories.size() + 1][];
                categories[0] = new String[] {"all", "全部類別"};
                for (int i = 0; i < data.resourceCategories.size(); i++) {
                    String name = data.resourceCategories.get(i).name;
                    categories[i + 1] = new String[] {name, name};
                }
                filterElement(x, "htx_category", "資源類別", false, categories);
                filterElement(x, "sort", "排序方式", false, new String[][] {{"date", "最新上架"}, {"hits", "熱門程度"}});
                break;
            }
            case "topresource":
                filterElement(x, "htx_startdate", "統計期間", false, new String[][] {{"m", "本月"}, {"w", "本週"}, {"y", "本年"}});
                break;
            default:
                break;
        }
        return xml(x);
    }

    // ------------------------------------------------------------------
    //  Shelf, lending, history
    // ------------------------------------------------------------------

    private static boolean isAudio(Book b) {
        for (Format f : b.formats) {
            if (f.name.equals("MP3") || f.name.equals("DAISY")) {
                return true;
            }
        }
        return false;
    }

    /** id, token, filters: the reader's shelf grouped as the app expects. */
    private Reply bookshelf(Request r) {
        Reader reader = data.readerByToken(r.get("token"));
        if (reader == null) {
            return xml(new Xml().open("Bookshelf", "result", "failed", "errorType", "login").leaf("Message", LOGIN_AGAIN));
        }
        List<Book> books = new ArrayList<>();
        List<String> others = new ArrayList<>();
        for (String id : data.shelf(reader.id)) {
            Book b = data.book(id);
            if (b != null) {
                books.add(b);
            } else {
                others.add(id);
            }
        }
        books = filter(books, r);
        Xml x = new Xml().open("Bookshelf", "result", "success",
                "sentCount", data.mailCount(reader.id, "sent"), "processingCount", data.mailCount(reader.id, "processing"),
                "FailedCount", data.mailCount(reader.id, "failed"), "interestCount", data.interestsOf(reader.id).size());
        for (boolean audio : new boolean[] {false, true}) {
            x.open("Category").leaf("Title", audio ? "有聲資源下載" : "文字資源下載");
            for (Book b : books) {
                if (isAudio(b) == audio) {
                    bookElement(x, b, b.formats);
                }
            }
            x.close();
        }
        x.open("Category").leaf("Title", "線上資源瀏覽");
        String base = base(r);
        for (String id : others) {
            Resource res = data.resource(id);
            if (res != null) {
                resourceElement(x, res, base);
            } else {
                List<String> program = program(id);
                if (program != null) {
                    x.open("Resource", "id", id, "updateDate", LocalDate.now().format(DAY))
                            .leaf("Title", program.get(1)).leaf("Description", "線上廣播節目").close();
                }
            }
        }
        return xml(x.close());
    }

    private List<String> program(String id) {
        for (PortalData.Channel c : data.radio) {
            for (List<String> p : c.programs) {
                if (p.get(0).equalsIgnoreCase(id)) {
                    return p;
                }
            }
        }
        return null;
    }

    /** id, token, bookId, resources, [action=delete]. */
    private Reply shelfChange(Request r) {
        Reader reader = data.readerByToken(r.get("token"));
        if (reader == null) {
            return shelfReply("failed", "login", LOGIN_AGAIN);
        }
        String id = r.get("bookId");
        Book b = data.book(id);
        String known = b != null ? b.id : data.resource(id) != null ? data.resource(id).id : program(id) != null ? program(id).get(0) : null;
        if (known == null) {
            return shelfReply("failed", "book", "查無此資料");
        }
        Set<String> shelf = data.shelf(reader.id);
        if ("delete".equalsIgnoreCase(r.get("action"))) {
            return shelf.remove(known) ? shelfReply("success", "", "已從我的收藏移除")
                    : shelfReply("failed", "notFound", "不在我的收藏中");
        }
        return shelf.add(known) ? shelfReply("success", "", "已加入我的收藏")
                : shelfReply("failed", "duplicate", "已在我的收藏中");
    }

    private static Reply shelfReply(String result, String errorType, String message) {
        return xml(new Xml().open("AddToBookshelf", "result", result, "errorType", errorType).leaf("Message", message));
    }

    private static String renewText(Loan loan) {
        return loan.renewals == 0 ? "可續借1次" : "已續借，不可再續借";
    }

    /** id, token: current e-book loans, read by BookListParser. */
    private Reply lending(Request r) {
        Reader reader = data.readerByToken(r.get("token"));
        if (reader == null) {
            return xml(new Xml().open("Lending", "result", "failed", "errorType", "login").leaf("Message", LOGIN_AGAIN));
        }
        Xml x = new Xml().open("Lending", "result", "success");
        for (Loan loan : data.currentLoans(reader.id)) {
            Book b = data.book(loan.book);
            Format f = b.format(loan.format);
            x.open("Book", "id", b.id).leaf("Title", b.title).leaf("Author", b.author).leaf("Publisher", b.publisher)
                    .leaf("PublishYear", b.year).leaf("Description", b.description).leaf("Memo", b.memo)
                    .leaf("ExpireDate", loan.expires.format(STAMP)).leaf("CollectionLibraryText", data.libraryOf(b))
                    .leaf("CanContinue", String.valueOf(loan.renewals == 0)).leaf("RenewDescription", renewText(loan))
                    .leaf("MediaTypesText", f == null ? mediaTypesText(b) : f.text).close();
        }
        return xml(x);
    }

    /** id, token, [mediaType], [nowPage, pageSize]: every loan, newest first. */
    private Reply history(Request r) {
        Reader reader = data.readerByToken(r.get("token"));
        if (reader == null) {
            return xml(new Xml().open("History", "result", "failed", "errorType", "login").leaf("Message", LOGIN_AGAIN));
        }
        Set<String> types = values(r.get("mediaType"));
        List<Loan> loans = new ArrayList<>();
        for (Loan loan : data.history) {
            Book b = data.book(loan.book);
            Format f = b == null ? null : b.format(loan.format);
            if (loan.reader.equals(reader.id) && f != null && (types.isEmpty() || types.contains(f.name.toLowerCase(Locale.ROOT)))) {
                loans.add(0, loan);
            }
        }
        int pageSize = r.getInt("pageSize", 0);
        int nowPage = Math.max(1, r.getInt("nowPage", 1));
        if (pageSize <= 0) {
            pageSize = Math.max(20, loans.size());
            nowPage = 1;
        }
        int from = Math.min(loans.size(), (nowPage - 1) * pageSize);
        Xml x = new Xml().open("History", "result", "success", "nowPage", nowPage, "pageSize", pageSize);
        for (Loan loan : loans.subList(from, Math.min(loans.size(), from + pageSize))) {
            Book b = data.book(loan.book);
            Format f = b.format(loan.format);
            x.open("Book", "id", b.id).leaf("Title", b.title).leaf("Author", b.author).leaf("Publisher", b.publisher)
                    .leaf("PublishYear", b.year).leaf("Description", b.description).leaf("Memo", b.memo)
                    .leaf("ExpireDate", loan.expires.format(DAY))
                    .leaf("CanContinue", String.valueOf(!loan.returned && loan.renewals == 0))
                    .leaf("RenewDescription", loan.returned ? "已歸還" : renewText(loan))
                    .leaf("Category", data.categoryOf(b)).leaf("CollectionLibraryText", data.libraryOf(b))
                    .leaf("MediaTypesText", f.text);
            collectionLibrary(x, b, List.of(f));
            x.close();
        }
        return xml(x);
    }

    // ------------------------------------------------------------------
    //  Loans
    // ------------------------------------------------------------------

    private static Xml loanResult(String root, String result, String errorType, String message) {
        return new Xml().open(root, "result", result, "errorType", errorType).leaf("Message", message);
    }

    private static void loanBookElement(Xml x, Loan loan) {
        x.open("Book", "id", loan.book).leaf("ExpireDate", loan.expires.format(STAMP))
                .leaf("CanContinue", String.valueOf(loan.renewals == 0)).leaf("RenewDescription", renewText(loan)).close();
    }

    private static LocalDateTime dueDate(int days) {
        return LocalDate.now().plusDays(days).atTime(23, 59, 59);
    }

    /** id, token, bookId, dataType (the format's label), holdId. E-books are lent; other formats are posted. */
    private Reply loanBook(Request r) {
        Reader reader = data.readerByToken(r.get("token"));
        if (reader == null) {
            return xml(loanResult("LoanBook", "failed", "login", LOGIN_AGAIN));
        }
        Book b = data.book(r.get("bookId"));
        if (b == null) {
            return xml(loanResult("LoanBook", "failed", "book", "查無此書"));
        }
        Format f = pickFormat(b, r.get("holdId"), decode(r.get("dataType")));
        if (f == null || !f.loanable) {
            return xml(loanResult("LoanBook", "failed", "format", "此資料類型不提供借閱"));
        }
        if (!f.name.equals("EBook")) {
            for (Mail m : data.mailsOf(reader.id)) {
                if (m.status.equals("processing") && m.title.equals(b.title) && m.mediaType.equals(f.text)) {
                    return xml(loanResult("LoanBook", "failed", "duplicate", "本書已申請郵寄，處理中"));
                }
            }
            Mail mail = new Mail();
            mail.caseId = data.nextId("K");
            mail.reader = reader.id;
            mail.title = b.title;
            mail.mediaType = f.text;
            mail.status = "processing";
            mail.applyDate = LocalDate.now().format(DAY);
            mail.processDate = "";
            mail.sentDate = "";
            data.mails.add(mail);
            return xml(loanResult("LoanBook", "success", "", "已受理郵寄申請，案號" + mail.caseId));
        }
        if (data.currentLoan(reader.id, b.id) != null) {
            return xml(loanResult("LoanBook", "failed", "duplicate", "您已借閱本書"));
        }
        if (data.currentLoans(reader.id).size() >= data.maxLoans) {
            return xml(loanResult("LoanBook", "failed", "limit", "已達借閱上限" + data.maxLoans + "本"));
        }
        Loan loan = new Loan();
        loan.reader = reader.id;
        loan.book = b.id;
        loan.format = f.holdId;
        loan.loanDate = LocalDate.now().format(DAY);
        loan.expires = dueDate(data.loanDays);
        loan.expireDate = loan.expires.format(DAY);
        data.history.add(loan);
        Xml x = loanResult("LoanBook", "success", "", "借閱成功，到期日" + loan.expireDate);
        loanBookElement(x, loan);
        return xml(x);
    }

    /** By holdId; else by the label or name sent as dataType; else the e-book; else the first loanable format. */
    private static Format pickFormat(Book b, String holdId, String dataType) {
        Format f = holdId.isEmpty() ? null : b.format(holdId);
        if (f == null && !dataType.isEmpty()) {
            for (Format each : b.formats) {
                if (each.text.equals(dataType) || each.name.equalsIgnoreCase(dataType)) {
                    f = each;
                }
            }
        }
        if (f == null) {
            f = b.format("EBook");
        }
        if (f == null) {
            for (Format each : b.formats) {
                if (each.loanable) {
                    return each;
                }
            }
        }
        return f;
    }

    /** id, token, bookId: one renewal per loan. */
    private Reply continueBook(Request r) {
        Reader reader = data.readerByToken(r.get("token"));
        if (reader == null) {
            return xml(loanResult("ContinueBook", "failed", "login", LOGIN_AGAIN));
        }
        Loan loan = data.currentLoan(reader.id, r.get("bookId"));
        if (loan == null) {
            return xml(loanResult("ContinueBook", "failed", "book", "查無此借閱紀錄"));
        }
        if (loan.renewals > 0) {
            return xml(loanResult("ContinueBook", "failed", "limit", "已達續借次數上限"));
        }
        loan.renewals++;
        loan.expires = loan.expires.plusDays(data.loanDays);
        loan.expireDate = loan.expires.format(DAY);
        Xml x = loanResult("ContinueBook", "success", "", "續借成功，新到期日" + loan.expireDate);
        loanBookElement(x, loan);
        return xml(x);
    }

    /** id, token, bookId. */
    private Reply returnBook(Request r) {
        Reader reader = data.readerByToken(r.get("token"));
        if (reader == null) {
            return xml(loanResult("ReturnBook", "failed", "login", LOGIN_AGAIN));
        }
        Loan loan = data.currentLoan(reader.id, r.get("bookId"));
        if (loan == null) {
            return xml(loanResult("ReturnBook", "failed", "book", "查無此借閱紀錄"));
        }
        loan.returned = true;
        loan.expires = LocalDateTime.now();
        loan.expireDate = loan.expires.format(DAY);
        return xml(loanResult("ReturnBook", "success", "", "還書成功"));
    }

    // ------------------------------------------------------------------
    //  Media files and downloads
    // ------------------------------------------------------------------

    private static Xml mediaTypes(String result, String hasCoReader, String library, String message) {
        return new Xml().open("MediaTypes", "result", result, "hasCoReader", hasCoReader, "library", library).leaf("Message", message);
    }

    /** bookID, [id, token], holdId, MediaType: the files of one format, or why they may not be fetched. */
    private Reply mediaFiles(Request r) {
        Reader reader = data.readerByToken(r.get("token"));
        String base = base(r);
        String coReader = reader == null ? null : String.valueOf(reader.hasCoReader);
        Resource res = data.resource(r.get("bookID"));
        if (res != null) {
            Xml x = mediaTypes("success", coReader, data.libraryName, "");
            for (int i = 0; i < res.files.size(); i++) {
                x.leaf("MediaType", null, "type", "viresources", "updateDate", res.updateDate)
                        .open("File", "loanable", "False", "downloadable", "True", "message", "")
                        .leaf("Title", res.files.get(i)).leaf("FileURL", base + "/files/res/" + res.id + "/" + (i + 1) + ".mp3").close();
            }
            return xml(x);
        }
        Book b = data.book(r.get("bookID"));
        if (b == null) {
            return xml(mediaTypes("failed", coReader, data.libraryName, "查無此書"));
        }
        String holdId = r.get("holdId");
        Format f = holdId.isEmpty() ? null : b.format(holdId);
        if (f == null) {
            f = b.format(r.get("MediaType"));
        }
        if (f == null) {
            return xml(mediaTypes("failed", coReader, data.libraryOf(b), "查無此資料類型"));
        }
        String updateDate = b.year + "/01/01";
        String refusal = null;
        if (f.name.equals("URL")) {
            refusal = null;
        } else if (reader == null) {
            refusal = "請先登入";
        } else if (!f.downloadable && !f.name.equals("EBook")) {
            refusal = "此資料類型不提供下載";
        } else if (f.name.equals("EBook") && data.currentLoan(reader.id, b.id) == null) {
            refusal = "請先借閱本書";
        }
        Xml x = mediaTypes(refusal == null ? "success" : "failed", coReader, data.libraryOf(b), refusal == null ? "" : refusal);
        List<String[]> files = files(b, f, base);
        for (String[] file : files) {
            x.leaf("MediaType", null, "type", f.name, "updateDate", updateDate)
                    .open("File", "loanable", f.loanable ? "True" : "False", "downloadable", refusal == null ? "True" : "False",
                            "message", refusal == null ? "" : refusal)
                    .leaf("Title", file[0]);
            if (refusal == null) {
                x.leaf("FileURL", file[1]);
            }
            x.close();
        }
        return xml(x);
    }

    /** Title and absolute URL of every file of a format. */
    private static List<String[]> files(Book b, Format f, String base) {
        String dir = base + "/files/book/" + b.id + "/" + f.holdId + "/";
        switch (f.name) {
            case "EBook": return List.<String[]>of(new String[] {b.title, dir + b.id + ".epub"});
            case "DAISY": return List.<String[]>of(new String[] {b.title, dir + b.id + ".zip"});
            case "URL": return List.<String[]>of(new String[] {b.title, base + "/read/" + b.id + ".html"});
            case "MP3": return List.of(new String[] {b.title + " 第1章", dir + "01.mp3"}, new String[] {b.title + " 第2章", dir + "02.mp3"});
            case "MP4": return List.of(new String[] {b.title + " 第1章", dir + "01.mp4"}, new String[] {b.title + " 第2章", dir + "02.mp4"});
            case "EBrailleBook": return List.of(new String[] {b.title + " 第1章", dir + "01.txt"}, new String[] {b.title + " 第2章", dir + "02.txt"});
            default: return List.of();
        }
    }

    /** /files/book/&lt;book&gt;/&lt;hold&gt;/&lt;name&gt;, /files/res/&lt;id&gt;/&lt;n&gt;.mp3, /files/radio/&lt;id&gt;.mp3, /files/news/&lt;id&gt;/&lt;n&gt;.txt */
    private Reply download(Request r) throws IOException {
        String[] parts = decode(r.path).split("/");
        String name = parts[parts.length - 1];
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        String kind = parts.length > 2 ? parts[2] : "";
        if (kind.equals("book") && parts.length == 6) {
            Book b = data.book(parts[3]);
            Format f = b == null ? null : b.format(parts[4]);
            if (f != null) {
                int chapter = name.startsWith("02") ? 2 : 1;
                switch (ext) {
                    case "epub": return file("application/epub+zip", SampleFiles.epub(b.id, b.title, b.author, b.description));
                    case "zip": return file("application/zip", SampleFiles.daisy(b.title, b.author));
                    case "mp3": return file("audio/mpeg", SampleFiles.mp3());
                    case "mp4": return file("video/mp4", SampleFiles.mp4());
                    case "txt": return file("text/plain; charset=utf-8", SampleFiles.textChapter(b.title, chapter,
                            chapter == 1 ? b.description : "《" + b.title + "》" + b.author + "著，" + b.publisher + "出版。"));
                    default: break;
                }
            }
        } else if (kind.equals("res") && parts.length == 5 && data.resource(parts[3]) != null && ext.equals("mp3")) {
            return file("audio/mpeg", SampleFiles.mp3());
        } else if (kind.equals("radio") && parts.length == 4 && program(name.replace(".mp3", "")) != null) {
            return file("audio/mpeg", SampleFiles.mp3());
        } else if (kind.equals("news") && parts.length == 5 && ext.equals("txt")) {
            PortalData.News n = newsItem(parts[3]);
            if (n != null) {
                return file("text/plain; charset=utf-8", SampleFiles.textChapter(n.title, 1, n.content));
            }
        }
        return new Reply(404, "text/plain; charset=utf-8", "找不到檔案".getBytes(StandardCharsets.UTF_8));
    }

    private static Reply file(String type, byte[] bytes) {
        return new Reply(200, type, bytes);
    }

    // ------------------------------------------------------------------
    //  Classifications, collections, interests
    // ------------------------------------------------------------------

    private Reply classificationLists() {
        Xml x = new Xml().open("Classification");
        for (ClassList list : data.classLists) {
            x.leaf("List", list.name, "id", list.id);
        }
        return xml(x);
    }

    /** With List: that list, three levels, for ClassificationListHandler. Without: two levels of every list, for the DOM readers. */
    private Reply classificationList(Request r) {
        String listId = r.get("List");
        if (!listId.isEmpty()) {
            Xml x = new Xml().open("ClassificationsList", "List", listId);
            for (ClassList list : data.classLists) {
                if (list.id.equalsIgnoreCase(listId)) {
                    for (ClassNode node : list.classes) {
                        classNode(x, node, 1);
                    }
                }
            }
            return xml(x);
        }
        Xml x = new Xml().open("ClassificationList");
        for (ClassList list : data.classLists) {
            for (ClassNode node : list.classes) {
                x.open("Class", "id", node.id, "count", data.countInClass(node.id)).leaf("Name", node.name);
                for (ClassNode child : node.children) {
                    x.leaf("SubClass", child.name, "id", child.id, "count", data.countInClass(child.id));
                }
                x.close();
            }
        }
        return xml(x);
    }

    private void classNode(Xml x, ClassNode node, int depth) {
        x.open("Classification", "id", node.id, "count", data.countInClass(node.id)).leaf("Name", node.name);
        if (depth < 3) {
            for (ClassNode child : node.children) {
                classNode(x, child, depth + 1);
            }
        }
        x.close();
    }

    private Reply collectionsList() {
        Xml x = new Xml().open("CollectionsList");
        for (PortalData.Collection c : data.collections) {
            x.open("Collection", "id", c.id).leafCdata("Title", c.title).leafCdata("ContentText", c.content).close();
        }
        return xml(x);
    }

    /** JSON [ExhibitionCat]: exhibitioncat, exhibition[{id, note, name, exhibitionsub[{label, orderseq, subexhibitionid}]}]. */
    private Reply exhibitions() {
        JsonArray cats = new JsonArray();
        for (PortalData.ExhibitionCategory c : data.exhibitions) {
            JsonObject cat = new JsonObject();
            cat.addProperty("exhibitioncat", c.category);
            JsonArray items = new JsonArray();
            for (PortalData.Exhibition e : c.items) {
                JsonObject item = new JsonObject();
                item.addProperty("id", e.id);
                item.addProperty("note", e.note);
                item.addProperty("name", e.name);
                JsonArray subs = new JsonArray();
                for (int i = 0; i < e.subs.size(); i++) {
                    JsonObject sub = new JsonObject();
                    sub.addProperty("label", e.subs.get(i).get(0));
                    sub.addProperty("orderseq", i + 1);
                    sub.addProperty("subexhibitionid", e.subs.get(i).get(1));
                    subs.add(sub);
                }
                item.add("exhibitionsub", subs);
                items.add(item);
            }
            cat.add("exhibition", items);
            cats.add(cat);
        }
        return json(cats);
    }

    /** token: the reader's interests (plain URL.openStream, DOM). */
    private Reply myInterests(Request r) {
        Reader reader = data.readerByToken(r.get("token"));
        if (reader == null) {
            return xml(new Xml().open("MyInterests", "result", "failed", "errorType", "login").leaf("Message", LOGIN_AGAIN));
        }
        Xml x = new Xml().open("MyInterests", "result", "success");
        for (Interest i : data.interestsOf(reader.id)) {
            x.open("Interest", "id", i.id).leafCdata("Keyword", i.keyword).leafCdata("AlertIntervalInDay", i.alertIntervalInDay)
                    .leafCdata("AvailableDuration", i.availableDuration);
            for (String c : i.classes) {
                x.leaf("Class", c);
            }
            x.close();
        }
        return xml(x);
    }

    private static Reply message(String root, String message) {
        return xml(new Xml().open(root).leaf("Message", message));
    }

    /** token, keyword, class=a,b, alertIntervalInDay, availableDuration, [id] (edit). */
    private Reply createInterest(Request r) {
        Reader reader = data.readerByToken(r.get("token"));
        if (reader == null) {
            return message("Result", LOGIN_AGAIN);
        }
        String keyword = r.get("keyword");
        List<String> classes = new ArrayList<>();
        for (String c : r.get("class").split(",")) {
            if (!c.trim().isEmpty()) {
                if (data.classNode(c.trim()) == null) {
                    return message("Result", "分類代碼錯誤：" + c.trim());
                }
                classes.add(c.trim());
            }
        }
        if (keyword.isEmpty() && classes.isEmpty()) {
            return message("Result", "請輸入關鍵字或選擇分類");
        }
        Interest interest = null;
        if (!r.get("id").isEmpty()) {
            for (Interest i : data.interestsOf(reader.id)) {
                if (i.id.equals(r.get("id"))) {
                    interest = i;
                }
            }
            if (interest == null) {
                return message("Result", "查無此主題");
            }
        } else {
            interest = new Interest();
            interest.id = data.nextId("I");
            interest.reader = reader.id;
            data.interests.add(interest);
        }
        interest.keyword = keyword;
        interest.classes = classes;
        interest.alertIntervalInDay = r.get("alertIntervalInDay");
        interest.availableDuration = r.get("availableDuration");
        return message("Result", r.get("id").isEmpty() ? "新增主題成功" : "修改主題成功");
    }

    /** token, id (DeleteInterestTask). */
    private Reply deleteInterest(Request r) {
        Reader reader = data.readerByToken(r.get("token"));
        if (reader == null) {
            return message("Result", LOGIN_AGAIN);
        }
        for (Interest i : data.interestsOf(reader.id)) {
            if (i.id.equals(r.get("id"))) {
                data.interests.remove(i);
                return message("Result", "刪除主題成功");
            }
        }
        return message("Result", "查無此主題");
    }

    // ------------------------------------------------------------------
    //  Online resources
    // ------------------------------------------------------------------

    /** category=name [htx_category, sort] or resource_id=id; nothing = every category. */
    private Reply resourceCategories(Request r) {
        String category = r.get("category");
        if (category.isEmpty() || category.equalsIgnoreCase("all")) {
            category = r.get("htx_category");
        }
        String resourceId = r.get("resource_id");
        String base = base(r);
        Xml x = new Xml().open("VIResources");
        for (ResourceCategory c : data.resourceCategories) {
            List<Resource> list = new ArrayList<>();
            for (Resource res : c.resources) {
                if (resourceId.isEmpty() ? category.isEmpty() || category.equalsIgnoreCase("all") || c.name.equals(category)
                        : res.id.equalsIgnoreCase(resourceId)) {
                    list.add(res);
                }
            }
            if (list.isEmpty()) {
                continue;
            }
            sortResources(list, r.get("sort"));
            x.open("Category").leaf("Title", c.name);
            for (Resource res : list) {
                resourceElement(x, res, base);
            }
            x.close();
        }
        return xml(x);
    }

    /** ResourceID=id [id, token]. */
    private Reply resourceDetail(Request r) {
        Resource res = data.resource(r.get("ResourceID"));
        if (res == null) {
            return xml(new Xml().open("VIResource", "result", "failed").leaf("Message", "查無此資源"));
        }
        res.hits++;
        Xml x = new Xml().open("VIResource", "result", "success");
        resourceElement(x, res, base(r));
        return xml(x);
    }

    private Reply resourceCounts() {
        JsonArray list = new JsonArray();
        for (ResourceCategory c : data.resourceCategories) {
            JsonObject o = new JsonObject();
            o.addProperty("category", c.name);
            o.addProperty("total", c.resources.size());
            list.add(o);
        }
        return json(list);
    }

    // ------------------------------------------------------------------
    //  News, newspapers, radio
    // ------------------------------------------------------------------

    private PortalData.News newsItem(String id) {
        for (PortalData.NewsCategory c : data.newsCategories) {
            for (PortalData.News n : c.news) {
                if (n.id.equalsIgnoreCase(id)) {
                    return n;
                }
            }
        }
        return null;
    }

    /** [ContentId] [Keyword]. */
    private Reply news(Request r) {
        String contentId = r.get("ContentId");
        String keyword = r.get("Keyword");
        String base = base(r);
        Xml x = new Xml().open("NewsCategories");
        for (PortalData.NewsCategory c : data.newsCategories) {
            List<PortalData.News> list = new ArrayList<>();
            for (PortalData.News n : c.news) {
                if ((contentId.isEmpty() || n.id.equalsIgnoreCase(contentId))
                        && (keyword.isEmpty() || n.title.contains(keyword) || n.content.contains(keyword))) {
                    list.add(n);
                }
            }
            if (list.isEmpty()) {
                continue;
            }
            x.open("Category").leafCdata("CategoryName", c.name).open("NewsList");
            for (PortalData.News n : list) {
                x.open("News", "ContentId", n.id, "activityId", n.activityId, "topicId", n.topicId, "needsLogIn", n.needsLogIn)
                        .leafCdata("Title", n.title).leaf("Date", n.date).leafCdata("Content", n.content)
                        .leaf("URL", base + "/news/" + n.id + ".html");
                if (!n.files.isEmpty()) {
                    x.open("Source", "type", "txt");
                    for (int i = 0; i < n.files.size(); i++) {
                        x.open("File").leafCdata("Filename", n.files.get(i) + ".txt")
                                .leaf("URL", base + "/files/news/" + n.id + "/" + (i + 1) + ".txt").close();
                    }
                    x.close();
                }
                x.close();
            }
            x.close().close();
        }
        return xml(x);
    }

    private Reply newspapers() {
        Xml x = new Xml().open("Newspapers");
        for (PortalData.NewspaperGroup g : data.newspaperGroups) {
            x.open("Group").leaf("Groupname", g.name);
            for (PortalData.NewspaperCategory c : g.categories) {
                x.leaf("Category", c.name, "id", c.id);
            }
            x.close();
        }
        return xml(x);
    }

    private PortalData.NewspaperCategory newspaper(String id) {
        for (PortalData.NewspaperGroup g : data.newspaperGroups) {
            for (PortalData.NewspaperCategory c : g.categories) {
                if (c.id.equalsIgnoreCase(id)) {
                    return c;
                }
            }
        }
        return null;
    }

    /** categoryid. */
    private Reply newspaperList(Request r) {
        PortalData.NewspaperCategory c = newspaper(r.get("categoryid"));
        Xml x = new Xml().open("NewspaperList");
        if (c != null) {
            for (PortalData.NewspaperTitle t : c.titles) {
                x.open("item").leaf("title", t.title, "id", t.id).leaf("puDate", t.date).close();
            }
        }
        return xml(x);
    }

    /** titleid. */
    private Reply newspaperDetail(Request r) {
        for (PortalData.NewspaperGroup g : data.newspaperGroups) {
            for (PortalData.NewspaperCategory c : g.categories) {
                for (PortalData.NewspaperTitle t : c.titles) {
                    if (t.id.equalsIgnoreCase(r.get("titleid"))) {
                        return xml(new Xml().open("NewspaperDetail").leaf("Title", t.title).leaf("Content", t.content)
                                .leaf("URL", base(r) + "/newspaper/" + t.id + ".html"));
                    }
                }
            }
        }
        return xml(new Xml().open("Error").leaf("Message", "查無此新聞"));
    }

    private PortalData.Channel channel(Request r) {
        String type = r.get("type");
        int position = r.getInt("position", r.getInt("channel", -1));
        for (int i = 0; i < data.radio.size(); i++) {
            if (data.radio.get(i).type.equalsIgnoreCase(type) || i == position) {
                return data.radio.get(i);
            }
        }
        return type.isEmpty() && position < 0 ? data.radio.get(0) : null;
    }

    /**
     * type=news|youth|adult, id=user. The programmes of a channel play in turn, programMinutes each.
     * Starttime = seconds already played of the programme, Endtime = seconds until it ends; count =
     * how many listeners asked for the channel (podcastdetail.asp asks). Both give the programme on
     * air: OnlineRadioActivity plays every entry of podcast.asp in turn, so the last one is left.
     */
    private Reply podcast(Request r, boolean listening) {
        PortalData.Channel c = channel(r);
        Xml x = new Xml().open("podcasts");
        if (c == null) {
            return xml(x);
        }
        Set<String> listeners = data.listeners.computeIfAbsent(c.type, k -> new LinkedHashSet<>());
        if (listening) {
            listeners.add(r.get("id").isEmpty() ? r.exchange.getRemoteAddress().toString() : r.get("id"));
        }
        long length = data.programMinutes * 60L;
        long now = System.currentTimeMillis() / 1000;
        int current = (int) ((now / length) % c.programs.size());
        long played = now % length;
        List<String> p = c.programs.get(current);
        x.open("podcast").leaf("detailid", p.get(0)).leaf("title", p.get(1)).leaf("count", listeners.size())
                .leaf("FileURL", base(r) + "/files/radio/" + p.get(0) + ".mp3")
                .leaf("Starttime", played).leaf("Endtime", length - played).leaf("Message", "").close();
        return xml(x);
    }

    // ------------------------------------------------------------------
    //  Postal delivery, feedback, problem reports, notices
    // ------------------------------------------------------------------

    /** id, token. */
    private Reply mailStatus(Request r) {
        Reader reader = data.readerByToken(r.get("token"));
        if (reader == null) {
            return xml(new Xml().open("MailStatus", "result", "failed", "errorType", "login").leaf("Message", LOGIN_AGAIN));
        }
        Xml x = new Xml().open("MailStatus", "result", "success");
        for (String type : new String[] {"sent", "processing", "other"}) {
            x.open("List", "type", type);
            for (Mail m : data.mailsOf(reader.id)) {
                String listType = m.status.equals("sent") || m.status.equals("processing") ? m.status : "other";
                if (listType.equals(type)) {
                    x.open("Mail", "caseId", m.caseId).leaf("Title", m.title).leaf("ApplyDate", m.applyDate)
                            .leaf("ProcessDate", m.processDate).leaf("SentDate", m.sentDate).leaf("MediaType", m.mediaType)
                            .leaf("Status", statusText(m.status)).close();
                }
            }
            x.close();
        }
        return xml(x);
    }

    private static String statusText(String status) {
        switch (status) {
            case "sent": return "已寄出";
            case "processing": return "處理中";
            case "cancelled": return "已取消";
            default: return "寄送失敗";
        }
    }

    /** caseId, token: only a case still being processed can be cancelled. */
    private Reply cancelDelivery(Request r) {
        Reader reader = data.readerByToken(r.get("token"));
        if (reader == null) {
            return message("CancelDelivery", LOGIN_AGAIN);
        }
        for (Mail m : data.mailsOf(reader.id)) {
            if (m.caseId.equalsIgnoreCase(r.get("caseId"))) {
                if (!m.status.equals("processing")) {
                    return message("CancelDelivery", "此案件已無法取消");
                }
                m.status = "cancelled";
                m.processDate = LocalDate.now().format(DAY);
                return message("CancelDelivery", "已取消郵寄申請");
            }
        }
        return message("CancelDelivery", "查無此案件");
    }

    /** subject, content, token, occurred. */
    private Reply feedback(Request r) {
        Reader reader = data.readerByToken(r.get("token"));
        if (reader == null) {
            return message("Feedback", "請先登入");
        }
        if (r.get("content").isEmpty()) {
            return message("Feedback", "請輸入意見內容");
        }
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("reader", reader.id);
        entry.put("subject", r.get("subject"));
        entry.put("content", r.get("content"));
        data.feedback.add(entry);
        return message("Feedback", "感謝您的寶貴意見，編號" + data.feedback.size());
    }

    /** [pid=main id]: problem main categories per media type, or the sub-categories of one. */
    private Reply problemTypes(Request r) {
        String pid = r.get("pid");
        Xml x = new Xml().open("ProblemTypes");
        for (PortalData.ProblemType t : data.problemTypes) {
            List<List<String>> options = pid.isEmpty() ? t.main : t.sub.getOrDefault(pid, List.of());
            x.open("MediaType", "name", t.name, "text", t.text);
            for (List<String> o : options) {
                x.leaf("Option", o.get(1), "value", o.get(0));
            }
            x.close();
        }
        return xml(x);
    }

    /** bookId, mediaType, content, holdId, main, sub, token. */
    private Reply reportProblem(Request r) {
        Reader reader = data.readerByToken(r.get("token"));
        if (reader == null) {
            return xml(loanResult("ReportProblem", "failed", "login", LOGIN_AGAIN));
        }
        if (data.book(r.get("bookId")) == null) {
            return xml(loanResult("ReportProblem", "failed", "book", "查無此書"));
        }
        Map<String, String> report = new LinkedHashMap<>();
        for (String key : new String[] {"bookId", "mediaType", "content", "holdId", "main", "sub"}) {
            report.put(key, r.get(key));
        }
        report.put("reader", reader.id);
        data.problemReports.add(report);
        return xml(loanResult("ReportProblem", "success", "", "已收到您的問題回報"));
    }

    /** id=user: notices for everyone, for the reader, and one per loan due within three days. */
    private Reply notices(Request r) {
        String readerId = r.get("id");
        Reader reader = data.readerById(readerId);
        if (reader == null) {
            reader = data.readerByToken(r.get("token"));
        }
        Xml x = new Xml().open("notifications");
        for (PortalData.Notice n : data.notices) {
            if (n.reader.isEmpty() || reader != null && n.reader.equals(reader.id)) {
                x.open("message", "date", n.date).leaf("body", n.body).leaf("to", n.to).close();
            }
        }
        if (reader != null) {
            for (Loan loan : data.currentLoans(reader.id)) {
                if (loan.expires.isBefore(LocalDateTime.now().plusDays(3))) {
                    x.open("message", "date", LocalDate.now().format(DAY))
                            .leaf("body", "《" + data.book(loan.book).title + "》將於" + loan.expireDate + "到期")
                            .leaf("to", "ntlviis://bookdetail/" + loan.book).close();
                }
            }
        }
        return xml(x);
    }

    // ------------------------------------------------------------------
    //  Events and questionnaires
    // ------------------------------------------------------------------

    private Set<String> signUps(Activity a) {
        return data.signUps.computeIfAbsent(a.id, k -> new LinkedHashSet<>());
    }

    private static String masked(String name) {
        return name.length() < 2 ? name : name.charAt(0) + "○" + (name.length() > 2 ? name.substring(2) : "");
    }

    /** The JSON shape of data.activity.ActivityDetail. */
    private JsonObject activityJson(Activity a, Reader reader, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("activity_id", a.id);
        o.addProperty("activity_name", a.name);
        o.addProperty("activity_time", a.time);
        o.addProperty("register_sdate", a.registerStart);
        o.addProperty("register_edate", a.registerEnd);
        o.addProperty("location", a.location);
        o.addProperty("intro", a.intro);
        o.addProperty("IsRegister", reader != null && signUps(a).contains(reader.id));
        o.addProperty("activity_sdate", a.start);
        o.addProperty("activity_edate", a.end);
        o.addProperty("update_date", a.registerStart);
        o.addProperty("insert_date", a.registerStart);
        o.addProperty("speakers", a.speakers);
        o.addProperty("target", a.target);
        o.addProperty("register_url", base + "/activity/" + a.id + ".html");
        o.addProperty("last_attendence", String.valueOf(30 - signUps(a).size()));
        o.addProperty("insert_muser_id", 1);
        o.addProperty("online_date", a.registerStart);
        o.addProperty("offline_date", a.registerEnd);
        o.addProperty("questionnaire_id", a.questionnaireId);
        JsonArray names = new JsonArray();
        for (String id : signUps(a)) {
            Reader who = data.readerById(id);
            names.add(masked(who == null ? id : who.name));
        }
        o.add("RegisterList", names);
        o.add("Detail", gson.toJsonTree(a.detail));
        o.addProperty("isguest", a.isguest);
        return o;
    }

    /** [token]. */
    private Reply activities(Request r) {
        Reader reader = data.readerByToken(r.get("token"));
        JsonArray list = new JsonArray();
        for (Activity a : data.activities) {
            list.add(activityJson(a, reader, base(r)));
        }
        return json(list);
    }

    /** id, [token]. */
    private Reply activityDetail(Request r) {
        Activity a = data.activity(r.get("id"));
        return json(a == null ? new JsonObject() : activityJson(a, data.readerByToken(r.get("token")), base(r)));
    }

    /** The ntlwebpacWs reply: success ("true" or "false"), errorType and message, as FormPostTask reads them. */
    private static JsonObject formResult(boolean ok, String errorType, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", String.valueOf(ok));
        o.addProperty("errorType", errorType);
        o.addProperty("message", message);
        return o;
    }

    /** Required questions must be among questionnaireDetailID. */
    private static String missingAnswer(List<Question> questions, Request r) {
        Set<String> answered = new LinkedHashSet<>(Arrays.asList(r.get("questionnaireDetailID").split(",")));
        for (Question q : questions) {
            if (q.Required && !"section".equalsIgnoreCase(q.Type) && !answered.contains(String.valueOf(q.ID))) {
                return q.Title;
            }
        }
        return null;
    }

    /** POST id=activity, token, questionnaireDetailID, result: sign-up through the generated form. */
    private Reply addActivityDetail(Request r) {
        Activity a = data.activity(r.get("id"));
        if (a == null) {
            return json(formResult(false, "activity", "查無此活動"));
        }
        Reader reader = data.readerByToken(r.get("token"));
        if (reader == null && a.isguest == 0) {
            return json(formResult(false, "login", "請先登入"));
        }
        String who = reader != null ? reader.id : "guest" + (signUps(a).size() + 1);
        return json(signUp(a, who, missingAnswer(a.detail, r)));
    }

    private JsonObject signUp(Activity a, String who, String missing) {
        if (LocalDate.now().isAfter(LocalDate.parse(a.registerEnd, DAY))) {
            return formResult(false, "closed", "報名已截止");
        }
        if (missing != null) {
            return formResult(false, "required", "請填寫必填欄位：" + missing);
        }
        if (!signUps(a).add(who)) {
            return formResult(false, "duplicate", "您已報名此活動");
        }
        return formResult(true, "", "報名成功");
    }

    /**
     * activityId, topicId: the sign-up form; a hidden field carries the activity id back. The data's
     * keys are ones that ActivitySignUpConfirmPage's read-only view fills (phone, foodtype, TransPort).
     */
    private Reply activityForm(Request r) {
        Activity a = data.activity(r.get("activityId"));
        Xml x = new Xml().open("ActivityRegistrationForm", "activityId", r.get("activityId"), "topicId", r.get("topicId"));
        if (a == null) {
            return xml(x);
        }
        x.leaf("Field", String.valueOf(a.id), "key", "activityId", "type", "hidden", "required", "false", "mask", "false", "readonly", "true");
        for (PortalData.FormField f : data.activityForm) {
            Object[] attrs = {"key", f.key, "type", f.type, "required", String.valueOf(f.required), "mask", String.valueOf(f.mask), "readonly", "false"};
            if (f.type.equals("selection")) {
                x.open("Field", attrs).leafCdata("Name", f.label);
                for (int i = 0; i < f.options.size(); i++) {
                    x.leaf("option", f.options.get(i), "value", i);
                }
                x.close();
            } else {
                x.leaf("Field", f.label, attrs);
            }
        }
        return xml(x);
    }

    /** POST the form's keys + account (user id). */
    private Reply activityRegistration(Request r) {
        Reader reader = data.readerById(r.get("account"));
        if (reader == null) {
            return message("ActivityRegistration", "請先登入");
        }
        Activity a = data.activity(r.get("activityId"));
        if (a == null) {
            return message("ActivityRegistration", "查無此活動");
        }
        String missing = null;
        for (PortalData.FormField f : data.activityForm) {
            String v = r.get(f.key);
            if (f.required && v.isEmpty() && missing == null) {
                missing = f.label;
            }
            if (f.pattern != null && !v.isEmpty() && !v.matches(f.pattern)) {
                return message("ActivityRegistration", f.label + "格式不正確");
            }
            if (f.type.equals("selection") && !v.isEmpty()) {
                int index = r.getInt(f.key, -1);
                if (index < 0 || index >= f.options.size()) {
                    return message("ActivityRegistration", f.label + "選項不正確");
                }
            }
        }
        return message("ActivityRegistration", signUp(a, reader.id, missing).get("message").getAsString());
    }

    private JsonObject questionnaireJson(Questionnaire q, Reader reader) {
        JsonObject o = gson.toJsonTree(q).getAsJsonObject();
        boolean answered = false;
        for (Map<String, String> answer : data.answers.getOrDefault(q.ID, List.of())) {
            answered |= reader != null && reader.id.equals(answer.get("reader"));
        }
        o.addProperty("Isresult", answered);
        return o;
    }

    /** [token]. */
    private Reply questionnaires(Request r) {
        Reader reader = data.readerByToken(r.get("token"));
        JsonArray list = new JsonArray();
        for (Questionnaire q : data.questionnaires) {
            list.add(questionnaireJson(q, reader));
        }
        return json(list);
    }

    /** id, [token]. */
    private Reply questionnaireDetail(Request r) {
        Questionnaire q = data.questionnaire(r.get("id"));
        return json(q == null ? new JsonObject() : questionnaireJson(q, data.readerByToken(r.get("token"))));
    }

    /** POST id=questionnaire, token, questionnaireDetailID="12,15", result="a,b" (each part URL-encoded). */
    private Reply addQuestionnaireResult(Request r) {
        Questionnaire q = data.questionnaire(r.get("id"));
        if (q == null) {
            return json(formResult(false, "questionnaire", "查無此問卷"));
        }
        Reader reader = data.readerByToken(r.get("token"));
        if (reader == null && !q.Isguest) {
            return json(formResult(false, "login", "請先登入"));
        }
        if (reader != null && questionnaireJson(q, reader).get("Isresult").getAsBoolean()) {
            return json(formResult(false, "duplicate", "您已填寫過此問卷"));
        }
        String missing = missingAnswer(q.Detail, r);
        if (missing != null) {
            return json(formResult(false, "required", "請填寫必填欄位：" + missing));
        }
        String[] ids = r.get("questionnaireDetailID").split(",");
        String[] results = r.get("result").split(",");
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("reader", reader == null ? "guest" : reader.id);
        for (int i = 0; i < ids.length; i++) {
            answer.put(ids[i], i < results.length ? decode(results[i]) : "");
        }
        data.answers.computeIfAbsent(q.ID, k -> new ArrayList<>()).add(answer);
        return json(formResult(true, "", "感謝您填寫問卷"));
    }

    // ------------------------------------------------------------------
    //  Registration
    // ------------------------------------------------------------------

    /** The JSON shape of data.Register.RegisterField. */
    private Reply registrationDetail() {
        PortalData.Registration reg = data.registration;
        JsonObject o = new JsonObject();
        JsonArray columns = new JsonArray();
        int sort = 1;
        for (Map<String, Object> c : reg.columns) {
            JsonObject col = gson.toJsonTree(c).getAsJsonObject();
            col.addProperty("id", ((Number) c.get("id")).intValue());
            col.addProperty("ismust", ((Number) c.get("ismust")).intValue());
            col.addProperty("fieldSize", 50);
            col.addProperty("isshow", 1);
            col.addProperty("sort", sort++);
            col.addProperty("insertDate", "2024/01/01");
            col.addProperty("insertUserId", 1);
            columns.add(col);
        }
        o.add("OnlineRegistrationColumnList", columns);
        JsonArray selections = new JsonArray();
        for (Map.Entry<String, List<List<Object>>> e : reg.selections.entrySet()) {
            JsonObject sel = new JsonObject();
            sel.addProperty("name", e.getKey());
            JsonArray maps = new JsonArray();
            for (List<Object> m : e.getValue()) {
                JsonObject map = new JsonObject();
                map.addProperty("id", ((Number) m.get(0)).intValue());
                map.addProperty("name", String.valueOf(m.get(1)));
                maps.add(map);
            }
            sel.add("RegistrationMapList", maps);
            selections.add(sel);
        }
        o.add("RegistrationSelectionList", selections);
        JsonArray countries = new JsonArray();
        for (List<Object> c : reg.countries) {
            JsonObject country = new JsonObject();
            country.addProperty("id", ((Number) c.get(0)).intValue());
            country.addProperty("code", String.valueOf(c.get(1)));
            country.addProperty("sort", ((Number) c.get(0)).intValue());
            country.addProperty("isdirect", 0);
            countries.add(country);
        }
        o.add("CountryList", countries);
        JsonArray zipcodes = new JsonArray();
        for (List<Object> z : reg.zipcodes) {
            JsonObject zip = new JsonObject();
            int cityId = ((Number) z.get(3)).intValue();
            zip.addProperty("id", ((Number) z.get(0)).intValue());
            zip.addProperty("zone", String.valueOf(z.get(1)));
            zip.addProperty("code", String.valueOf(z.get(2)));
            zip.addProperty("city_id", cityId);
            for (List<Object> c : reg.countries) {
                if (((Number) c.get(0)).intValue() == cityId) {
                    zip.addProperty("country", String.valueOf(c.get(1)));
                }
            }
            zipcodes.add(zip);
        }
        o.add("ZipcodeList", zipcodes);
        o.addProperty("RegistrationNote", reg.note);
        return json(o);
    }

    /** POST the registration form (reader_account, reader_password, reader_name, ...): message = the new reader code. */
    private Reply registration(Request r) {
        String account = r.get("reader_account");
        String password = r.get("reader_password");
        for (Map<String, Object> c : data.registration.columns) {
            String field = String.valueOf(c.get("fieldName"));
            boolean must = ((Number) c.get("ismust")).intValue() == 1;
            if (must && !field.equals("proof") && r.get(field).isEmpty()) {
                return json(formResult(false, "required", "請填寫" + c.get("label")));
            }
        }
        if (data.readerByAccount(account) != null) {
            return json(formResult(false, "account", "此帳號已被使用"));
        }
        if (password.length() < 4) {
            return json(formResult(false, "password", "密碼長度至少4碼"));
        }
        Reader reader = new Reader();
        reader.id = data.nextId("R");
        reader.account = account;
        reader.password = password;
        reader.name = r.get("reader_name");
        reader.readerType = new String[] {"A", "A", "L", "P"}[Math.min(3, Math.max(0, r.getInt("reader_type", 1)))];
        reader.fromlib = data.libraryName;
        reader.agreement = "N";
        reader.pinCode = String.valueOf(1000 + data.readers.size());
        reader.hasCoReader = true;
        reader.attributes.put("realname", reader.name);
        reader.attributes.put("email", r.get("reader_email"));
        reader.attributes.put("birthdate", r.get("reader_birthday"));
        reader.attributes.put("phone", r.get("reader_cellphone"));
        reader.attributes.put("mailaddr", (r.get("address2Country") + r.get("address2Zipname") + r.get("address2")).trim());
        data.readers.add(reader);
        data.registrations.put(reader.id, new LinkedHashMap<>(r.params));
        return json(formResult(true, "", reader.id));
    }

    /** POST multipart: files + folder = reader code. */
    private Reply uploadRegistFile(Request r) {
        JsonObject o = new JsonObject();
        String folder = r.get("folder");
        boolean ok = data.registrations.containsKey(folder) && r.files > 0;
        if (ok) {
            data.uploads.merge(folder, r.files, Integer::sum);
        }
        o.addProperty("success", String.valueOf(ok));
        o.addProperty("message", ok ? "已上傳" + data.uploads.get(folder) + "個檔案"
                : data.registrations.containsKey(folder) ? "未收到檔案" : "查無此註冊資料");
        return json(o);
    }

    /** Co-reader registration (CoReaderRegisterTask): token or account + password of the reader; afterwards hasCoReader is true. */
    private Reply registCoReader(Request r) {
        Reader reader = data.readerByToken(r.get("token"));
        if (reader == null) {
            String account = !r.get("account").isEmpty() ? r.get("account") : r.get("id");
            reader = checkPassword(account, !r.get("pwd").isEmpty() ? r.get("pwd") : r.get("password"));
        }
        JsonObject o = new JsonObject();
        o.addProperty("success", String.valueOf(reader != null));
        o.addProperty("errorType", reader == null ? "login" : "");
        o.addProperty("message", reader == null ? "帳號或密碼錯誤" : "共讀裝置註冊成功");
        if (reader != null) {
            reader.hasCoReader = true;
        }
        return json(o);
    }

    // ------------------------------------------------------------------
    //  WebView pages
    // ------------------------------------------------------------------

    private Reply page(Request r) {
        String p = r.lower;
        if (p.equals("/applogin")) {
            Reader reader = data.readerByToken(r.get("token"));
            String redirect = r.get("redirecturl");
            if (reader == null) {
                return html("請先登入", "<p>登入資訊已失效，請重新登入。</p>");
            }
            return recommendPage(redirect.contains("subjectsuggestion"), reader);
        }
        if (p.equals("/bookrecommend") || p.equals("/bookrecommend/subjectsuggestion")) {
            return recommendPage(p.endsWith("subjectsuggestion"), null);
        }
        if (p.equals("/forgetpassword")) {
            return html("忘記密碼", "<p>請輸入您的帳號與電子郵件，系統將寄送重設密碼連結。</p>");
        }
        if (p.equals("/qa")) {
            return html("常見問題", "<p>問：如何借閱電子書？</p><p>答：登入後於書目頁選擇「借閱電子書」。</p>");
        }
        if (p.equals("/help")) {
            return html("使用說明", "<p>本程式支援螢幕報讀，可使用手勢瀏覽書目與收聽有聲書。</p>");
        }
        if (p.equals("/assistive_device")) {
            return html("輔具介紹", "<p>本館提供點字觸摸顯示器與擴視機借用服務。</p>");
        }
        String[] parts = p.split("/");
        if (parts.length == 3 && parts[2].endsWith(".html")) {
            String id = parts[2].substring(0, parts[2].length() - 5);
            if (parts[1].equals("read") && data.book(id) != null) {
                Book b = data.book(id);
                return html(b.title, "<p>" + Xml.escape(b.author) + "</p><p>" + Xml.escape(b.description) + "</p>");
            }
            if (parts[1].equals("news") && newsItem(id) != null) {
                PortalData.News n = newsItem(id);
                return html(n.title, "<p>" + n.date + "</p><p>" + Xml.escape(n.content) + "</p>");
            }
            if (parts[1].equals("activity") && data.activity(id) != null) {
                Activity a = data.activity(id);
                return html(a.name, "<p>" + Xml.escape(a.time) + " " + Xml.escape(a.location) + "</p><p>" + Xml.escape(a.intro) + "</p>");
            }
            if (parts[1].equals("newspaper")) {
                for (PortalData.NewspaperGroup g : data.newspaperGroups) {
                    for (PortalData.NewspaperCategory c : g.categories) {
                        for (PortalData.NewspaperTitle t : c.titles) {
                            if (t.id.equalsIgnoreCase(id)) {
                                return html(t.title, "<p>" + Xml.escape(t.content) + "</p>");
                            }
                        }
                    }
                }
            }
        }
        return new Reply(404, "text/xml; charset=utf-8",
                new Xml().open("Error").leaf("Message", "找不到此服務").toString().getBytes(StandardCharsets.UTF_8));
    }

    private Reply recommendPage(boolean subjects, Reader reader) {
        StringBuilder body = new StringBuilder();
        if (reader != null) {
            body.append("<p>").append(Xml.escape(reader.name)).append("，您好</p>");
        }
        body.append("<ul>");
        if (subjects) {
            for (ClassList list : data.classLists) {
                for (ClassNode node : list.classes) {
                    body.append("<li>").append(Xml.escape(node.name)).append("（").append(data.countInClass(node.id)).append("本）</li>");
                }
            }
        } else {
            for (Book b : data.books) {
                if (b.recommendable) {
                    body.append("<li>").append(Xml.escape(b.title)).append("／").append(Xml.escape(b.author)).append("</li>");
                }
            }
        }
        return html(subjects ? "主題薦購" : "好書推薦", body.append("</ul>").toString());
    }

    // ------------------------------------------------------------------
    //  Cloud-sync DataService
    // ------------------------------------------------------------------

    private Reply dataService(Request r) {
        if (r.exchange.getRequestHeaders().getFirst("HyDS-Application-Id") == null) {
            JsonObject error = new JsonObject();
            error.addProperty("code", 401);
            error.addProperty("error", "unauthorized");
            return new Reply(401, "application/json; charset=utf-8", error.toString().getBytes(StandardCharsets.UTF_8));
        }
        String path = decode(r.path);
        String lower = r.lower;
        if (lower.equals("/dataservice/1/batch") && r.method.equals("POST")) {
            return json(dataService.batch(new String(r.body, StandardCharsets.UTF_8)));
        }
        if (lower.startsWith("/dataservice/1/classes/")) {
            String className = path.substring("/dataservice/1/classes/".length());
            if (r.method.equals("POST") && r.body.length > 0) {
                JsonObject request = new JsonObject();
                request.addProperty("method", "POST");
                request.addProperty("path", "/1/classes/" + className);
                request.add("body", JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)));
                JsonArray requests = new JsonArray();
                requests.add(request);
                JsonObject batch = new JsonObject();
                batch.add("requests", requests);
                String reply = dataService.batch(batch.toString());
                return json(JsonParser.parseString(reply).getAsJsonObject().getAsJsonArray("responses").get(0)
                        .getAsJsonObject().get("success"));
            }
            return json(dataService.query(className, r.params.getOrDefault("where", ""),
                    r.getInt("skip", 0), r.getInt("limit", 100)));
        }
        return new Reply(404, "application/json; charset=utf-8", "{\"code\":404,\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------

    static LocalDateTime parseDay(String day) {
        return LocalDate.parse(day, DAY).atTime(23, 59, 59);
    }
}
