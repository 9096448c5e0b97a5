/*
 * Feeds literal search-reply XML through the XMLReader from XmlReaderFactory with a fresh
 * SearchResultHandler, then checks the BookPage the handler built. One reply covers paging, the
 * SID text used as the page title, book fields and the running book index. The other covers an
 * empty reply.
 */
package app.library.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import app.download.BookPage;
import app.task.XmlReaderFactory;

/** A search reply as LoadBookTask reads it: paging, the books and their index across pages. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultHandlerTest {

    /**
     * A new handler per call keeps parsed state from one test out of the next.
     */
    private static BookPage parse(String xml) throws Exception {
        XMLReader reader = XmlReaderFactory.createXmlReader();
        SearchResultHandler handler = new SearchResultHandler();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml)));
        return handler.getSearchResult();
    }

    @Test
    public void secondPageNumbersBooksAfterTheFirstPage() throws Exception {
        // nowPage 2 with pageSize 10 means ten books came before this page, so the asserts expect
        // B1 at index 11 and B2 at 12, not 1 and 2.
        BookPage page = parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<SearchResult nowPage=\"2\" pageSize=\"10\"><SID>小說</SID>"
                + "<Book id=\"B1\" recommendable=\"true\"><Title>紅樓夢</Title><Author>曹雪芹</Author></Book>"
                + "<Book id=\"B2\" recommendable=\"false\"><Title>水滸傳</Title></Book>"
                + "</SearchResult>");
        assertEquals("小說", page.getTitle());
        assertEquals(2, page.getPageNumber());
        assertEquals(2, page.getBooks().size());
        assertEquals("B1", page.getBooks().get(0).getBookId());
        assertEquals("紅樓夢", page.getBooks().get(0).getTitle());
        // B1 carries recommendable="true" and is expected to count as available.
        assertTrue(page.getBooks().get(0).isAvailable());
        assertEquals(11, page.getBooks().get(0).getIndex());
        assertEquals(12, page.getBooks().get(1).getIndex());
    }

    @Test
    public void emptyReplyLeavesNoBooks() throws Exception {
        // An empty SID and no Book elements are expected to give null for both books and title,
        // not an empty list or empty string.
        BookPage page = parse("<SearchResult nowPage=\"1\" pageSize=\"10\"><SID></SID></SearchResult>");
        assertEquals(null, page.getBooks());
        assertEquals(null, page.getTitle());
    }
}
