/*
 * Callback set for reader events: text-to-speech control, bookmarks, navigation, settings,
 * pagination, font size, initialization and errors. Most methods take one JSON string.
 * removeBookmark takes a cfi and a spine id, while readerInitReady and closeBook take no
 * arguments.
 */
package com.ralrelix.frontepub;

public interface FrontJSListener {
    void readTTS(String fragment);

    void startTTS(String json);

    void stopTTS(String json);

    void toggleMenuButton(String s);

    void closeTTS(String json);

    void startHejTTS(String json);

    void stopHejTTS(String json);

    void addBookmark(String json);

    void removeBookmark(String cfi, String spineId);

    void updateBookmarks(String json);

    void updateVilibBookmarks(String json);

    void flipToItem(String json);

    void broadcastVideo(String json);

    void readerInitReady();

    void iFrameLoad(String point);

    void settingChanged(String json);

    void openTtsMore(String json);

    void setTtsConfig(String json);

    void finishInitialization(String json);

    void pagination(String json);

    void fontSizeEvent(String json);

    void closeBook();

    void tsjiJSError(String json);
}
