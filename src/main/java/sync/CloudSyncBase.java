/*
 * Base for one user's sync task against a REST data service. The constructor derives class and
 * batch URLs from the ServerConfig endpoint and sets up one shared HttpClient with a 20-second
 * timeout and application id and key headers. sync() runs prepareSync, which loads the stored time
 * for this user, class and task and takes the current time in seconds, then the subclass download,
 * then saveSyncTime. The helpers build JSON criteria and batch requests, fetch a page and post a
 * batch; a download that clears shouldSave keeps the stored time, so the same range is fetched
 * again next run.
 */
package sync;

import android.text.TextUtils;

import cloud.SyncResponse;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ralrelix.domain.ServerConfig;
import http.HttpClient;
import org.apache.commons.codec.digest.DigestUtils;

public abstract class CloudSyncBase {

	/** 官方Server網址 **/
	public String classUrl;
	

	/** 使用者id **/
	public String userId;

	/** 代入使用者的登入ID **/
	public String account;

	/** 同步標籤 **/
	public String className;

	/** 批次更新網址 **/
	public String batchUrl;

	/** Http操作類別 **/
	public HttpClient httpClient;

	/** 同步時間存取器 **/
	public SyncTimeStore timeStore;

	/** 同步時間 cache的key **/
	public String cacheKey;

	// ----- 可複寫 -----

	/** 上次同步的時間，預設為0 **/
	public long lastSyncTime = 0;

	/** 這次的同步的時間點 **/
	public long currentSyncTime = 0;

	/** 是否要儲存更新時間，預設為true **/
	public boolean shouldSave = true;

	/**
	 * 建構子
	 * 
	 * @param userId
	 * @param account
	 * @param className
	 * @param cfg
	 */
	public CloudSyncBase(String userId, String account, String className, 
			ServerConfig cfg) {
		this.userId = userId;
		this.account = account;
		this.className = className;
		
		// fetchPage appends className after classUrl, while postBatch posts to batchUrl as it
		// stands.
		classUrl = cfg.getEndpoint() + "DataService/1/classes/";
		batchUrl = cfg.getEndpoint() + "DataService/1/batch";
		
		httpClient = new HttpClient();
		httpClient.setTimeout(20 * 1000); // 設置timeout。

		// HyDS API 需設置appId與key
		httpClient.addHeader("HyDS-Application-Id", cfg.getName());
		httpClient.addHeader("HyDS-REST-API-Key", cfg.getSecret());
	}

	/**
	 * 執行同步
	 */
	public final void sync() {
		// Order matters: prepareSync sets timeStore, cacheKey and both times, which download reads
		// through fetchPage and saveSyncTime writes back.
		prepareSync();
		download();
		saveSyncTime();
	}
	
	/**
	 * 執行同步，isSave為false時不儲存同步時間點
	 */
	public final void syncMaybeSave(boolean isSave) {
		// Both branches run the same two steps; isSave only decides whether the new time is
		// stored, so a false run leaves the next sync starting from the same old time.
		if(isSave) {
			prepareSync();
			download();
			saveSyncTime();
		}else {
			prepareSync();
			download();
		}
	}
	
	/**
	 * Runs upload alone, with no prepareSync and no time saved, so the range and cacheKey stay as
	 * the last sync left them.
	 */
	public final void uploadOnly() {
		upload();
	}

	/**
	 * 執行下載
	 * 
	 * 會依是否有執行作保存動作、有無發生異常等資訊，來決定是否要儲存時間點
	 */
	abstract public void download();

	/**
	 * 執行上傳
	 * 
	 * 會依是否有執行作保存動作、有無發生異常等資訊，來決定是否要儲存時間點
	 */
	abstract public void upload();

	/**
	 * 儲存同步時間點
	 * 
	 * 若從未存過，則insert，若存過則update
	 */
	public void saveSyncTime() {
		// getLastSyncTime returns 0 when no row exists, so the first save inserts and later saves
		// update the row under cacheKey.
		if (shouldSave) {
			if (lastSyncTime == 0)
				timeStore.insertSyncTime(cacheKey, currentSyncTime);
			else
				timeStore.updateSyncTime(cacheKey, currentSyncTime);
		}
	}

	/**
	 * Get模式：建立指定時間區間範圍的查詢語法
	 * 
	 * @param field
	 *            類別
	 * @param fromSync
	 *            前筆同步時間點
	 * @param toSync
	 *            這次同步時間點
	 * @return 回傳criteria字串。
	 */
	public final String buildRangeQuery(String field, long fromSync,
			long toSync) {
		// Example: field syncTime, fromSync 1000, toSync 2000 gives
		// {"syncTime":{"$gt":1000,"$lte":2000},"uid":<hash>}; the next run starts at 2000, so a
		// boundary record is not fetched twice.
		ObjectMapper objectMapper = new ObjectMapper();
		ObjectNode syncTimes = objectMapper.createObjectNode();
		syncTimes.put("$gt", fromSync);
		syncTimes.put("$lte", toSync);

		ObjectNode json = objectMapper.createObjectNode();
		json.put(field, syncTimes);
		// uid is the MD5 hex of the userId bytes in the default charset, the same value upload
		// writes into each record.
		json.put("uid", DigestUtils.md5Hex(userId.getBytes()));

		// On a JSON write error the trace is printed and an empty string returned, so the where
		// clause goes out empty.
		String query = "";
		try {
			query = objectMapper.writeValueAsString(json);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return query;
	}

	// ----- 同步前準備 -----

	/**
	 * 同步前準備
	 * 
	 * 初始設定最近同步時間
	 */
	public final void prepareSync() {
		lastSyncTime = 0;
		shouldSave = true;
		// Key is the uid JSON plus "_", className, "_" and the task class, so each user and sync task keeps
		// its own stored time, also where two tasks share one server class.
		cacheKey = buildUidQuery() + "_" + className + "_" + getClass().getSimpleName();
		timeStore = new SyncTimeStore();
		lastSyncTime = timeStore.getLastSyncTime(cacheKey);
		// Seconds, the same unit as the syncTime values NormalSync sets on records and the range
		// compares against.
		currentSyncTime = new Date().getTime() / 1000;// 當前的同步時間
	}

	/**
	 * 建立uid查詢語法
	 * 
	 * @return 回傳criteria字串。
	 */
	public final String buildUidQuery() {
		ObjectMapper objectMapper = new ObjectMapper();
		ObjectNode json = objectMapper.createObjectNode();
		json.put("uid", DigestUtils.md5Hex(userId.getBytes()));

		String query = "";
		try {
			query = objectMapper.writeValueAsString(json);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return query;
	}

	/** body的key值 **/
	public String bodyKey = "body";

	/** path的key值 **/
	public String pathKey = "path";

	/** method的key值 **/
	public String methodKey = "method";

	/** requests的key值 **/
	public String requestsKey = "requests";

	/**
	 * POST或PUT的用戶端bathc物件建立
	 * 
	 * @param data
	 *            存放記錄欄位與內容的hashmap
	 * @param objectId
	 *            若有值，會視為更新，否則為新增
	 */
	public ObjectNode buildBatchRequest(Map<String, Object> data,
			String objectId) throws IOException {
		if (data == null || data.isEmpty())
			return null;

		ObjectMapper objectMapper = new ObjectMapper();

		ObjectNode body = null;
		// 設定body的Data
		body = toJsonNode(data);

		// 設定request的Data
		ObjectNode request = objectMapper.createObjectNode();

		// An empty objectId makes a POST creation with the fields as body; otherwise a PUT whose
		// body pairs a query (that objectId and updateTime below this record's) with the update
		// fields, e.g. updateTime 1500 gives {updateTime:{$lt:1500}, objectId:id}.
		if (TextUtils.isEmpty(objectId)) {
			request.put(bodyKey, body);
			request.put(pathKey, "/1/classes/" + className);
			request.put(methodKey, "POST");
		} else {
			ObjectNode where = objectMapper.createObjectNode();
			ObjectNode lt = objectMapper.createObjectNode();
			// Updates require data to hold a Long under updateTime; a missing key or another type
			// throws here.
			long updateTime = (Long) data.get("updateTime");
			lt.put("$lt", updateTime);

			ObjectNode query = objectMapper.createObjectNode();
			query.put("updateTime", lt);
			query.put("objectId", objectId);

			where.put("query", query);
			where.put("update", body);

			request.put(bodyKey, where);
			request.put(pathKey, "/1/classes/" + className);
			request.put(methodKey, "PUT");
		}
		return request;
	}

	/**
	 * 將Map轉換成ObjectNode存放。
	 * 
	 * @param data
	 * @return
	 */
	public final ObjectNode toJsonNode(Map<String, Object> data) {
		if (data == null || data.isEmpty())
			return null;
		ObjectMapper objectMapper = new ObjectMapper();
		ObjectNode json = objectMapper.createObjectNode();

		Object obj;
		// Only String, Long, Integer, Float and Double values are copied; any other type, and null
		// values, are left out of the node without notice.
		for (String key : data.keySet()) {
			obj = data.get(key);
			if (obj instanceof String)
				json.put(key, (String) obj);
			else if (obj instanceof Long)
				json.put(key, (Long) obj);
			else if (obj instanceof Integer)
				json.put(key, (Integer) obj);
			else if (obj instanceof Float)
				json.put(key, (Float) obj);
			else if (obj instanceof Double)
				json.put(key, (Double) obj);
		}
		return json;
	}

	/** 每批資料的筆數 **/
	public int batchSize = 500;

	/**
	 * 執行遠端取得遠端資料
	 * 
	 * 不會處理回傳資料型態、回傳資料解析、以及錯誤時的處理等。 請於外部方法中處理
	 * 
	 * 
	 * @param skip
	 *            忽略幾筆資料
	 * @param limit
	 *            每次取回資料筆數
	 * @return Http get所取得的回傳內容，發生錯誤時為null。
	 * 
	 */
	public InputStream fetchPage(int skip, int limit) {
		// 查詢欄位
		String field = "syncTime";
		// Every page covers lastSyncTime up to currentSyncTime, so prepareSync must have run; skip
		// 500 with limit 500 asks for the second page of 500 rows.
		String criteria = buildRangeQuery(field, lastSyncTime, currentSyncTime);
		String where = "where=" + URLEncoder.encode(criteria);
		// Null comes back when the request throws IOException; the caller must close a returned
		// stream.
		InputStream is = null;
		try {
			is = httpClient
					.request(classUrl + className + "?" + where + "&skip="
							+ skip + "&limit=" + limit);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is;
	}

	/**
	 * 撰寫完成，準備執行遠端操作
	 * 
	 * @param batch
	 */
	public List<SyncResponse> postBatch(String batch) {
		List<SyncResponse> list = null;
		InputStream is = null;
		try {
			// 發送、接收；狀態碼為200時，表示成功
			httpClient.addHeader("Content-Type", "application/json;charset=UTF-8");
			httpClient.setMethod("POST");
			is = httpClient.request(batchUrl, batch);
			int statusCode = httpClient.getResponseCode();
			// Only a 200 reply is read; its body must be a JSON object with a responses array,
			// turned by Gson into one SyncResponse per element in reply order, which NormalSync
			// matches by index to its requests.
			if (statusCode == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));
				String line = "";
				StringBuilder sb = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				String jsonText = sb.toString();
				JSONArray responses = new JSONObject(jsonText)
						.getJSONArray("responses");
				Gson gson = new Gson();
				SyncResponse[] ar = gson.fromJson(
						responses.toString(), SyncResponse[].class);

				// Arrays.asList gives a fixed-size list; the result stays null on a non-200 reply
				// or an IO or JSON error.
				list = Arrays.asList(ar);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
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
}
