/*
 * Shows one questionnaire, named by the "id" extra, and lets the user go on to fill it in.
 * onCreate reads the extras, then initContentViews looks up the text views and starts
 * QuestionnaireTask. When that task completes with a non-null questionnaire, bindQuestionnaire
 * fills the subject, date range and decoded HTML intro and wires the fill-in button. When the
 * screen is opened with isFromRoot, the up arrow is hidden and Back opens the questionnaire list.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.task.QuestionnaireTask;
import app.task.TaskCallback;

import data.questionnaire.Questionnaire;
import data.questionnaire.QuestionnaireDetail;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

/**
 * 問卷調查內容頁
 */
public class QuestionnaireContentActivity extends BaseDrawerActivity {

    /**
     * True only when the starting intent sets isFromRoot. It decides both whether the up arrow
     * shows and where Back goes.
     */
    public boolean fromRoot;
    public String questionnaireId;

    //宣告主控件
    public TextView subjectView, dateView, introView, fillInView;

    public Bundle extras;
    public String title;
    public Questionnaire questionnaire;

    /**
     * 讀取問卷內容
     */
    public final void loadQuestionnaire() {
        final QuestionnaireTask task = new QuestionnaireTask(this, questionnaireId);
        task.addListener(new TaskCallback() {
            @Override
            public void onComplete() {
                questionnaire = task.getQuestionnaire();
                // A failed load leaves the views with their layout text and the fill-in button
                // without a listener.
                if (null == questionnaire) {
                    return;
                }

                //  宣告回傳資料
                String strDetailSubject = questionnaire.Subject;    //問卷標題
                List<QuestionnaireDetail> listQuestionnaireDetail = questionnaire.Detail;   //問卷內容明細
                for (int k = 0; k < listQuestionnaireDetail.size(); k++) {
                    int qnnDetailID = listQuestionnaireDetail.get(k).ID;    //問卷內容ID
                }

                bindQuestionnaire();
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 初始化主控件
     */
    public final void initContentViews() {
        subjectView = (TextView) findViewById(R.id.txt_subject);
        dateView = (TextView) findViewById(R.id.txt_date);
        introView = (TextView) findViewById(R.id.txt_intro);
        fillInView = (TextView) findViewById(R.id.btn_fill_in);
        loadQuestionnaire();
    }

    /**
     * 設定問卷內容detail內容顯示
     */
    public final void bindQuestionnaire() {
        //問卷主旨
        subjectView.setText(questionnaire.Subject);

        //問卷效期
        String datePeriod = questionnaire.OnlineDate + "~" + questionnaire.OfflineDate;
        // Shown as "start~end": an OnlineDate of A and an OfflineDate of B display as "A~B".
        dateView.setText(datePeriod);

        //問卷前言
        String content = questionnaire.Content != null ? questionnaire.Content : "";
        try {
            // The intro arrives URL-encoded, so it is decoded before HTML parsing. For example,
            // "%3Cb%3EHi%3C%2Fb%3E" becomes "<b>Hi</b>" and shows as bold. If decoding throws,
            // content keeps the undecoded text, which is still rendered.
            content = URLDecoder.decode(content, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        introView.setText(Html.fromHtml(content));

        //填寫問卷
        fillInView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The detail list travels as a Serializable, so the cast requires the list object
                // to implement Serializable. This screen sends formType 1, while the event sign-up
                // screen sends 0 under the same keys.
                bundle.putSerializable("listQuestionnaireDetail", (Serializable) questionnaire.Detail);
                bundle.putString("itemId", questionnaireId);
                bundle.putInt("formType", 1);

                Intent mIntent = new Intent();
                mIntent.putExtras(bundle);
                mIntent.setClass(QuestionnaireContentActivity.this, GenerateFormSignUpActivity.class);
                startActivity(mIntent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The drawer check comes first, so Back closes an open drawer before it ever leaves the
        // screen.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.END)) {
            closeDrawer();
        } else if (!fromRoot) {
            super.onBackPressed();
        } else {
            // Opened as the root screen: Back goes to the list this item belongs to.
            LibraryNavigator.openQuestionnaireList(this);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questionnaire_content);
        initViews();
        title = "問卷內容";
        setToolbarTitle(title);

        NtlApplication app = (NtlApplication) getApplication();
        app.resetQueue(title);

        extras = getIntent().getExtras();
        if (extras != null) {
            fromRoot = extras.getBoolean("isFromRoot", false);
            questionnaireId = extras.getString("id");
        }

        if (fromRoot) {
            setHomeUpEnabled(false);
        }

        // This runs last so that questionnaireId from the extras is set before the task starts. A
        // missing extra leaves it null.
        initContentViews();
    }



}
