/*
 * Stand-in for the vendor TTS engine object (NtlApplication.cReader, package
 * com.prilaren.creaderutility, which has no served package). It keeps the engine's queue calls and
 * speaks each queued item in turn through android.speech.tts.TextToSpeech, reporting the text that
 * starts and STATUS_DONE (3) at the end of the queue to the ICReaderListener given to play().
 */
package com.prilaren.creaderutility;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.List;

public class CReader {
    public static final int STATUS_DONE = 3;

    public final TextToSpeech textToSpeech;
    public final List<String> items = new ArrayList<>();
    public int itemIndex;
    public boolean paused;
    public boolean playing;
    public ICReaderListener listener;

    public CReader(Context context) {
        textToSpeech = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
            }
        });
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                onItemDone(utteranceId);
            }

            @Override
            public void onError(String utteranceId) {
                onItemDone(utteranceId);
            }
        });
    }

    public synchronized void clearItems() {
        items.clear();
        itemIndex = 0;
    }

    public synchronized void addTTSAudioItem(String text) {
        items.add(text);
    }

    /** Speaks the queue from its first item; listener may be null. */
    public synchronized void play(ICReaderListener listener) {
        this.listener = listener;
        itemIndex = 0;
        paused = false;
        speakCurrent();
    }

    public synchronized void pause() {
        if (playing) {
            paused = true;
            playing = false;
            textToSpeech.stop();
        }
    }

    /** The platform engine cannot pause inside an utterance, so the paused item is spoken again. */
    public synchronized void resume() {
        if (paused) {
            paused = false;
            speakCurrent();
        }
    }

    public synchronized void stop() {
        paused = false;
        playing = false;
        textToSpeech.stop();
    }

    public synchronized boolean IsPaused() {
        return paused;
    }

    public final void speakCurrent() {
        if (itemIndex >= items.size()) {
            playing = false;
            if (listener != null) listener.onCReaderStatusChanged(STATUS_DONE);
            return;
        }
        playing = true;
        String text = items.get(itemIndex);
        if (listener != null) listener.onCReaderPlayText(text);
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, new Bundle(), String.valueOf(itemIndex));
    }

    public synchronized void onItemDone(String utteranceId) {
        // Only the item now playing moves the queue on; a stopped or paused one does not.
        if (!playing || !String.valueOf(itemIndex).equals(utteranceId)) return;
        itemIndex++;
        speakCurrent();
    }
}
