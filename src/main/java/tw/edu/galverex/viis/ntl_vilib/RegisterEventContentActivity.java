/*
 * Shows one event's details, loaded by its activityId extra, and handles sign-up. onCreate reads
 * the extras and calls initContentViews, which looks up every view and starts ActivityDetailTask.
 * A non-null result is stored, and bindActivityDetail fills the texts and wires the terms link,
 * the attendee list and the sign-up button. Sign-up requires the terms checkbox and then opens
 * GenerateFormSignUpActivity with form type 0, or shows a message when the user is already
 * registered. When opened with isFromRoot, the up arrow is hidden and Back opens the event list.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.task.ActivityDetailTask;
import app.task.TaskCallback;

import data.activity.ActivityDetail;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 活動詳細頁面view
 */
public class RegisterEventContentActivity extends BaseDrawerActivity {
    /**
     * Set from the isFromRoot extra. When true, the up arrow is hidden and Back opens the event
     * list instead of returning.
     */
    public boolean fromRoot;

    public String activityId;
    // 宣告主控件
    public ActivityDetail activityDetail;
    public TextView nameView, dateView, locationView, speakersView, targetView,
            lastAttendanceView, introView;
    public CheckBox termsCheckBox;
    public TextView termsUrlView, signUpButton, checkListButton;

    public Bundle extras;
    public String title;

    /**
     * 判斷是否有勾選同意activity條款
     */
    public final boolean isTermsAccepted() {
        // Returns the current checkbox state; signUp consults it on every tap, so unchecking the
        // box blocks sign-up again.
        if (termsCheckBox.isChecked()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 讀取活动資訊內容
     */
    public final void loadActivityDetail() {
        final ActivityDetailTask task = new ActivityDetailTask(this, activityId);
        task.addListener(new TaskCallback() {
            @Override
            public void onComplete() {
                activityDetail = task.getDetail();
                // If the detail fails to load, no listeners are attached, so the terms link, list
                // button and sign-up button do nothing.
                if (null != activityDetail) {
                    bindActivityDetail();
                }
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 初始化主控件
     */
    public final void initContentViews() {
        nameView = (TextView) findViewById(R.id.txt_activity_name);
        dateView = (TextView) findViewById(R.id.txt_activity_date);
        locationView = (TextView) findViewById(R.id.txt_activity_location);
        speakersView = (TextView) findViewById(R.id.txt_speakers);
        targetView = (TextView) findViewById(R.id.txt_target);
        lastAttendanceView = (TextView) findViewById(R.id.txt_last_attendence);
        introView = (TextView) findViewById(R.id.txt_intro);

        termsCheckBox = (CheckBox) findViewById(R.id.checkbox_terms);
        termsUrlView = (TextView) findViewById(R.id.btn_terms_url);

        signUpButton = (TextView) findViewById(R.id.btn_sign_up);
        checkListButton = (TextView) findViewById(R.id.btn_list_check);
        loadActivityDetail();
    }

    /**
     * Alert Dialog，顯示Error message。
     */
    public final void showAlertDialog(String title, String message) {
        // A message dialog with one confirm button that only closes it. An empty or null title is
        // left off, so the dialog shows just the message.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(R.string.common_confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }

    public final void signUp() {
        // 判斷是否已勾選同意使用者條款
        if (!isTermsAccepted()) {
            // Returns without leaving the screen until the terms box is checked.
            showAlertDialog(null, "請同意報名條款");
            return;
        }
        //跳至報名畫面
        Bundle bundle = new Bundle();
        // The extras use the same keys as the questionnaire fill-in button, and differ only in the
        // itemId value and in formType 0 instead of 1.
        bundle.putSerializable("listQuestionnaireDetail", (Serializable)
                activityDetail.Detail);
        bundle.putString("itemId", activityId);
        bundle.putInt("formType", 0);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(RegisterEventContentActivity.this,
                GenerateFormSignUpActivity.class);
        startActivity(intent);
    }

    /**
     * 設定活動資訊內容
     */
    public final void bindActivityDetail() {
        // 活動名稱
        nameView.setText(activityDetail.activity_name);

        // 報名日期
        String date = activityDetail.register_sdate + "~" + activityDetail.register_edate;
        // Shows the registration window as "start~end", built from the register start and end
        // dates.
        dateView.setText(date);

        // 活動地點
        locationView.setText(activityDetail.location);

        // 講師
        speakersView.setText(activityDetail.speakers);

        // 適合對象
        targetView.setText(activityDetail.target);

        lastAttendanceView.setText(activityDetail.last_attendence);

        // 活動內容簡介
        String intro = activityDetail.intro != null ? activityDetail.intro : "";
        try {
            // The intro is URL-decoded before HTML parsing, so "%3Cb%3EHi%3C%2Fb%3E" shows as bold
            // "Hi". If decoding throws, the raw text is rendered instead.
            intro = URLDecoder.decode(intro, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        introView.setText(Html.fromHtml(intro));


        // 報名條款
        termsUrlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterEventContentActivity.this, TermsUrlActivity.class);
                startActivity(intent);
            }
        });

        // 查看已報名人員清單
        checkListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The attendee list is cast to Serializable so it can travel in the intent extras
                // to RegisteredEventListActivity.
                bundle.putSerializable("RegisterList", (Serializable) activityDetail.RegisterList);
                Intent intent = new Intent(RegisterEventContentActivity.this, RegisteredEventListActivity.class);
                intent.putExtras(bundle);
                RegisterEventContentActivity.this.startActivity(intent);
            }
        });

        // activityDetail is fetched only once, from onCreate, so this label and the IsRegister
        // check below reflect the state at load time.
        signUpButton.setText(activityDetail.IsRegister ? "已報名" : "我要報名");

        // 設定報名監聽
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An already-registered account gets a message instead of the sign-up form.
                if (activityDetail.IsRegister) {
                    showAlertDialog(null, "此帳號已報名");
                } else {
                    signUp();
                }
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
            LibraryNavigator.openRegisterEventList(this);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_event_content);
        initViews();

        title = "活動報名頁";
        setToolbarTitle(title);

        NtlApplication app = (NtlApplication) getApplication();
        app.resetQueue(title);

        extras = getIntent().getExtras();
        if (extras != null) {
            fromRoot = extras.getBoolean("isFromRoot", false);
            activityId = extras.getString("activityId");
        }

        if (fromRoot) {
            setHomeUpEnabled(false);
        }

        // This runs last so that activityId from the extras is set before the detail task starts.
        // A missing extra leaves it null.
        initContentViews();
    }

}
