/*
 * Wraps a native speech engine that is loaded when the class initializes, and delivers its output
 * through a Java callback. The caller builds the object with an AudioCallback, then calls init to
 * get a long handle. Every other native method takes that handle as its first argument. While
 * process runs, native code calls runCallbackMethod with buffers of data, and that method forwards
 * them to the stored callback. The int constants are plain codes exchanged with the native side.
 */
package com.prilaren.engine;

public class PlayStreamMgr {
    /**
     * Set only by the constructor and read by runCallbackMethod. If it is null, delivered data is
     * dropped.
     */
    private AudioCallback mCallback = null;

    public static final int TTS_CALLBACKE_TYPE_WAVE = 0;
    public static final int TTS_CALLBACKE_TYPE_TEXT = 1;

    /**
     * These values skip 0 and 2, so the codes are not contiguous.
     */
    public static final int STREAM_AUDIO_TYPE_ERROR = -1;  //声音类型-错误
    public static final int STREAM_AUDIO_TYPE_TTS = 1;     //声音类型-TTS
    public static final int STREAM_AUDIO_TYPE_FILE = 3;  //声音类型-File
    public static final int STREAM_AUDIO_TYPE_BUFFER = 4;  //声音类型-Buffer
    public static final int STREAM_AUDIO_TYPE_SIL = 5;

    public static final int TTS_TYPE_NORMAL = 0;
    public static final int TTS_TYPE_NAME = 1;
    public static final int TTS_TYPE_TIME = 2;
    public static final int TTS_TYPE_DATE = 3;
    public static final int TTS_TYPE_WEEKDAY = 4;
    public static final int TTS_TYPE_ORDINAL = 5;
    public static final int TTS_TYPE_WORD = 6;
    public static final int TTS_TYPE_PROMPT = 7;
    public static final int TTS_TYPE_NUMBER = 8;
    public static final int TTS_TYPE_DIGIT = 9;
    public static final int TTS_TYPE_DIGIT2 = 10;

    //回转值
    public static final int TTS_RET_OK = 0; //传回正确信息。
    /**
     * Codes are negative except TTS_RET_OK, so a caller can treat any negative return as a
     * failure.
     */
    public static final int TTS_RET_EXPIRED = -1000; //过期
    public static final int TTS_RET_UNKNOW_ERR = -3000; //不明原因错误
    public static final int TTS_RET_DONE = -6; //跳出Speak Loop。
    public static final int TTS_RET_NO_TTS = -5; //音频区内无音频数据。
    public static final int TTS_RET_WAV_OUT_STOP = -4; //音频区内无音频数据，且产生Loop未工作。
    public static final int TTS_RET_WAV_FMT_ERROR = -7; //音频播放格式错误
    public static final int TTS_RET_FILE_ERROR = -8; //档案错误
    public static final int TTS_RET_MEMORY_FAIL = -9; //记忆体分配失败
    public static final int TTS_RET_PARAM_ERROR = -10; //参数错误
    /**
     * Codes from -501 to -519 form one block that is separate from the small negatives above.
     */
    public static final int TTS_RET_FAIL_LOAD_UTILS_DLL = -501;
    public static final int TTS_RET_FAIL_LOAD_TTS_DLL = -502;
    public static final int TTS_RET_FAIL_GET_FP_FROM_TTS_DLL = -503;
    public static final int TTS_RET_FAIL_LOAD_NLP_DLL = -504;
    public static final int TTS_RET_FAIL_GET_FP_FROM_NLP_DLL = -505;
    public static final int TTS_RET_CREATE_NLP_HANDLE = -506;
    public static final int TTS_RET_FAIL_LOAD_PROSODY_BIN = -507;
    public static final int TTS_RET_FAIL_LOAD_VOICE_BIN = -508;
    public static final int TTS_RET_FAIL_LOAD_TTS_BIN = -509;
    public static final int TTS_RET_FAIL_CREATE_TTS_HANDLE = -510;
    public static final int TTS_RET_FAIL_CREATE_LEXMGR_HANDLE = -511;
    public static final int TTS_RET_FAIL_TTS_LANG_NOT_SUPPORT = -512;
    public static final int TTS_RET_INVALID_TTS_INDEX = -513;
    public static final int TTS_RET_API_NOT_SUPPORT = -514;
    public static final int TTS_RET_FAIL_LOAD_NLP_BIN = -515;
    public static final int TTS_RET_FAIL_LOAD_TN_BIN = -516;
    public static final int TTS_RET_FAIL_ADD_LANG = -517;
    public static final int TTS_RET_FAIL_ADD_VOICE = -518;
    public static final int TTS_RET_EXCEED_MAX_PUNC_MARK_NUM = -519;

    public PlayStreamMgr(AudioCallback callback) {
        mCallback = callback;
    }

    public static interface AudioCallback {
        public int audioCallbackMethod(int byteType, int audioType, byte[] pbBufWave, int nByte);
    }

    /**
     * The pnSampleRate argument is an array, so the native side can write values back into it for
     * the caller.
     */
    public native long init(Object obj, short volume, String strLexDataDirection, String strLexConfigDirection, String strPlugInDir, int pnSampleRate[]);

    public native boolean isProcessing(long instHandle);

    /**
     * The objItem array is passed whole to native code, which may deliver results through
     * runCallbackMethod.
     */
    public native boolean process(long instHandle, Object objItem[]);

    public native boolean setVolume(long instHandle, int volume);

    public native boolean setSpeed(long instHandle, int speed);

    public native boolean setPitch(long instHandle, int pitch);

    public native boolean setShortDelay(long instHandle, int shortDelay);

    public native boolean setLongDelay(long instHandle, int longDelay);

    public native void stop(long instHandle);

    public native void release(long instHandle);

    // Invoked from native code to deliver synthesized data
    private int runCallbackMethod(int audioType, int byteType, byte[] pbBufWave, int nByte)
    {
        // Copying the field into a local makes the null check and the call use the same reference.
        AudioCallback callback = mCallback;
        if(callback != null)
        {
            return callback.audioCallbackMethod(audioType, byteType, pbBufWave, nByte);
        }
        // With no callback set, the method returns 0, the same value as TTS_RET_OK.
        return 0;
    }

    static {
        // Runs once on first class use, before any native method can be bound. If the library is
        // missing, loadLibrary throws UnsatisfiedLinkError.
        System.loadLibrary("CReaderV722");
    }
}
