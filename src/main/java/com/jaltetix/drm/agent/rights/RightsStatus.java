/*
 * Enumerates rights states with int codes 0 to 3 and maps an int back to a constant.
 */
package com.jaltetix.drm.agent.rights;

public enum RightsStatus {
 RIGHTS_VALID(0),
	 RIGHTS_INVALID(1),
	 RIGHTS_NOT_REALLY_OR_EXPIRED(2),
	 RIGHTS_NOT_ACQUIRED(3);
 
private int value;

private RightsStatus(int value) {
	this.setValue(value);
}
public int getValue() {
	return value;
}

public void setValue(int value) {
	this.value = value;
}

/**
 * Codes 0, 1 and 2 map directly; any other value, including 3, negative numbers or 99, yields
 * RIGHTS_NOT_ACQUIRED.
 */
public static RightsStatus getRightsStatus(int status) {
    RightsStatus rightsStatus=null;
    switch (status) 
    {
        case 0:
        	rightsStatus=RightsStatus.RIGHTS_VALID;
            break;
        case 1:
        	rightsStatus=RightsStatus.RIGHTS_INVALID;
            break;
        case 2:
        	rightsStatus=RightsStatus.RIGHTS_NOT_REALLY_OR_EXPIRED;
            break;
        default:
        	rightsStatus=RightsStatus.RIGHTS_NOT_ACQUIRED;
            break;

        }
      return rightsStatus; 
}

}
