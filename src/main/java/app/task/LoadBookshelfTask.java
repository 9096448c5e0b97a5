/*
 * Downloads the user's loan history and rewrites the local history table so it holds only remote
 * books that are not already present locally. doInBackground fetches and parses the list, then
 * syncBooks calls loadAll to gather every local item map before comparing book ids. onPostExecute
 * always sends a completion broadcast and closes the optional dialog. loadAll also fills
 * remoteItems and bookshelfBooks, which callers can read after the task ends. The url field is
 * read only when the task runs, so appendQuery must be called before execute.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import annotation.db.EbookDao;
import app.download.BookRecord;
import app.download.Loan;
import app.download.Session;
import app.library.AudioDownloadChecker;
import app.library.BookStore;
import app.library.HistoryDao;
import app.library.ResourceListenDao;
import app.library.xml.BookListHandler;
import app.net.HttpClient;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;
import tw.edu.galverex.viis.ntl_vilib.NtlApplication;

public class LoadBookshelfTask extends AsyncTask<Void, Integer, Void> {

    public Context context;

    public List<Loan> books;
    public List<Loan> bookshelfBooks = new ArrayList<Loan>();
    public List<Loan> newBooks = new ArrayList<Loan>();
    public List<Object> allItems = new ArrayList<Object>();
    public List<Object> remoteItems = new ArrayList<Object>();

    public String url;

    public boolean showDialog;
    public ProgressDialog dialog;

    public EbookDao ebookDao;
    public HistoryDao historyDao;
    public BookStore bookStore;
    public AudioDownloadChecker audioDownloadChecker;
    public ResourceListenDao resourceListenDao;

    public LoadBookshelfTask(Context context, boolean showDialog) {
        this.context = context;
        this.showDialog = showDialog;

        // The token parameter carries the session's region value. It is read once here, so a later
        // sign-in does not change a task that is already built.
        url = LibraryNavigator.historyApi + "id=" + Session.getInstance().getUserId()
                + "&token=" + Session.getInstance().getRegion();

        historyDao = new HistoryDao();
        ebookDao = new EbookDao();
        bookStore = new BookStore();

        audioDownloadChecker = new AudioDownloadChecker();
        resourceListenDao = new ResourceListenDao();
    }

    @Override
    public Void doInBackground(Void... params) {
        try {
            HttpClient hc = new HttpClient();
            InputStream is = hc.httpGetForm(context, url);
            try {
                InputSource inSource = new InputSource(is);

                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                BookListHandler handler = new BookListHandler();
                xr.setContentHandler(handler);
                xr.parse(inSource);

                books = handler.books;
            } finally {
                is.close();
            }
            // An empty or missing list returns before syncBooks, so the history table keeps its
            // old rows instead of being cleared.
            if (books == null || books.size() == 0) {
                return null;
            }

            syncBooks();

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * allItems ends up holding the not-returned ebooks plus every resource-listen, mp3 and edot
     * map. remoteItems gets only the maps that are not pending download, followed by the
     * undownloaded readable ebooks and the returned ebooks.
     */
    public void loadAll() {
        allItems.clear();
        remoteItems.clear();
        String patronName = Session.getInstance().getUserId();
        allItems.addAll(ebookDao.getNotReturnedBookMaps(patronName));
        List<Map<String, Object>> resourcelistens = resourceListenDao.queryResourceListens();
        List<Map<String, Object>> mp3s = audioDownloadChecker.queryAll();
        List<Map<String, Object>> edots = bookStore.getAllBooks();

        collectItems(resourcelistens, "resourcelisten");
        collectItems(mp3s, "mp3");
        collectItems(edots, "edot");

        List<Map<String, Object>> remoteEbooks = ebookDao
                .getUndownloadedReadableBookMaps(patronName);

        List<Map<String, Object>> returnedEbooks = ebookDao.getBookMapsByStatus(patronName,
                BookRecord.ReadState.RETURNED);
        remoteItems.addAll(remoteEbooks);
        remoteItems.addAll(returnedEbooks);

        // This read happens before syncBooks clears and refills the table, so bookshelfBooks
        // reflects the history stored by the previous run.
        bookshelfBooks.addAll(historyDao.findAll());
    }

    /**
     * The query text is appended verbatim. Because url already ends with parameters, q needs its
     * own leading "&".
     */
    public void appendQuery(String q) {
        StringBuilder sb = new StringBuilder();
        url = sb.append(url).append(q).toString();
    }

    public final void collectItems(List<Map<String, Object>> maps, String type) {
        for (Map<String, Object> map : maps) {
            allItems.add(map);
            String bookId = (String) map.get("bookId");
            String key = (String) map.get("holdId");
            // Each item type ("resourcelisten", "mp3" or "edot") is checked together with the book
            // id and hold id to see whether a download is already queued. Queued items stay in
            // allItems but are kept out of remoteItems.
            if (NtlApplication.getInstance().isDownloadPending(bookId, type, key)) {
                // 已經等待下載的
                continue;
            }
            remoteItems.add(map);
        }
    }

    public final void syncBooks() {
        loadAll();
        String userId = Session.getInstance().getUserId();
        boolean find = false;

        for (int i = 0; i < books.size(); i++) {
            find = false;
            String remoteBookId = books.get(i).getBookId();
            for (int j = 0; j < allItems.size(); j++) {
                String localBookId = (String) ((Map<String, Object>) allItems.get(j))
                        .get("bookId");
                // Ids are compared after trimming, so a remote "A " matches a local "A". A remote
                // book with an empty id never matches and is always kept as new. For example,
                // remote B1 and B2 checked against local B1 leaves newBooks holding only B2.
                if (!TextUtils.isEmpty(remoteBookId) && localBookId != null
                        && remoteBookId.trim().equals(localBookId.trim())) {
                    find = true;
                    break;
                }
            }
            if (!find) {
                newBooks.add(books.get(i));
            }
        }

        // update bookshelf books
        historyDao.deleteAll();
        // The whole table is replaced: every old row is deleted first, then each new book is
        // tagged with the current user id before it is inserted.
        for (int i = 0; i < newBooks.size(); i++) {
            Loan newBook = newBooks.get(i);
            newBook.setPatronName(userId);
            historyDao.insert(newBook);
        }
    }

    @Override
    public void onPostExecute(Void result) {
        // 發出廣撥
        if (context != null) {
            // Receivers are told that history loading finished even when the fetch failed. The
            // extra carries a fixed id string.
            Intent intent = new Intent("BROADCAST_DOWNLOAD_History_COMPLETE");
            intent.putExtra("DOWNLOAD_ID", "8888");
            context.sendBroadcast(intent);
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        if (showDialog) {
            dialog = ProgressDialog.show(context, "讀取中", "請等待", true);
        }
    }
}
