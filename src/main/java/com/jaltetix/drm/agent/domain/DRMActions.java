/*
 * Enumerates DRM action kinds, each carrying an int code, and maps a code back to its constant.
 */
package com.jaltetix.drm.agent.domain;

public enum DRMActions {
  DEFAULT(0),
    PLAY(1), EXECUTE(6),DISPLAY(7),PRINT(8);

    private int value;

    private DRMActions(int value) {
        this.setValue(value);
    }
    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
    
    /**
     * Codes 0, 1, 6 and 7 map to their own constants, and every other code, including 8 and 3,
     * gives PRINT. The switch ignores value, so setValue changes what getValue reports without
     * changing this lookup.
     */
    public static DRMActions getAction(int mode) {
        DRMActions action=null;
        switch (mode) 
        {
            case 0:
                action=DRMActions.DEFAULT;
                break;
            case 1:
                action=DRMActions.PLAY;
                break;
            case 6:
                action=DRMActions.EXECUTE;
                break;
            case 7:
                action=DRMActions.DISPLAY;
                break;
            default:
                action=DRMActions.PRINT;
                break;

            }
          return action; 
    }
}
