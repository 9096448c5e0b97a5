/*
 * Merges ebook sentence bookmarks between the local EbookViSiLabelDao table and the server.
 * download pages through loadPage and keeps only records whose mediaType is "EBook". It inserts
 * records that are new locally and overwrites known rows only when the server copy is newer.
 * upload gathers local bookmarks changed since their last sync, sends them in one postBatch call,
 * and writes server object ids and sync fields back by response position. A failed fetch, parse or
 * DAO write clears the inherited shouldSave flag.
 */
package sync;

import cloud.SyncResponse;

import annotation.db.EbookDao;
import annotation.db.EbookViSiLabelDao;
import app.download.BookRecord;
import org.apache.commons.codec.digest.DigestUtils;

import com.ralrelix.domain.ServerConfig;

import sync.SyncStatus;

import model.SentenceBookmark;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Syncs EBook bookmarks, kept locally as SentenceBookmark rows through EbookViSiLabelDao. It reads under
 * the same "SyncTag" name as SyncTagTask.
 */
public class SyncEbookTask extends CloudSyncBase {

    public SyncEbookTask(String uid, String token, ServerConfig serverConfig) {
        super(uid, token, "SyncTag", serverConfig);
    }

    @Override
    public void download() {

        // Whole seconds since the epoch, so 5,250 ms gives 5. Every row written in this pass gets
        // this value as its syncTime.
        long currentTime = ((new Date()).getTime() / 1000);
        ArrayList<BookSyncRecord> datalist = new ArrayList<>();
        int skip = 0;
        // Paging stops at the first short page. With batchSize 100, pages of 100, 100 and 37 are
        // read at skips 0, 100 and 200. A null page also ends the loop: that happens on a fetch or
        // parse failure, or when the body has no results field.
        while (true) {
            List<BookSyncRecord> bookSyncRecords = loadPage(skip, batchSize);
            if (bookSyncRecords != null) {
                for (int i = 0; i < bookSyncRecords.size(); i++) {
                    BookSyncRecord record = bookSyncRecords.get(i);
                    // The match ignores case. MP3 and EBrailleBook records from the same
                    // collection are taken by SyncTagTask instead.
                    if ("EBook".equalsIgnoreCase(record.getMediaType())) {
                        datalist.add(record);
                    }
                }
            }
            if (bookSyncRecords == null || bookSyncRecords.size() != batchSize) {
                break;
            }
            skip += batchSize;
        }

        for (BookSyncRecord record : datalist) {
            boolean isUpdate = false;

            EbookViSiLabelDao labelDao = new EbookViSiLabelDao();
            // The lookup uses book id plus server object id. A miss means the bookmark is new
            // locally and will be inserted.
            SentenceBookmark obj = labelDao.findBySyncObjectId(record.getBookId(), record.getObjectId());
            if (obj == null) {
                obj = new SentenceBookmark();
                isUpdate = false;
            } else {
                isUpdate = true;
            }
            // This value is only compared on the update path. Newly created objects are inserted
            // without a time check.
            long dbUpdateTime = obj.getSyncUpdateTime();
            EbookDao ebookDao = new EbookDao();
            BookRecord ebookRecord = ebookDao.findBook(userId, record.getBookId());
            // Bookmarks for books the user has no local record of are skipped entirely: they are
            // neither inserted nor updated.
            if (ebookRecord == null)
                continue;
            // The stored bookSerialId is the local book record's title. upload turns it back into
            // a server bookId through findBookBySerialId.
            obj.setBookSerialId(ebookRecord.getTitle());
            obj.setLabelName(record.getName());
            // chapter is stored as a decimal string, so 3 becomes "3". upload parses it back with
            // Integer.valueOf.
            obj.setItemIndex(String.valueOf(record.getChapter()));
            // The server's long time goes into the int sentence field. The narrowing cast keeps
            // only the low 32 bits.
            obj.setSentence((int) record.getTime());
            obj.setPreviewText(record.getContent());
            obj.setMediaType(toLocalMediaType(record.getMediaType()));
            obj.setUserId(userId);

            obj.setSyncCreateTime(record.getCreateTime());
            obj.setSyncUpdateTime(record.getUpdateTime());
            obj.setSyncStatus(SyncStatus.getStatus(record.getStatus()));
            obj.setSyncTime(currentTime);
            obj.setSyncObjectId(record.getObjectId());

            if (!isUpdate) {
                boolean result = labelDao.insertViSiLabel(obj);
                if (!result) {
                    shouldSave = false;
                }
            } else {
                // The server copy must be strictly newer. With a stored time of 100, a remote 100
                // writes nothing and a remote 101 overwrites. A failed write of either kind clears
                // shouldSave.
                if (record.getUpdateTime() > dbUpdateTime) {
                    boolean result = labelDao.updateSyncFields(obj);
                    if (!result) {
                        shouldSave = false;
                    }
                }
            }
        }
    }

    @Override
    public void upload() {
        long currentTime = ((new Date()).getTime() / 1000);

        EbookViSiLabelDao labelDao = new EbookViSiLabelDao();
        List<SentenceBookmark> ebookList = labelDao.getViSiLabelsUpdatedSince(null, userId);

        // A null list ends upload. An empty list sends nothing, because arrayNode stays empty.
        if (ebookList == null)
            return;
        ArrayList<SentenceBookmark> datalist = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();
        ArrayNode arrayNode = mapper.createArrayNode();
        ObjectNode objectNode = mapper.createObjectNode();
        for (SentenceBookmark book : ebookList) {

            HashMap<String, Object> map = new HashMap<>();
            long syncTime = book.getSyncTime();
            long updateTime = book.getSyncUpdateTime();
            // A row that has a server id and has not changed since its last sync (updateTime <=
            // syncTime) is skipped. Rows without an id go on to be built.
            if (book.getSyncObjectId() != null && updateTime <= syncTime) {
                continue;
            }
            try {

                // This is set before the entry is built, so the syncTime sent equals currentTime.
                // This method writes it to the database only through updateSyncFields after a
                // matching response.
                book.setSyncTime(currentTime);

                EbookDao ebookDao = new EbookDao();
                BookRecord ebookRecord = ebookDao.findBookBySerialId(book.getBookSerialId());
                // A bookmark whose book can't be found by serial id is left out of both the batch
                // and datalist.
                if (ebookRecord == null)
                    continue;

                map.put("bookId", ebookRecord.getBookId());
                map.put("name", book.getLabelName());
                map.put("content", book.getPreviewText());
                map.put("time", book.getSentence());
                // A non-numeric itemIndex throws here. The catch below only prints it and drops
                // the entry, leaving shouldSave unchanged.
                map.put("chapter", Integer.valueOf(book.getItemIndex()));
                map.put("mediaType", toServerMediaType(book.getMediaType()));
                map.put("holdId", "");
                // The uid sent is the lowercase hex MD5 of userId's bytes in the platform default
                // charset.
                map.put("uid", DigestUtils.md5Hex(userId.getBytes()));
                map.put("createTime", book.getSyncCreateTime());
                map.put("updateTime", book.getSyncUpdateTime());
                map.put("status", book.getSyncStatus().getValue());
                map.put("syncTime", book.getSyncTime());
                // buildBatchRequest receives the existing server id, which is null for rows never
                // uploaded. arrayNode and datalist grow together, so position i in each refers to
                // the same bookmark.
                arrayNode.add(buildBatchRequest(map, book.getSyncObjectId()));
                datalist.add(book);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (arrayNode.size() > 0) {
            try {
                objectNode.put(requestsKey, arrayNode);
                String batch = mapper.writeValueAsString(objectNode);
                List<SyncResponse> responses = postBatch(batch);
                // Responses are paired with bookmarks by index. If the counts differ, nothing is
                // written back and shouldSave is untouched.
                if (responses != null && responses.size() == datalist.size()) {
                    for (int i = 0; i < datalist.size(); i++) {
                        SentenceBookmark l = datalist.get(i);
                        SyncResponse syncResponse = responses.get(i);
                        boolean isUpdate = false;

                        if (syncResponse.getSuccess() != null) {
                            // A new row takes the objectId the server returned. An existing row
                            // counts as saved when the response carries updatedAt. Any other
                            // response, including one with no success part, writes nothing.
                            if (l.getSyncObjectId() == null && syncResponse.getSuccess().getObjectId() != null) {
                                l.setSyncObjectId(syncResponse.getSuccess().getObjectId());
                                isUpdate = true;
                            } else if (l.getSyncObjectId() != null && syncResponse.getSuccess().getUpdatedAt() != null) {
                                isUpdate = true;
                            } else {
                                isUpdate = false;
                            }

                        } else {
                            isUpdate = false;
                        }

                        if (isUpdate) {
                            boolean ok = labelDao.updateSyncFields(l);
                            if (!ok) {
                                shouldSave = false;
                            }
                        }
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Maps local media type names to server names, ignoring case; for example, "edot" becomes
     * "EBrailleBook". null gives "", and unknown names pass through unchanged.
     */
    public final String toServerMediaType(String type) {
        if (type == null) {
            return "";
        }
        if (type.equalsIgnoreCase("ebook")) {
            return "EBook";
        } else if (type.equalsIgnoreCase("edot")) {
            return "EBrailleBook";
        } else if (type.equalsIgnoreCase("mp3")) {
            return "MP3";
        } else {
            return type;
        }
    }

    /**
     * Reverses toServerMediaType: "EBrailleBook" becomes "edot" and "MP3" becomes "mp3". null
     * gives "", and unknown names pass through unchanged.
     */
    public final String toLocalMediaType(String type) {
        if (type == null) {
            return "";
        }
        if (type.equalsIgnoreCase("EBook")) {
            return "ebook";
        } else if (type.equalsIgnoreCase("EBrailleBook")) {
            return "edot";
        } else if (type.equalsIgnoreCase("MP3")) {
            return "mp3";
        } else
            return type;
    }

    /**
     * Fetches one page and binds the array under the JSON field "results" to BookSyncRecord
     * objects, ignoring unknown properties. It returns null when no stream comes back, when the
     * body has no results field, or when an IOException occurs. The first and last of these cases
     * also clear shouldSave.
     */
    public final List<BookSyncRecord> loadPage(int skip, int batchSize) {
        List<BookSyncRecord> records = null;
        InputStream json = null;
        JsonParser parser = null;
        try {
            json = this.fetchPage(skip, batchSize);
            if (json == null) {
                shouldSave = false;
                return null;
            }
            JsonFactory factory = new JsonFactory();
            ObjectMapper mapper = new ObjectMapper(factory);
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            factory.setCodec(mapper);
            parser = factory.createJsonParser(json);
            JsonToken token;
            // Scanning ends at the end of input or at the first END_OBJECT token this loop itself
            // reads.
            while ((token = parser.nextToken()) != null && token != JsonToken.END_OBJECT) {
                String currentName = parser.getCurrentName();
                if ("results".equals(currentName)) {
                    // Steps onto the array start so that readValue consumes the whole array.
                    parser.nextToken();
                    records = mapper.readValue(parser,
                            mapper.getTypeFactory().constructCollectionType(List.class, BookSyncRecord.class));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            shouldSave = false;

        } finally {
            // Closes the parser before the stream. A failure while closing is only printed.
            try {
                if (parser != null)
                    parser.close();
                if (json != null)
                    json.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return records;
    }

}
