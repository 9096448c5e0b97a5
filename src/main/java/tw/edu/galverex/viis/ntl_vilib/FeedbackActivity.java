/*
 * Shows a feedback form that can only be used once a session user id exists. onCreate checks the
 * session and either binds the two text fields or shows a login dialog that is filled in from
 * stored encrypted credentials. A successful login binds the fields, and cancelling the dialog
 * closes the screen. Submitting sends the subject, the content and the session region through
 * FeedbackTask, and the result is shown in a dialog. A null subjectEdit marks that login has not
 * finished yet.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import app.download.Session;

import java.io.File;

import app.asset.store.AesUtils;

import app.task.FeedbackTask;
import app.task.LoginTask;
import app.task.TaskCallback;

public class FeedbackActivity extends BaseDrawerActivity {

    /**
     * Read again from Session.getInstance() on each check and each submit rather than kept from an
     * earlier read.
     */
    public Session userSession;
    /**
     * These stay null until bindFormFields runs after a login succeeds, and onSubmitBtnClick reads
     * that null as "not logged in".
     */
    public EditText subjectEdit;
    public EditText contentEdit;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity_layout);
        initViews();
        setToolbarTitle(getString(R.string.about_activity_feedback));
        checkLoginThenInit();
        ((NtlApplication) getApplication()).resetQueue(getString(R.string.about_activity_feedback));
    }

    public final void checkLoginThenInit() {
        if (isLoggedIn()) {
            bindFormFields();
        } else {
            showLoginDialog();
        }
    }

    public final void bindFormFields() {
        subjectEdit = findViewById(R.id.subjectEditText);
        contentEdit = findViewById(R.id.contentEditText);
    }

    /**
     * Logged in means the singleton exists and has a non-null user id.
     */
    public final boolean isLoggedIn() {
        userSession = Session.getInstance();
        return userSession != null && userSession.getUserId() != null;
    }

    public void showLoginDialog() {
        View layout =
                LayoutInflater.from(FeedbackActivity.this).inflate(R.layout.login_dialog, null);
        // Remembered credentials are read from this file and decrypted with AesUtils.
        final String filePath = getApplication().getFilesDir().getAbsolutePath() + "/tmp.data";
        final CheckBox keepCheckBox = layout.findViewById(R.id.keepCb);
        File file = new File(filePath);
        if (file.exists()) {
            byte[] fileByte = AesUtils.readFile(file);
            try {
                String dataString = new String(AesUtils.decrypt(fileByte));
                // The decrypted text is split on commas, the first part being the account and the
                // second the password; "a,b" fills in "a" and "b". Any failure is printed and
                // leaves the checkbox unchecked; with only one part, the account is filled in
                // before the exception is thrown.
                String[] splitDataString = dataString.split(",");
                ((EditText) layout.findViewById(R.id.account)).setText(splitDataString[0]);
                ((EditText) layout.findViewById(R.id.pw)).setText(splitDataString[1]);
                keepCheckBox.setChecked(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        AlertDialog.Builder loginDialogBuilder = new AlertDialog.Builder(this);
        loginDialogBuilder.setTitle(R.string.login);
        loginDialogBuilder.setView(layout);
        // Back and outside taps cannot dismiss the dialog, so the user must either log in or
        // cancel.
        loginDialogBuilder.setCancelable(false);
        loginDialogBuilder.setPositiveButton(R.string.login,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String account = ((EditText) layout.findViewById(R.id.account))
                                .getText().toString();
                        String pw = ((EditText) layout.findViewById(R.id.pw)).getText().toString();

                        final LoginTask loginTask = new LoginTask(FeedbackActivity.this, account, pw,
                                keepCheckBox.isChecked(), false);
                        loginTask.addCallback(new TaskCallback() {

                            @Override
                            public void onComplete() {
                                // If the login task has already shown its own error, no further
                                // toast appears. Because the button closes the dialog, a failed
                                // login leaves the form unbound, and the next submit reopens the
                                // login.
                                if (!loginTask.isErrorShown()) {
                                    if (loginTask.isLoggedIn()) {
                                        // A successful login that still leaves no user id is
                                        // reported as a system error rather than as wrong
                                        // credentials.
                                        if (Session.getInstance().getUserId() != null) {
                                            bindFormFields();
                                        } else {
                                            Toast.makeText(FeedbackActivity.this, "系統錯誤，請重新登入",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(FeedbackActivity.this, "帳號密碼有錯誤，請重新登入",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                        loginTask.execute();
                    }
                });

        loginDialogBuilder.setNegativeButton(R.string.login_cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling the login closes the whole screen, since the form cannot be
                        // used without a user.
                        finish();
                    }
                });
        AlertDialog loginDialog = loginDialogBuilder.create();

        loginDialog.show();
    }

    public void onSubmitBtnClick(View view) {

        String subject;
        String content;

        // The form is bound only after login; until then, ask for login again.
        if (subjectEdit == null) {
            checkLoginThenInit();
            return;
        }

        // A null text is sent as an empty string instead of failing.
        if (subjectEdit.getText() != null) {
            subject = subjectEdit.getText().toString();
        } else {
            subject = "";
        }

        if (contentEdit.getText() != null) {
            content = contentEdit.getText().toString();
        } else {
            content = "";
        }

        userSession = Session.getInstance();
        final FeedbackTask feedbackTask = new FeedbackTask(this, subject, content,
                userSession.getRegion());
        feedbackTask.addCallback(new TaskCallback() {

            @Override
            public void onComplete() {

                // The task's result text is shown whether or not the submission succeeded.
                new AlertDialog.Builder(FeedbackActivity.this).setTitle(R.string.common_tips)
                        .setMessage(feedbackTask.getResult())
                        .setPositiveButton(R.string.common_i_know, null).show();
            }
        });
        feedbackTask.execute();
    }
}
