/*
 * Stand-in for the vendor TTS engine's listener (com.prilaren.creaderutility, no served package).
 * The engine calls it as CReader does below.
 */
package com.prilaren.creaderutility;

public interface ICReaderListener {
    /** The text of the item that starts speaking. */
    void onCReaderPlayText(String text);

    /** Synthesized audio data; this stand-in speaks through the platform and sends none. */
    void onCReaderSynthesizeData(byte[] data, int size);

    /** Engine status; CReader.STATUS_DONE (3) when the queue has been spoken to its end. */
    void onCReaderStatusChanged(int status);
}
