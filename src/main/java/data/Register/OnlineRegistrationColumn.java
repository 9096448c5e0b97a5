package data.Register;

import android.view.View;

/**
 * Online Registration Column Fields
 */
public class OnlineRegistrationColumn
{
    public int id;
    public String label;
    public String fieldName;
    public String fieldType;
    public int fieldSize; 
    public int isshow;
    public int ismust; 
    public String dataTable;
    public String message_code;
    public int sort;    
    public String insertDate;
    public int insertUserId;
    
    /**
     * Ties an Android View to this column; the other fields are plain values. Transient, so Gson
     * leaves it out when it reads the column from JSON.
     */
    public transient View view;
}
