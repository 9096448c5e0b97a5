/*
 * Two-way sync of bookmarks between the local label database and the server class SyncNormalTag.
 * download pages the remote records whose syncTime falls in the current range, matches each to a
 * local Bookmark by book id and objectId, inserts new ones and updates those with a newer remote
 * updateTime. upload posts unsynced local labels in one batch request and writes returned
 * objectIds or update confirmations back by list index. Failures clear shouldSave or noErrors so
 * the stored sync time is not advanced.
 */
package sync;

import cloud.SyncResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import app.download.BookRecord;
import com.ralrelix.domain.ServerConfig;
import annotation.db.EbookDao;
import annotation.db.EbookLabelDao;
import model.Bookmark;
import sync.SyncStatus;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * 標準同步作業。
 * 
 */
public class NormalSync extends CloudSyncBase {
	
	/**
	 * Set false only when a remote record's book is missing locally and never reset on this
	 * object, so later saveSyncTime calls on it store nothing.
	 */
	public boolean noErrors = true;
	private static final String SYNC_CLASS = "SyncNormalTag";

	/**
	 * 建構子
	 */
	public NormalSync(String scanPath, String uid, 
			ServerConfig cfg) {
		// The first argument becomes userId and the second account in CloudSyncBase; every
		// instance uses the server class SyncNormalTag.
		super(scanPath, uid, SYNC_CLASS, cfg);
	}

	/**
	 * 執行標準下載。<br>
	 * 參看sync.SyncRecord物件，下載成功，將會以新增命令，儲存後端資料。
	 * 
	 * 僅會下載比本次同步時間點舊的資料
	 * 
	 */
	@Override
	public void download() {
		long currentTime = new Date().getTime() / 1000;// 以秒為單位
		List<RemoteRecord> records = null;
		List<RemoteRecord> allRecords = new ArrayList<>();

		// 1.遠端取回資料
		int skip = 0;
		// bathSize 一次拉去幾筆資料
		do {
			// Paging stops on a failed fetch or a short page: with batchSize 500, pages of 500,
			// 500 and 120 rows are fetched at skip 0, 500 and 1000; with exactly 1000 rows a
			// third, empty page ends the loop.
			records = fetchRecords(skip, batchSize);
			if (records != null)
				allRecords.addAll(records);
			// 遇到誤或下載無數據，退出。
			if (records == null || records.size() != batchSize)
				break;
			else
				skip += batchSize;
		} while (true);

		// 2.對照手機資料：結合遠端取回資料
		for (RemoteRecord remoteRecord : allRecords) {
			EbookLabelDao labelDao  = new EbookLabelDao();
			// No local match for this book id and objectId means the record is new on this device.
			Bookmark ebookLabel = labelDao.findBySyncObjectId(remoteRecord.getBookId(), remoteRecord.getObjectId());
			boolean isInsert = true;
			if (ebookLabel == null) {// 新增
				isInsert = true;
				ebookLabel = new Bookmark();
			} else {// 更新
				isInsert = false;
			}
			
			// Read before the fields are overwritten, so the update step compares the remote
			// updateTime with the local one.
			long lastUpdateTime = ebookLabel.getSyncUpdateTime();
			{// 加入serial字串
				String bookId = remoteRecord.getBookId();
				EbookDao dao = new EbookDao();
				// A missing local book skips this record and sets noErrors false, so the sync time
				// is kept and the record comes back next run.
				BookRecord bookRecord = dao.findBook(userId, bookId);// 比對使用者與書本記錄抓取序號
				if(bookRecord == null) {
					noErrors = false;
					continue;
				}else {
					ebookLabel.setBookSerialId(bookRecord.getTitle());
				}					
			}
			ebookLabel.setItemIndex(String.valueOf(remoteRecord.getChapter()));
			ebookLabel.setLabelName(remoteRecord.getName());
			ebookLabel.setRationOfNode(remoteRecord.getPosition());
			ebookLabel.setUserId(userId);
			ebookLabel.setSyncCreateTime(remoteRecord.getCreateTime());
			ebookLabel.setSyncUpdateTime(remoteRecord.getUpdateTime());
			
			SyncStatus status = SyncStatus.getStatus(remoteRecord.getStatus());
			ebookLabel.setSyncStatus(status);
			ebookLabel.setSyncTime(currentTime);
			ebookLabel.setSyncObjectId(remoteRecord.getObjectId());						
			
			// A failed insert or update clears shouldSave so the stored time stays where it was.
			if (isInsert) {// 新增
				if(!labelDao.insertLabel(ebookLabel))
					this.shouldSave = false;
			}else {// update													
				// Only a strictly newer remote updateTime is written; an equal or older remote
				// copy leaves the local label as it is.
				if(remoteRecord.getUpdateTime() > lastUpdateTime) {					
					if(!labelDao.updateSyncFields(ebookLabel))
						this.shouldSave = false;
				}								
			}								
		}
		
		
	}

	@Override
	public void saveSyncTime() {
		// Skips saving whenever noErrors is false, on top of the shouldSave check in the base
		// class.
		if(noErrors)
			super.saveSyncTime();
	}

	/**
	 * 執行標準上傳
	 */
	@Override
	public void upload() {
		long currentTime = new Date().getTime() / 1000;// 以秒為單位
		// 1.手機上資料
		EbookLabelDao labelDao = new EbookLabelDao();
		List<Bookmark> labels = labelDao.getLabelsUpdatedSince(null, userId);
		if (labels != null) {
			ObjectMapper objectMapper = new ObjectMapper();
			ArrayNode batch = objectMapper.createArrayNode();
			ObjectNode post = objectMapper.createObjectNode();

			String objectId;
			Map<String, Object> params;

			ArrayList<Bookmark> processedList = new ArrayList<>();
			for (Bookmark bookmark : labels) {

				// A label with an objectId is skipped when its syncTime is not before its
				// updateTime: syncTime 2000 with updateTime 1990 is skipped, updateTime 2010 is
				// sent; labels with no objectId are always sent.
				long lastSyncTime = bookmark.getSyncTime();
				long updateTime = bookmark.getSyncUpdateTime();
				objectId = bookmark.getSyncObjectId();

				// 可以不用再同步
				if (objectId != null && lastSyncTime >= updateTime)
					continue;

				try {
					bookmark.setSyncTime(currentTime);
					params = new HashMap<String, Object>();
					EbookDao bookDao  = new EbookDao();
					// Labels whose book serial finds no local book record are left out of the
					// batch.
					BookRecord bookRecord = bookDao.findBookBySerialId(bookmark.getBookSerialId());
					if(bookRecord == null) {
						continue;
					}else {
						params.put("bookId", bookRecord.getBookId());
					}
					params.put("name", bookmark.getLabelName());
					params.put("chapter", bookmark.getItemIndex());
					params.put("uid", DigestUtils.md5Hex(userId.getBytes()));
					params.put("position", bookmark.getRationOfNode());
					params.put("createTime", bookmark.getSyncCreateTime());
					params.put("updateTime", bookmark.getSyncUpdateTime());
					params.put("status", bookmark.getSyncStatus().getValue());
					params.put("syncTime", bookmark.getSyncTime());

					// The request and its bookmark are appended in the same order, so response i
					// can be matched to processedList entry i.
					ObjectNode request = buildBatchRequest(params, bookmark.getSyncObjectId());
					batch.add(request);						
					processedList.add(bookmark);

				} catch (Exception e) {
					// Any exception while gathering fields or building the request drops that
					// label from this batch.
					e.toString();
				}
			}
			
			
			if (batch.size() > 0) {
				String batchPost = "";
				try {
					post.put(requestsKey, batch);
					batchPost = objectMapper.writeValueAsString(post);
					List<SyncResponse> responses = postBatch(batchPost);

					// Results are written back only when the reply count equals the requests sent;
					// otherwise no label is updated.
					if (responses != null
							&& responses.size() == processedList.size()) {
						boolean updateStatus = false;
						// 將新增的結果處理回手機
						for (int i = 0; i < processedList.size(); i++) {
							Bookmark bookmark = processedList.get(i);
							SyncResponse response = responses.get(i);
							updateStatus = false;
							// 記錄更新完成後，結果存放到相應的屬性中

							if (response.getSuccess() != null) {
								if (bookmark.getSyncObjectId() == null
										&& response.getSuccess()
										.getObjectId() != null) {
									updateStatus = true;
									bookmark.setSyncObjectId(response
											.getSuccess()
											.getObjectId());
								} else if (bookmark.getSyncObjectId() != null
										&& response.getSuccess()
										.getUpdatedAt() != null) {
									updateStatus = true;
								}
							}									
							// 處理結果有成功時，更新。
							if (updateStatus) {
								// Persists objectId and the new syncTime; a failed write clears
								// shouldSave.
								if(!labelDao.updateSyncFields(bookmark))
									this.shouldSave = false;
							}
						}							
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// ==============================================================
	// 物件轉換
	
	public final String toClientType(String serverType) {
		// Case-insensitive inverse of toServerType: null gives an empty string and unknown names
		// pass through, e.g. edot becomes EBrailleBook and pdf stays pdf.
		if(serverType == null) {
			return "";
		}		
		if(serverType.equalsIgnoreCase("ebook"))
			return "EBook";
		else if(serverType.equalsIgnoreCase("edot"))
			return "EBrailleBook";
		else if(serverType.equalsIgnoreCase("mp3"))
			return "MP3";
		else
			return serverType;
	}
	
	public final String toServerType(String clientType) {
		// EBook, EBrailleBook and MP3 in any case map to ebook, edot and mp3; null gives an empty
		// string and other names pass through.
		if(clientType == null) {
			return "";
		}
		
		if(clientType.equalsIgnoreCase("EBook"))				
			return "ebook";
		else if(clientType.equalsIgnoreCase("EBrailleBook"))
			return "edot";
		else if(clientType.equalsIgnoreCase("MP3"))
			return "mp3";
		else
			return clientType;
	}

	/**
	 * 執行遠端取得遠端資料<br>
	 * 
	 * 
	 * @param skip
	 *            忽略幾筆資料
	 * @param limit
	 *            每次取回資料筆數
	 * @return 遠端回傳有數據要封裝到List<RemoteRecord>中。
	 * 
	 */
	public final List<RemoteRecord> fetchRecords(int skip, int limit) {
		List<RemoteRecord> list = null;
		InputStream is = null;
		try {
			is = fetchPage(skip, limit);
			// A failed fetch clears shouldSave and returns null, which ends paging in download.
			if (is == null) {
				shouldSave = false;
				return null;
			}

			// 設定Json解析器*************************************
			JsonFactory jsonFactory = new JsonFactory();
			ObjectMapper objectMapper = new ObjectMapper(jsonFactory);
			objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			jsonFactory.setCodec(objectMapper);
			JsonParser jp = jsonFactory.createJsonParser(is);
			JsonToken token;
			// Reads tokens until the first END_OBJECT or end of input; at the name results the
			// next token opens the array, read whole as RemoteRecord objects, skipping unknown
			// properties. A reply without results returns null and leaves shouldSave set.
			while ((token = jp.nextToken()) != null && token != JsonToken.END_OBJECT) {
				if ("results".equals(jp.getCurrentName())) {
					jp.nextToken();
					list = objectMapper.readValue(
							jp,
							objectMapper.getTypeFactory()
							.constructCollectionType(List.class,
									RemoteRecord.class));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			shouldSave = false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}
	
	// =======================================================
}
