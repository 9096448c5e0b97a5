/*
 * Public-field record of one activity with no logic: dates, times and URLs stay unparsed strings,
 * ids and isguest are ints, IsRegister is a boolean, and two lists hold registration strings and
 * QuestionnaireDetail entries beside an int questionnaire_id.
 */
package data.activity;

import data.questionnaire.QuestionnaireDetail;

import java.util.List;

public class ActivityDetail
{
    public int activity_id; 
    public String activity_name;
    public String activity_time;
    public String register_sdate;
    public String register_edate;
    public String location;
    public String intro;
    public boolean IsRegister;
    public String activity_sdate;
    public String activity_edate;
    public String update_date;
    public String insert_date;  
    public String speakers;
    public String target;
    public String register_url;
    public String last_attendence;
    public int insert_muser_id; 
    public String online_date;
    public String offline_date;
    public int questionnaire_id; 

    public List<String> RegisterList;
    public List<QuestionnaireDetail> Detail;
    public int isguest;  
}
