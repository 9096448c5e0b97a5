/*
 * Syncs a signed-in user's shelf data with the library server. load() first runs fetchBookshelf(),
 * which GETs the bookshelf XML with any saved filters and stores the parsed patron record in the
 * Session. It then runs fetchLendings(), which GETs the lending XML, reconciles it into the local
 * ebook database and returns the readable books, and load() saves those as the session's shelves.
 * Both requests take the id and token from the Session singleton, so they depend on a user already
 * being set there.
 */
package app.task;

import android.content.Context;

import java.io.InputStream;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import util.AppUtil;
import annotation.db.EbookDao;
import app.bookmenu.BookListParser;
import app.download.BookRecord;
import app.download.Session;
import app.library.FilterCondition;
import app.library.FilterStore;
import app.library.xml.BookshelfXmlHandler;
import app.net.HttpClient;
import sync.SyncManager;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

public class BookshelfSyncTask extends NetworkTask {

    public BookshelfSyncTask(Context context) {
        super(context);
    }

    @Override
    public void load() throws Exception {
        Session session = Session.getInstance();
        String userId = session.getUserId();
        // When no user is signed in, nothing is fetched and the session is left unchanged.
        if (userId != null) {
            fetchBookshelf();
            List<BookRecord> books = fetchLendings();
            session.setShelves(books);
        }
    }

    public final List<BookRecord> fetchLendings() throws Exception {
        Session session = Session.getInstance();
        String userId = session.getUserId();
        String token = session.getRegion();
        
        String baseUrl = LibraryNavigator.getBaseUrl();
        String url = baseUrl + "/api/Lending.asp?id=" + userId + "&token=" + token;
        
        HttpClient httpClient = new HttpClient();
        BookListParser handler = new BookListParser();
        InputStream inputStream = httpClient.httpGetForm(context, url);
        
        // The stream is closed in finally, so a parse failure does not leave the connection open;
        // the exception still reaches the caller.
        try {
            InputSource source = new InputSource(inputStream);
            XMLReader reader = XmlReaderFactory.createXmlReader();
            reader.setContentHandler(handler);
            reader.parse(source);
        } finally {
            inputStream.close();
        }
        
        // Order matters: both mark calls run before the loop, so the READABLE status written below
        // for each listed book is what markUnreadableAsReturned and getBooksByStatus see
        // afterwards.
        EbookDao dao = new EbookDao();
        dao.markExpired(userId);
        dao.markUnreadable(userId);
        
        List<BookRecord> newBooks = handler.books;
        for (int i = 0; i < newBooks.size(); i++) {
            BookRecord book = newBooks.get(i);
            String bookId = book.getBookId();
            boolean exists = dao.hasBook(userId, bookId);
            
            // A book id not yet stored for this user is inserted whole; a known one has its status
            // forced back to READABLE before its other fields are updated.
            if (!exists) {
                dao.insertBook(userId, book);
            } else {
                dao.updateField(userId, bookId, "status", String.valueOf(BookRecord.ReadState.READABLE.value));
                dao.updateBook(userId, book);
            }
        }
        
        dao.markUnreadableAsReturned(userId);
        List<BookRecord> books = dao.getBooksByStatus(userId, BookRecord.ReadState.READABLE);
        // syncAll runs only after the database has been reconciled, and before the readable list
        // is returned.
        SyncManager.getInstance().syncAll();
        return books;
    }

    public final void fetchBookshelf() throws Exception {
        Session session = Session.getInstance();
        String userId = session.getUserId();
        String token = session.getRegion();
        
        String baseUrl = LibraryNavigator.getBaseUrl();
        String url = baseUrl + "/api/Bookshelf.asp?id=" + userId + "&token=" + token;
        
        List<FilterCondition> filters = FilterStore.filters;
        // Filters are appended only when the shared FilterStore list is non-null and non-empty;
        // otherwise the plain id and token URL is sent.
        if (filters != null && filters.size() != 0) {
            StringBuilder queryBuilder = AppUtil.startUrl(url);
            queryBuilder.append(FilterStore.buildQueryString(context, "Bookshelf"));
            url = queryBuilder.toString();
        }
        
        HttpClient httpClient = new HttpClient();
        InputStream inputStream = httpClient.httpGetForm(context, url);
        
        try {
            InputSource source = new InputSource(inputStream);
            XMLReader reader = XmlReaderFactory.createXmlReader();
            BookshelfXmlHandler handler = new BookshelfXmlHandler();
            reader.setContentHandler(handler);
            reader.parse(source);
            session.setPatronRecord(handler.getResult());
        } finally {
            inputStream.close();
        }
    }
}
