/*
 * Queues downloads for one book's resource files and records each queued file with the application
 * and the navigator. The constructor fixes the book, group, resource type, session key, update
 * date and a list of item maps. Each enqueue method walks that list, reads URLs from keys such as
 * FileURL1, and enqueues a DownloadManager request for each usable URL. enqueueFiles and
 * enqueueByTitle instead route URLs containing LibraryNavigator.bslHost to a FileDownloadTask
 * whose callback records completion. Files land in an external-files subdirectory named
 * bookId_resourceType_sessionKey, and each method that gets past its guards ends by passing its
 * TransferItem list to saveDownloadingFiles.
 */
package app.library;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

import app.download.TransferItem;
import app.task.FileDownloadTask;
import app.task.TaskCallback;
import app.welderia.FileUtils;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;
import tw.edu.galverex.viis.ntl_vilib.NtlApplication;

public class ResourceDownloader {

    public Context context;
    /**
     * Each map describes one chapter. Keys read include FileURL_Count, FileURLn, URL, URLn, Title
     * and fileName, and values are turned into strings with toString.
     */
    public List<Map<String, Object>> items;
    public String bookId;

    public String groupId;
    /**
     * Chapter rows for this book, type and session are cleared here before a full download;
     * enqueueFiles also inserts one row per queued file.
     */
    public ChapterStore database;
    public String resourceType;
    public String updatedDate;
    public String sessionKey;

    public ResourceDownloader(Context context, String groupId, String bookId, List<Map<String, Object>> items, String resourceType, String updatedDate, String sessionKey) {
        this.context = context;
        this.groupId = groupId;
        this.bookId = bookId;
        this.items = items;
        this.database = new ChapterStore();
        this.resourceType = resourceType;
        // The updatedDate argument is only ever passed on to saveUpdateDate.
        this.updatedDate = updatedDate;
        this.sessionKey=sessionKey;
    }

    /**
     * Does nothing unless resourceType is exactly "DAISY". Only FileURL1 of each item is read,
     * every URL goes through DownloadManager, and no chapter rows are inserted.
     */
    public void enqueueDaisy() {
        if("DAISY".equals(resourceType)){
            if (updatedDate != null) {
                //存入更新資訊
                NtlApplication.getInstance().saveUpdateDate(bookId, resourceType,sessionKey, updatedDate);

            }

            // Rows are deleted only when there is something to download, so an empty item list
            // keeps the existing chapter rows.
            if (items.size() > 0) {
                database.deleteChapter(bookId, resourceType,sessionKey);
            }
            List<TransferItem> downloadingFiles = new ArrayList<TransferItem>();

            // Holds the latest enqueue id. DownloadManager ids are positive, so a value above 0
            // means at least one request was queued.
            long downloadRef=0;
            for (int index=0;index<items.size();index++){
                Map<String, Object> item=items.get(index);
                int count = 1;
                // This parse sits outside the try, so a non-numeric FileURL_Count throws out of
                // the method and skips the later items and final saves.
                if (item.get("FileURL_Count") != null) {
                    count = Integer.parseInt((item.get("FileURL_Count").toString()));
                }
                try{
                    // A missing FileURL1 key throws NullPointerException, which the catch below
                    // logs before moving to the next item.
                    String url=item.get("FileURL" + Integer.toString(1)).toString();
                    // URLs lacking a '/' or a '.' are skipped without any record.
                    if (url.contains("/") && url.contains(".")) {
                        String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
                        String extension = url.substring(url.lastIndexOf('.') + 1, url.length());
                        if (item.get("Title") != null) {
                            String chapterName = item.get("Title").toString();
                            // A title carrying an extension replaces the file name: "Ch 1.mp3" is
                            // used as is, while "Ch 1" keeps "b.mp3". getName drops any directory
                            // part of the title.
                            if (!TextUtils.isEmpty(chapterName) && !TextUtils.isEmpty(FilenameUtils.getExtension(chapterName))) {
                                fileName = FilenameUtils.getName(chapterName);
                            }
                        }
                        Uri downloadUri = Uri.parse(url);

                        DownloadManager.Request request = new DownloadManager.Request(downloadUri);

                        // Allowed on Wi-Fi or mobile data, but not while roaming.
                        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                                | DownloadManager.Request.NETWORK_MOBILE);

                        request.setAllowedOverRoaming(false);

                        request.setTitle(fileName);
                        // Lowercased to match the MIME map's keys; an unknown extension yields
                        // null.
                        request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT)));

                        // For example, bookId "123", type "DAISY" and session "s1" give the
                        // subdirectory "123_DAISY_s1" under the app's external files directory.
                        String path= bookId+"_"+resourceType+"_"+sessionKey;
                        request.setDestinationInExternalFilesDir(context, path, fileName);

                        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                        Long ref = downloadManager.enqueue(request);
                        downloadRef=ref;
                        TransferItem transferItem = new TransferItem();
                        // The TransferItem fields carry, in order, the session key, resource type,
                        // book id, display name and source URL.
                        transferItem.mimeType = sessionKey;
                        transferItem.fileName = resourceType;
                        transferItem.name = bookId;
                        if ("resourcelisten".equals(resourceType) && item.containsKey("fileName")) {
                            transferItem.url = item.get("fileName").toString();
                        }else {
                            if (item.get("Title") != null) {
                                transferItem.url = item.get("Title").toString();
                            } else {
                                transferItem.url = fileName;
                            }
                        }
                        transferItem.savePath = url;
                        transferItem.transferStatus = TransferItem.TransferStatus.DOWNLOADING;
                        downloadingFiles.add(transferItem);
                        LibraryNavigator.addBookRecord(transferItem);
                        // Registered under the DownloadManager request id.
                        NtlApplication.getInstance().addDownloadRecord(ref, transferItem);

                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }

            // Only runs when at least one DownloadManager request was queued in this pass.
            if (downloadRef>0){
                NtlApplication.getInstance().saveDownloadedMp3(groupId,bookId,resourceType,sessionKey);
            }

            // Called even when nothing was queued, in which case the list is empty.
            NtlApplication.getInstance().saveDownloadingFiles(downloadingFiles);


        }

    }

    /**
     * Accepts any non-null resourceType. It reads up to FileURL_Count URLs per item, sends bslHost
     * URLs to FileDownloadTask, and inserts a chapter row for each queued file.
     */
    public void enqueueFiles() {

        if (resourceType == null) {
            return;
        }

        if (updatedDate != null) {
            //存入更新資訊
            NtlApplication.getInstance().saveUpdateDate(bookId, resourceType,sessionKey, updatedDate);

        }

        if (items.size() > 0) {
            database.deleteChapter(bookId, resourceType,sessionKey);
        }
        List<TransferItem> downloadingFiles = new ArrayList<TransferItem>();

        long downloadRef=0;
        for (int index=0;index<items.size();index++){
            Map<String, Object> item= items.get(index);

            int count = 1;
            if (item.get("FileURL_Count") != null) {
                count = Integer.parseInt((item.get("FileURL_Count").toString()));
            }

            // Count n reads keys suffixed 1 to n; a count of 2 reads FileURL1 and FileURL2. A
            // failure in one URL is caught inside the loop and skips only that URL.
            for (int i = 0; i < count; i++) {
                try {
                    // this URL's own DownloadManager id; 0 on the FileDownloadTask path
                    long fileRef=0;
                    String url="";
                    if ("resourcelisten".equals(resourceType)) {
                        // When an item has a plain "URL" key, every iteration of the count loop
                        // reads that same value.
                        if (item.containsKey("URL")) {
                            url = item.get("URL").toString();
                        } else {
                            url = item.get("URL" + Integer.toString(i + 1)).toString();
                        }
                    } else {
                        url = item.get("FileURL" + Integer.toString(i+1)).toString();
                    }

                    if (url.contains("/") && url.contains(".")) {
                        String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
                        String extension = url.substring(url.lastIndexOf('.') + 1, url.length());

                        // The display name comes from the fileName key (for resourcelisten only),
                        // else from Title, else from the URL's file name. The completion callback
                        // and the TransferItem both use it.
                        String name=fileName;
                        if ("resourcelisten".equals(resourceType) && item.containsKey("fileName")) {
                            name = item.get("fileName").toString();
                        } else {
                            if (item.get("Title") != null) {
                                name = item.get("Title").toString();
                            }
                        }
                        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(FilenameUtils.getExtension(name))) {
                            fileName = FilenameUtils.getName(name);
                        }
                        // A substring match, so the host may appear anywhere in the URL.
                        if(url.contains(LibraryNavigator.bslHost)){
                            Uri uri=Uri.parse(url);
                            // Null when the URL has no size query parameter; the value is passed
                            // to the task as given.
                            String size=uri.getQueryParameter("size");
                            String out=FileUtils.getFileName(url);
                            String path= bookId+"_"+resourceType+"_"+sessionKey;

                            // The subdirectory name is appended directly to whatever
                            // getExternalFilesPath returns.
                            String destinationDirectory= FileUtils.getExternalFilesPath(context)+path;

                            // The output name comes from FileUtils.getFileName(url), not from the
                            // fileName derived above.
                            final FileDownloadTask task = new FileDownloadTask(context, url, destinationDirectory, out, size);
                            final String downloadName = name;
                            // On success the callback reports the key
                            // "bookId;resourceType;sessionKey" (for example "123;mp3;s1") with id
                            // 0L, marks the chapter COMPLETED by display name, and drops the
                            // navigator record. A non-empty error message skips all three.
                            task.addListener(new TaskCallback() {
                                @Override
                                public void onComplete() {
                                    if (TextUtils.isEmpty(task.getErrorMessage())) {
                                        String keyValue = bookId + ";" + resourceType + ";" +sessionKey;

                                        NtlApplication.getInstance().onDownloadComplete(keyValue, downloadName, 0L);

                                        database.updateChapterStatus(bookId, resourceType,sessionKey, downloadName,  TransferItem.TransferStatus.COMPLETED.value);

                                        LibraryNavigator.removeBookRecord(bookId, resourceType, sessionKey, downloadName);

                                    }
                                }
                            });
                            task.execute();

                        }else {
                            Uri downloadUri = Uri.parse(url);
                            DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                                    | DownloadManager.Request.NETWORK_MOBILE);
                            request.setAllowedOverRoaming(false);
                            request.setTitle(fileName);
                            request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT)));

                            String path= bookId+"_"+resourceType+"_"+sessionKey;

                            request.setDestinationInExternalFilesDir(context, path, fileName);
                            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                            Long ref = downloadManager.enqueue(request);
                            downloadRef=ref;
                            // Set only on this path, so files handled by FileDownloadTask never
                            // get an id-keyed download record.
                            fileRef=ref;
                        }


                        TransferItem transferItem = new TransferItem();
                        transferItem.mimeType = sessionKey;
                        transferItem.fileName = resourceType;
                        transferItem.name = bookId;
                        transferItem.url = name;
                        transferItem.savePath = url;
                        transferItem.transferStatus = TransferItem.TransferStatus.DOWNLOADING;
                        // Only this method inserts chapter rows; the callback's status update
                        // matches rows by display name.
                        database.insertChapter(transferItem);
                        downloadingFiles.add(transferItem);
                        LibraryNavigator.addBookRecord(transferItem);
                        if (fileRef>0) {
                            NtlApplication.getInstance().addDownloadRecord(fileRef, transferItem);
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }

            }
        }

        // A batch sent entirely through FileDownloadTask leaves downloadRef at 0 and skips this
        // save.
        if (downloadRef > 0) {
            NtlApplication.getInstance().saveDownloadedMp3(groupId,bookId,resourceType,sessionKey);
        }

        NtlApplication.getInstance().saveDownloadingFiles(downloadingFiles);
    }

    /**
     * Queues only items whose Title equals the argument, without deleting or inserting chapter
     * rows. The comparison is outside the try, so a null title throws as soon as an item with a
     * Title is reached.
     */
    public void enqueueByTitle(String title){
        if (resourceType == null) {
            return;
        }

        if (updatedDate != null) {
            //存入更新資訊
            NtlApplication.getInstance().saveUpdateDate(bookId, resourceType,sessionKey, updatedDate);
        }

        List<TransferItem> downloadingFiles = new ArrayList<TransferItem>();
        long downloadRef=0;
        for (int index=0;index<items.size();index++){
            Map<String, Object> item= items.get(index);
            if (item.get("Title") == null || !title.equals(item.get("Title").toString())) {
                continue;
            }

            // Fixed at 1, so only the first URL key of a matching item is read, whatever
            // FileURL_Count says.
            int count = 1;

            for (int i = 0; i < count; i++) {
                try {
                    // this URL's own DownloadManager id; 0 on the FileDownloadTask path
                    long fileRef=0;
                    String url="";
                    if ("resourcelisten".equals(resourceType)) {
                        if (item.containsKey("URL")) {
                            url = item.get("URL").toString();
                        } else {
                            url = item.get("URL" + Integer.toString(i + 1)).toString();
                        }
                    } else {
                        url = item.get("FileURL" + Integer.toString(i+1)).toString();
                    }

                    if (url.contains("/") && url.contains(".")) {
                        String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
                        String extension = url.substring(url.lastIndexOf('.') + 1, url.length());

                        String name=fileName;
                        if ("resourcelisten".equals(resourceType) && item.containsKey("fileName")) {
                            name = item.get("fileName").toString();
                        } else {
                            if (item.get("Title") != null) {
                                name = item.get("Title").toString();
                            }
                        }
                        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(FilenameUtils.getExtension(name))) {
                            fileName = FilenameUtils.getName(name);
                        }
                        if(url.contains(LibraryNavigator.bslHost)){
                            Uri uri=Uri.parse(url);
                            String size=uri.getQueryParameter("size");
                            String out=FileUtils.getFileName(url);
                            String path= bookId+"_"+resourceType+"_"+sessionKey;

                            String destinationDirectory= FileUtils.getExternalFilesPath(context)+path;

                            final FileDownloadTask task = new FileDownloadTask(context, url, destinationDirectory, out, size);
                            final String downloadName = name;
                            task.addListener(new TaskCallback() {
                                @Override
                                public void onComplete() {
                                    if (TextUtils.isEmpty(task.getErrorMessage())) {
                                        String keyValue = bookId + ";" + resourceType + ";" +sessionKey;

                                        NtlApplication.getInstance().onDownloadComplete(keyValue, downloadName, 0L);

                                        database.updateChapterStatus(bookId, resourceType,sessionKey, downloadName,  TransferItem.TransferStatus.COMPLETED.value);

                                        LibraryNavigator.removeBookRecord(bookId, resourceType, sessionKey, downloadName);

                                    }
                                }
                            });
                            task.execute();

                        }else {
                            Uri downloadUri = Uri.parse(url);
                            DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                                    | DownloadManager.Request.NETWORK_MOBILE);
                            request.setAllowedOverRoaming(false);
                            request.setTitle(fileName);
                            request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT)));

                            String path= bookId+"_"+resourceType+"_"+sessionKey;

                            request.setDestinationInExternalFilesDir(context, path, fileName);
                            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                            Long ref = downloadManager.enqueue(request);
                            downloadRef=ref;
                            fileRef=ref;
                        }


                        TransferItem transferItem = new TransferItem();
                        transferItem.mimeType = sessionKey;
                        transferItem.fileName = resourceType;
                        transferItem.name = bookId;
                        transferItem.url = name;
                        transferItem.savePath = url;
                        transferItem.transferStatus = TransferItem.TransferStatus.DOWNLOADING;
                        // No chapter row is inserted here, so the callback's COMPLETED update
                        // touches only a row that already exists.
                        downloadingFiles.add(transferItem);

                        LibraryNavigator.addBookRecord(transferItem);
                        if (fileRef>0) {
                            NtlApplication.getInstance().addDownloadRecord(fileRef, transferItem);
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }

            }
        }

        if (downloadRef > 0) {
            NtlApplication.getInstance().saveDownloadedMp3(groupId,bookId,resourceType,sessionKey);
        }

        // Called even when no item matched the title, in which case the list is empty.
        NtlApplication.getInstance().saveDownloadingFiles(downloadingFiles);

    }
}
