/*
 * Reads the whole reply as UTF-8 text, line by line, and has Gson map it to an array of
 * Questionnaire, which load exposes as a list.
 */
package app.task;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import app.download.Session;
import app.net.HttpClient;
import data.questionnaire.Questionnaire;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

/**
 * Fetches the list of questionnaires as a JSON array.
 */
public class QuestionnaireListTask extends NetworkTask {
    public List<Questionnaire> questionnaires;
    public String url;

    public QuestionnaireListTask(Context context) {
        super(context);
        this.url = LibraryNavigator.questionnaireApi;
        Session session = Session.getInstance();
        // The token is added only when the region is non-empty.
        if (!TextUtils.isEmpty(session.getRegion())) {
            // The token opens the query with "?", unlike QuestionnaireTask, where it follows the
            // id with "&".
            this.url += "?token=" + session.getRegion();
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
        // Gson returns null for an empty body, leaving questionnaires null; otherwise
        // Arrays.asList gives a fixed-size list backed by the array, so callers cannot add or
        // remove items.
        Questionnaire[] items = new Gson().fromJson(sb.toString(), Questionnaire[].class);
        if (items != null) {
            this.questionnaires = Arrays.asList(items);
        }
    }

    public List<Questionnaire> getQuestionnaires() {
        return this.questionnaires;
    }
}
