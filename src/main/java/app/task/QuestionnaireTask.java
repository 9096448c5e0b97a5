/*
 * Builds a detail URL from the questionnaire id and the optional region token, reads the reply as
 * UTF-8 text and has Gson map it to one Questionnaire.
 */
package app.task;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.download.Session;
import app.net.HttpClient;
import data.questionnaire.Questionnaire;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

/**
 * Fetches one questionnaire with its questions as JSON.
 */
public class QuestionnaireTask extends NetworkTask {
    public Questionnaire questionnaire;
    public String url;

    public QuestionnaireTask(Context context, String questionnaireId) {
        super(context);
        // The id is appended as given, with no URL encoding, and a null id yields "id=null".
        this.url = LibraryNavigator.questionnaireDetailApi + "?id=" + questionnaireId;
        Session session = Session.getInstance();
        // The token is added only when the region is non-empty.
        if (!TextUtils.isEmpty(session.getRegion())) {
            this.url += "&token=" + session.getRegion();
        }
    }

    @Override
    public void load() throws Exception {
        InputStream in = new HttpClient().httpGetForm(this.context, this.url);
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String read;
            while ((read = br.readLine()) != null) {
                sb.append(read + "\n");
            }
        } finally {
            in.close();
        }
        // A body Gson cannot parse throws into errorMessage; an empty body gives null, so
        // getQuestionnaire can return null even when errorMessage is empty.
        this.questionnaire = new Gson().fromJson(sb.toString(), Questionnaire.class);
    }

    public Questionnaire getQuestionnaire() {
        return this.questionnaire;
    }
}
