package com.radaee.pdf;

import android.content.Context;

/**
 * Stand-in for the Radaee PDF SDK (com.radaee.pdf, a commercial AAR with a native library that
 * has no served package). Init and RemoveTmp have nothing to set up or clean here.
 */
public class Global {
    public static boolean Init(Context context) {
        return true;
    }

    public static void RemoveTmp() {
    }
}
