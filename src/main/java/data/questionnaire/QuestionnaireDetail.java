/*
 * Serializable public-field record of one questionnaire item, tied back by QuestionnaireID, with
 * text fields, a required flag and sort and section numbers.
 */
package data.questionnaire;

import java.io.Serializable;

public class QuestionnaireDetail implements Serializable
{
    public int ID;
    public int QuestionnaireID;
    public String Title;
    public String Content;
    public String Option;
    public String Value;
    public String Type;
    public boolean Required;
    public int Sort;
    public int Section;

}
