/*
 * Asks the media-files API which files make up a held ebook, and can then queue each file with the
 * system DownloadManager. load() parses the XML into item maps, plus flags read from the first
 * item: downloadable, message, and a direct file URL for the URL media type. enqueueDownloads()
 * must run after load(), because it walks the items load() filled in. The user id and token are
 * captured from the Session when the task is constructed, not when it runs. After queuing, the
 * last download id is mapped in private preferences to the encrypted user id and the book id.
 */
package app.task;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import data.MediaTypesConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import app.download.Session;
import app.library.xml.MediaTypesHandler;
import app.asset.store.AesUtils;
import app.net.BytePreprocessor;
import app.net.HttpClient;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;
import tw.edu.galverex.viis.ntl_vilib.NtlApplication;

public class EbookDownloadTask extends NetworkTask {
    public String bookId;
    public String holdId;
    public String userId;
    public String mediaType;
    public String token;
    public int itemCount;
    public List<Map<String, Object>> items;
    public String ebookTitle;
    public MediaTypesConfig mediaConfig;
    public String fileUrl;
    public boolean downloadable = false;
    public String message;

    /**
     * With this constructor mediaType stays null, and string concatenation then sends the literal
     * text null as the MediaType parameter.
     */
    public EbookDownloadTask(Context context, String bookId, String holdId) {
        super(context);
        this.bookId = bookId;
        this.holdId = holdId;
        this.userId = Session.getInstance().getUserId();
        this.token = Session.getInstance().getRegion();
    }

    public EbookDownloadTask(Context context, String bookId, String holdId, String mediaType) {
        super(context);
        this.bookId = bookId;
        this.holdId = holdId;
        this.mediaType = mediaType;
        this.userId = Session.getInstance().getUserId();
        this.token = Session.getInstance().getRegion();
    }


    @Override
    public void load() throws Exception {
        // Without a signed-in user, the id and token parameters are left out of the URL entirely.
        String authParams = "";
        if (userId != null) {
            authParams = "&id=" + userId + "&token=" + token;
        }
        String url = LibraryNavigator.mediaFilesApi + bookId + authParams + "&holdId=" + holdId + "&MediaType=" + mediaType;

        MediaTypesHandler handler = new MediaTypesHandler();
        InputStream inputStream = new HttpClient().httpGetForm(context, url);
        try {
            InputSource source = new InputSource(inputStream);
            XMLReader reader = XmlReaderFactory.createXmlReader();
            reader.setContentHandler(handler);

            reader.parse(source);
        } finally {
            inputStream.close();
        }
        items = handler.records;
        // The handler's updateDate value is what getTitle() returns and what enqueueDownloads
        // saves as the update date.
        ebookTitle = handler.updateDate;
        itemCount = items.size();
        mediaConfig = handler.config;

        if (itemCount > 0) {
            Map<String, Object> firstItem = items.get(0);
            if (firstItem.get("downloadable") != null) {
                String isDownloadable = firstItem.get("downloadable").toString();
                // Only the exact, case-sensitive text True counts; any other value, or a missing
                // key, leaves downloadable false.
                downloadable = "True".equals(isDownloadable);
            }
            if (firstItem.get("message") != null) {
                message = firstItem.get("message").toString();
            }
            // A direct file URL is taken only for the URL media type, matched case-insensitively,
            // and only from FileURL1.
            if ("URL".equalsIgnoreCase(mediaType)) {
                if (firstItem.get("FileURL1") != null) {
                    fileUrl = firstItem.get("FileURL1").toString();
                }
            }
        }
    }

    public List<Map<String, Object>> getItems() {
        return items;
    }

    public MediaTypesConfig getMediaConfig() {
        return mediaConfig;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return ebookTitle;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public boolean isDownloadable() {
        return downloadable;
    }

    public void enqueueDownloads() {
        Integer.toString(items.size());

        // Nothing is queued for an empty item list or when no user id was captured.
        if (items.size() > 0 && userId != null) {
            long downloadId = -1;
            if (ebookTitle != null) {
                // Whenever a title was parsed, the context must be an Activity whose Application
                // is NtlApplication, or these casts throw.
                Activity activity = (Activity) context;
                NtlApplication app = (NtlApplication) activity.getApplication();
                app.saveUpdateDate(bookId, "ebook", holdId, ebookTitle);
            }

            for (int i = 0; i < items.size(); i++) {
                Map<String, Object> item = items.get(i);
                // Each item gives its file count and then the keys FileURL1 up to FileURLn, so a
                // count of 3 reads FileURL1, FileURL2 and FileURL3.
                int fileCount = Integer.parseInt(item.get("FileURL_Count").toString());

                for (int j = 0; j < fileCount; j++) {
                    try {
                        String filePath = item.get("FileURL" + Integer.toString(j + 1)).toString();
                        String fileName = filePath.substring(filePath.lastIndexOf('/') + 1, filePath.length());

                        String baseUrl = filePath.substring(0, filePath.lastIndexOf('/') + 1);
                        // Only the name without its extension is re-encoded. Example: .../d/a
                        // b+c.pdf gives the name a b+c.pdf; URLEncoder yields a+b%2Bc, then %2B
                        // becomes %252B and + becomes %20, so the request goes to
                        // .../d/a%20b%252Bc.pdf while the saved file keeps the name a b+c.pdf. The
                        // name must contain a dot: otherwise lastIndexOf returns -1 and substring
                        // throws an unchecked exception that this catch does not handle.
                        String encodedFileName = URLEncoder.encode(fileName.substring(0, fileName.lastIndexOf(".")), "utf-8")
                                .replace("%2B", "%252B")
                                .replace("+", "%20");
                        String extension = fileName.substring(fileName.lastIndexOf("."));
                        String finalUrl = baseUrl + encodedFileName + extension;

                        Uri downloadUri = Uri.parse(finalUrl);
                        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                        request.setAllowedOverRoaming(false);
                        request.setTitle(fileName);
                        // The leading dot is dropped and the extension lowercased so MimeTypeMap
                        // can look it up; an unknown extension gives a null MIME type.
                        request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1).toLowerCase(Locale.ROOT)));
                        // Files land in the app's external files directory, in a subfolder named
                        // after the book id.
                        request.setDestinationInExternalFilesDir(context, bookId, fileName);

                        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                        downloadId = manager.enqueue(request);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Only the id of the last queued file is recorded. The stored value is the encrypted
            // user id, a comma, then the book id.
            if (downloadId != -1) {
                String encryptedUserId = BytePreprocessor.encodeToString(AesUtils.encrypt(userId.getBytes()));
                SharedPreferences prefs = context.getSharedPreferences("downloadebook", Context.MODE_PRIVATE);
                prefs.edit().putString(String.valueOf(downloadId), new StringBuilder(encryptedUserId).append(",").append(bookId).toString()).apply();
            }
        }
    }
}
