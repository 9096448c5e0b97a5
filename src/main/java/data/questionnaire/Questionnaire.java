/*
 * Public-field questionnaire header with subject, content, date strings, URL and two flags, plus
 * its list of QuestionnaireDetail items.
 */
package data.questionnaire;

import java.util.List;

public class Questionnaire
{
    public int ID;
    public String Subject;
    public String Content;
    public String OnlineDate;
    public String OfflineDate;
    public boolean Isguest;
    public String URL;
    public boolean Isresult;

    public List<QuestionnaireDetail> Detail;

}
