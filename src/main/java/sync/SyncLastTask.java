/*
 * Synchronises last-place entries, stored locally as MediaItem rows through LastPlaceDao, with the
 * server's "SyncLast" collection. download pages every server record through loadPage. It inserts
 * unknown records and overwrites known ones only when the server updateTime is newer. upload
 * batches rows changed since their last sync, posts them with postBatch, and stores the returned
 * object ids by response position. A failed fetch, parse or DAO write clears shouldSave.
 */
package sync;

import android.text.TextUtils;

import cloud.SyncResponse;

import app.download.MediaItem;
import app.library.LastPlaceDao;
import org.apache.commons.codec.digest.DigestUtils;

import com.ralrelix.domain.ServerConfig;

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

public class SyncLastTask extends CloudSyncBase {

    public SyncLastTask(String uid, String token, ServerConfig serverconfig) {
        super(uid, token, "SyncLast", serverconfig);
    }

    @Override
    public void download() {
        // Whole seconds since the epoch, so 5,250 ms gives 5.
        long currentTime = ((new Date()).getTime() / 1000);
        ArrayList<MediaItem> datalist = new ArrayList<>();
        int skip = 0;
        // Paging stops at the first page that is null or shorter than batchSize. With batchSize 50
        // and 120 records, pages of 50, 50 and 20 are read at skips 0, 50 and 100.
        while (true) {
            List<MediaItem> mediaItemList = loadPage(skip, batchSize);
            if (mediaItemList != null && mediaItemList.size() != 0) {
                datalist.addAll(mediaItemList);
            }
            if (mediaItemList == null || mediaItemList.size() != batchSize) {
                break;
            }
            skip += batchSize;
        }

        LastPlaceDao lastPlaceDao = new LastPlaceDao();
        for (MediaItem mediaItem : datalist) {
            boolean isUpdate = false;
            // A local row must match on title, genre and server object id together. If any of them
            // differs, the record looks new and is inserted.
            MediaItem obj = lastPlaceDao.findByObject(mediaItem.getTitle(), mediaItem.getGenre(), mediaItem.getObjectId());
            if (obj == null) {
                obj = new MediaItem();
                isUpdate = false;
            } else {
                isUpdate = true;
            }
            // This value is only read on the update path. Inserted rows skip the time comparison.
            long dbUpdateTime = obj.getUpdateTime();

            // Every field is copied from the server record, including its create and update times,
            // so the local row mirrors the server version.
            obj.setTitle(mediaItem.getTitle());
            obj.setTrackNumber(mediaItem.getTrackNumber());
            obj.setArtist(mediaItem.getArtist());
            obj.setAlbum(mediaItem.getAlbum());
            obj.setRating(mediaItem.getRating());
            obj.setYear(mediaItem.getYear());
            obj.setGenre(mediaItem.getGenre());
            obj.setCreateTime(mediaItem.getCreateTime());
            obj.setUpdateTime(mediaItem.getUpdateTime());
            obj.setStatus(mediaItem.getStatus());
            obj.setSyncTime(currentTime);
            obj.setObjectId(mediaItem.getObjectId());

            if (!isUpdate) {
                boolean result = lastPlaceDao.insert(obj);
                if (!result) {
                    shouldSave = false;
                }
            } else {
                // The server copy must be strictly newer. With a stored 200, a remote 200 leaves
                // the row alone and a remote 201 replaces it.
                if (mediaItem.getUpdateTime() > dbUpdateTime) {
                    boolean result = lastPlaceDao.update(obj);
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
        LastPlaceDao lastPlaceDao = new LastPlaceDao();
        List<MediaItem> mediaItemList = lastPlaceDao.getUpdatedByUser(null, userId);

        // A null or empty list ends upload without posting anything.
        if (mediaItemList != null && mediaItemList.size() != 0) {

            ArrayList<MediaItem> datalist = new ArrayList<>();
            ObjectMapper mapper = new ObjectMapper();
            ArrayNode arrayNode = mapper.createArrayNode();
            ObjectNode objectNode = mapper.createObjectNode();
            for (MediaItem lastPlace : mediaItemList) {
                HashMap<String, Object> map = new HashMap<>();
                long syncTime = lastPlace.getSyncTime();
                long updateTime = lastPlace.getUpdateTime();
                // Rows that have an object id and no change since their last sync are skipped.
                // Rows never uploaded go on to be built.
                if (lastPlace.getObjectId() != null && updateTime <= syncTime) {
                    continue;
                }
                try {
                    // Stamped before the entry is built, so the request's syncTime equals
                    // currentTime. It reaches the database only through update after a matching
                    // response.
                    lastPlace.setSyncTime(currentTime);
                    // MediaItem fields are sent under the server's names: title as bookId,
                    // trackNumber as chapter, artist as holdId, album as mediaType, rating as
                    // position and year as sentence.
                    map.put("bookId", lastPlace.getTitle());
                    map.put("chapter", lastPlace.getTrackNumber());
                    map.put("holdId", lastPlace.getArtist());
                    map.put("mediaType", lastPlace.getAlbum());
                    map.put("position", lastPlace.getRating());
                    map.put("sentence", lastPlace.getYear());
                    map.put("uid", DigestUtils.md5Hex(userId.getBytes()));
                    map.put("createTime", lastPlace.getCreateTime());
                    map.put("updateTime", lastPlace.getUpdateTime());
                    map.put("status", lastPlace.getStatus());
                    map.put("syncTime", lastPlace.getSyncTime());

                    arrayNode.add(buildBatchRequest(map, lastPlace.getObjectId()));
                    datalist.add(lastPlace);

                } catch (Exception ex) {
                    // The returned string is discarded. An exception therefore drops this entry
                    // silently and leaves shouldSave unchanged.
                    ex.toString();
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
                            MediaItem l = datalist.get(i);
                            SyncResponse syncResponse = responses.get(i);
                            boolean isUpdate = false;

                            if (syncResponse.getSuccess() != null) {
                                // Here an empty string counts as missing, through
                                // TextUtils.isEmpty. An existing row is confirmed when the
                                // response carries no objectId, not by updatedAt as in the tag
                                // tasks.
                                if (TextUtils.isEmpty(l.getObjectId())
                                        && !TextUtils.isEmpty(syncResponse.getSuccess().getObjectId())) {
                                    l.setObjectId(syncResponse.getSuccess().getObjectId());
                                    isUpdate = true;
                                } else if (!TextUtils.isEmpty(l.getObjectId())
                                        && TextUtils.isEmpty(syncResponse.getSuccess().getObjectId())) {
                                    isUpdate = true;
                                } else {
                                    isUpdate = false;
                                }

                            } else {
                                isUpdate = false;
                            }

                            if (isUpdate) {
                                boolean ok = lastPlaceDao.update(l);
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
     * Fetches one page and binds the "results" array to MediaItem objects, ignoring unknown JSON
     * properties. It returns null when no stream comes back, when the body has no results field,
     * or when an IOException occurs. The first and last of these cases also clear shouldSave.
     */
    public final List<MediaItem> loadPage(int skip, int batchSize) {
        List<MediaItem> records = null;
        try {
            InputStream json = this.fetchPage(skip, batchSize);
            if (json == null) {
                shouldSave = false;
                return null;
            }
            try {
                JsonFactory factory = new JsonFactory();
                ObjectMapper mapper = new ObjectMapper(factory);
                mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                factory.setCodec(mapper);
                JsonParser parser = factory.createJsonParser(json);
                // The nested finally blocks close the parser and then the stream, even when
                // parsing throws.
                try {
                    JsonToken token;
                    while ((token = parser.nextToken()) != null && token != JsonToken.END_OBJECT) {
                        String currentName = parser.getCurrentName();
                        if ("results".equals(currentName)) {
                            // Steps onto the array start so that readValue reads the whole array.
                            parser.nextToken();
                            records = mapper.readValue(parser, mapper.getTypeFactory().constructCollectionType(List.class, MediaItem.class));
                        }
                    }
                } finally {
                    parser.close();
                }
            } finally {
                json.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            shouldSave = false;

        }
        return records;
    }


}
