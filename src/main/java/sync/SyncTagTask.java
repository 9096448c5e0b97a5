/*
 * Synchronises MP3 and braille-book labels, stored locally as TransferDetail rows through
 * BookLabelDao, with the server "SyncTag" collection that SyncEbookTask also reads. download pages
 * through loadPage and keeps MP3 and EBrailleBook records. It stores each one in reused
 * TransferDetail fields, joining bookId and holdId into one local id. upload reverses that mapping
 * for changed rows, posts them in one batch and writes object ids back by response position. A
 * failed fetch, parse, entry build or DAO write clears shouldSave.
 */
package sync;

import cloud.SyncResponse;

import app.download.TransferDetail;
import org.apache.commons.codec.digest.DigestUtils;

import com.ralrelix.domain.ServerConfig;

import sync.SyncStatus;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import label.BookLabelDao;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public class SyncTagTask extends CloudSyncBase {

    public SyncTagTask(String uid, String token, ServerConfig serverConfig) {
        super(uid, token, "SyncTag", serverConfig);
    }

    @Override
    public void download() {
        // Whole seconds since the epoch, so 5,250 ms gives 5.
        long currentTime = ((new Date()).getTime() / 1000);
        ArrayList<BookSyncRecord> datalist = new ArrayList<>();
        int skip = 0;
        // Stops at the first null or short page. With batchSize 100 and 230 records, pages of 100,
        // 100 and 30 are read at skips 0, 100 and 200.
        while (true) {
            List<BookSyncRecord> bookSyncRecords = loadPage(skip, batchSize);
            if (bookSyncRecords != null) {
                for (int i = 0; i < bookSyncRecords.size(); i++) {
                    BookSyncRecord record = bookSyncRecords.get(i);
                    // The match ignores case. "EBook" records are left to SyncEbookTask, and any
                    // other type is dropped here.
                    if ("MP3".equalsIgnoreCase(record.getMediaType())
                            || "EBrailleBook".equalsIgnoreCase(record.getMediaType())) {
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
            String bid = record.getBookId();
            // Builds the local id. Book id "B7" with holdId "H2" becomes "B7;H2", while a null or
            // empty holdId leaves "B7". upload splits it back on ";".
            if (record.getHoldId() != null && record.getHoldId().length() > 0) {
                bid += ";" + record.getHoldId();

            }
            BookLabelDao labelDao = new BookLabelDao();
            // The lookup uses the combined id and the server object id. No match means the record
            // is inserted.
            TransferDetail obj = labelDao.findBySyncObjectId(bid, record.getObjectId());

            if (obj == null) {
                obj = new TransferDetail();
                isUpdate = false;
            } else {
                isUpdate = true;
            }
            // This value is only compared on the update path.
            long dbUpdateTime = obj.getSyncUpdateTime();
            // errorMessage holds the combined book id, taskId the content, cachePath the name and
            // note the user id. upload reads the same fields back.
            obj.setErrorMessage(bid);
            obj.setTaskId(record.getContent());
            obj.setCachePath(record.getName());
            // The server time is scaled by 1000 into totalBytes, so 42 becomes 42000. upload
            // divides by 1000, which drops any remainder below 1000.
            obj.setTotalBytes(record.getTime() * 1000L);
            obj.setRetryCount(record.getChapter());
            obj.setMediaType(toLocalMediaType(record.getMediaType()));
            // label keeps the raw holdId, which may be null or empty.
            obj.setLabel(record.getHoldId());
            obj.setNote(userId);

            obj.setSyncCreateTime(record.getCreateTime());
            obj.setSyncUpdateTime(record.getUpdateTime());
            obj.setSyncStatus(SyncStatus.getStatus(record.getStatus()));
            obj.setSyncTime(currentTime);
            obj.setSyncObjectId(record.getObjectId());

            if (!isUpdate) {
                boolean result = labelDao.insert(obj);
                if (!result) {
                    shouldSave = false;
                }
            } else {
                // The server copy must be strictly newer. With a stored 300, a remote 300 leaves
                // the row alone and a remote 301 replaces it.
                if (record.getUpdateTime() > dbUpdateTime) {
                    boolean result = labelDao.update(obj);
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
        BookLabelDao labelDao = new BookLabelDao();
        List<TransferDetail> books = labelDao.getLabelsToSync(null, userId);

        ArrayList<TransferDetail> datalist = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();
        ArrayNode arrayNode = mapper.createArrayNode();
        ObjectNode objectNode = mapper.createObjectNode();
        if (books != null) {
            for (TransferDetail book : books) {

                HashMap<String, Object> map = new HashMap<>();
                long syncTime = book.getSyncTime();
                long updateTime = book.getSyncUpdateTime();
                // Rows that have a server id and updateTime <= syncTime are unchanged since their
                // last sync and are skipped. Rows without an id go on to be built.
                if (book.getSyncObjectId() != null && updateTime <= syncTime) {
                    continue;
                }
                try {

                    // Set before the entry is built, so the request's syncTime equals currentTime.
                    // This method writes it back only through update after a matching response.
                    book.setSyncTime(currentTime);

                    // The local id is either "bookId" or "bookId;holdId"
                    String bid = null;
                    String holdId = null;
                    String bookId = book.getErrorMessage();
                    // "B7;H2" gives both parts. "B7;" gives just ["B7"], because split drops
                    // trailing empty strings, so bid is "B7" and holdId stays null. A null
                    // errorMessage throws here and is handled by the catch below.
                    if (bookId.contains(";")) {
                        String[] ss = book.getErrorMessage().split(";");
                        if (ss.length == 1) {
                            bid = ss[0];
                        } else if (ss.length == 2) {
                            bid = ss[0];
                            holdId = ss[1];
                        }
                    } else {
                        bid = book.getErrorMessage();
                    }

                    map.put("bookId", bid);
                    map.put("name", book.getCachePath());
                    map.put("content", book.getTaskId());
                    // Reverses the download scaling, so 42000 is sent as 42.
                    map.put("time", book.getTotalBytes() / 1000L);
                    map.put("chapter", book.getRetryCount());
                    map.put("mediaType", toServerMediaType(book.getMediaType()));
                    // holdId is null when the local id had no second part. SyncEbookTask, by
                    // contrast, sends "" for this field.
                    map.put("holdId", holdId);
                    map.put("uid", DigestUtils.md5Hex(userId.getBytes()));
                    map.put("createTime", book.getSyncCreateTime());
                    map.put("updateTime", book.getSyncUpdateTime());
                    map.put("status", book.getSyncStatus().getValue());
                    map.put("syncTime", book.getSyncTime());

                    arrayNode.add(buildBatchRequest(map, book.getSyncObjectId()));
                    datalist.add(book);

                } catch (Exception ex) {
                    // Any exception skips this entry and clears shouldSave.
                    ex.printStackTrace();
                    shouldSave = false;
                }
            }

            if (arrayNode.size() > 0) {
                try {
                    objectNode.put(requestsKey, arrayNode);
                    String batch = mapper.writeValueAsString(objectNode);
                    List<SyncResponse> responses = postBatch(batch);
                    // Responses are paired with datalist by index. If the counts differ, nothing
                    // is written back.
                    if (responses != null && responses.size() == datalist.size()) {
                        for (int i = 0; i < datalist.size(); i++) {
                            TransferDetail l = datalist.get(i);
                            SyncResponse syncResponse = responses.get(i);
                            boolean isUpdate = false;

                            if (syncResponse.getSuccess() != null) {
                                // A new row takes the server's objectId. An existing row is
                                // confirmed when updatedAt is present. Anything else, including a
                                // missing success part, writes nothing.
                                if (l.getSyncObjectId() == null && syncResponse.getSuccess().getObjectId() != null) {
                                    l.setSyncObjectId(syncResponse.getSuccess().getObjectId());
                                    isUpdate = true;
                                } else if (l.getSyncObjectId() != null
                                        && syncResponse.getSuccess().getUpdatedAt() != null) {
                                    isUpdate = true;
                                } else {
                                    isUpdate = false;
                                }

                            } else {
                                isUpdate = false;
                            }

                            if (isUpdate) {
                                boolean ok = labelDao.update(l);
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
    }

    /**
     * Maps local names to server names, ignoring case: "edot" becomes "EBrailleBook" and "mp3"
     * becomes "MP3". null gives "", and unknown names pass through unchanged.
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
     * Maps server names to local names: "EBrailleBook" becomes "edot" and "MP3" becomes "mp3".
     * null gives "", and unknown names pass through unchanged.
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
        } else {
            return type;
        }
    }

    /**
     * Fetches one page and binds the "results" array to BookSyncRecord objects, ignoring unknown
     * JSON properties. It returns null when the body has no results field, when no stream comes
     * back, or when an IOException occurs. The last two cases also clear shouldSave.
     */
    public final List<BookSyncRecord> loadPage(int skip, int batchSize) {
        List<BookSyncRecord> records = null;
        InputStream json = null;
        try {
            json = this.fetchPage(skip, batchSize);
            if (json == null) {
                // The request failed, so this sync time is not saved.
                shouldSave = false;
                return null;
            }
            JsonFactory factory = new JsonFactory();
            ObjectMapper mapper = new ObjectMapper(factory);
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            factory.setCodec(mapper);
            JsonParser parser = factory.createJsonParser(json);
            JsonToken token;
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
            // Only the stream is closed here, and a failure while closing it is ignored.
            if (json != null) {
                try {
                    json.close();
                } catch (IOException ignored) {
                }
            }
        }
        return records;
    }

}
