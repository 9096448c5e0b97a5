/*
 * Lets a reader check and edit profile fields (address, phones, email, education, occupation,
 * new-book notices) and change the password. onClickPwConfirm re-checks the password with
 * LoginTask and, once it passes, hides the password panel, shows the detail panel and calls
 * loadUserInfo, which fills userInfo and the two option lists and then calls refreshViews. Each
 * row's click listener opens a text dialog or a spinner dialog; its OK handler reads the shared
 * inputEdit or selectedIndex field and passes one key and value to saveField. saveField sends that
 * single pair with ReaderUpdateTask and, on success, reloads through loadUserInfo; a new password
 * is also encrypted with the user id and written to a private file.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import app.task.TaskCallback;
import app.task.LoginTask;
import app.task.ReaderUpdateTask;
import app.task.ReaderLoadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.download.Session;
import app.download.NamePair;
import app.download.TextPair;
import app.net.BytePreprocessor;
import app.asset.store.AesUtils;

/**
 * 個人資料
 */
public class PersonalInfo extends BaseDrawerActivity {
    /**
     * Panel holding the password prompt; onClickPwConfirm hides it once the password is verified.
     */
    private LinearLayout pwLayout;
    /**
     * Detail panel with the editable rows; made visible only after a successful password check.
     */
    private ScrollView infoScroll;
    private EditText pwEdit;
    private TextView addressView;
    private TextView phoneView;
    private TextView cellPhoneView;
    private TextView emailView;
    private TextView eduView;
    private TextView occupView;
    private TextView newsView;

    /**
     * Kept in a field so the callback created in saveField can read the status of the task that
     * just ran; a newer save replaces it.
     */
    private ReaderUpdateTask updateTask;
    /**
     * Set in onClickPwConfirm and cleared to null at the end of its callback.
     */
    private LoginTask verifyTask;
    /**
     * Used both as the toolbar title and as the name passed to resetQueue.
     */
    private String title = "修改個人資料";
    private ProgressDialog progressDialog;
    /**
     * Rebuilt by every showInputDialog call; the OK handlers read the text from it, so they always
     * see the most recently opened dialog.
     */
    private EditText inputEdit;
    /**
     * Written by the spinner's selection listener and read by the spinner OK handlers; each click
     * listener sets it to -1 before opening a dialog.
     */
    private int selectedIndex;
    /**
     * Server keys seen here: mailaddr, tel, phone, email, education, occupation, news. It is
     * filled by loadUserInfo and saveField writes confirmed values back into it.
     */
    private Map<String, String> userInfo; // 使用者資料

    /**
     * Primary holds the code stored under "education" and secondary the label shown; filled only
     * by loadUserInfo's callback.
     */
    private List<NamePair> eduList; // 學歷清單
    /**
     * Left holds the code stored under "occupation" and right the label shown; filled only by
     * loadUserInfo's callback.
     */
    private List<TextPair> occupList; // 職業清單

    /**
     * Binds the views and gives each row a listener. Nothing is loaded here: data arrives only
     * after onClickPwConfirm succeeds.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((NtlApplication)getApplication()).resetQueue(title);

        // The layout has to be set before initViews and the findViewById calls, which look up
        // views inside it.
        setContentView(R.layout.personal_info);
        initViews();
        setToolbarTitle(title);

        pwLayout = (LinearLayout) findViewById(R.id.personalInfoPwLayout);
        infoScroll = (ScrollView) findViewById(R.id.personalInfoLayout);
        pwEdit = (EditText) findViewById(R.id.personalPw);

        addressView = (TextView) findViewById(R.id.personAddress);
        phoneView = (TextView) findViewById(R.id.personPhone);
        cellPhoneView = (TextView) findViewById(R.id.personCellPhone);
        emailView = (TextView) findViewById(R.id.personEmail);
        eduView = (TextView) findViewById(R.id.personEdu);
        occupView = (TextView) findViewById(R.id.personOccup);
        newsView = (TextView) findViewById(R.id.personNews);

        LinearLayout pwResetLayout = (LinearLayout) findViewById(R.id.personPwLayout);
        pwResetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty value is refused with a toast, so no dialog can send a blank value to
                // saveField.
                showInputDialog("請輸入新密碼", "", InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Trimmed, so input made only of spaces counts as empty.
                            String newPw = inputEdit.getText().toString().trim();
                            if (TextUtils.isEmpty(newPw)) {
                                Toast.makeText(PersonalInfo.this, "請輸入新密碼", Toast.LENGTH_SHORT).show();
                            } else {
                                // "passwd" is the key saveField checks for to re-store the login
                                // data after success.
                                saveField("passwd", newPw);
                            }
                        }
                    }
                );
            }
        });

        LinearLayout addressLayout = (LinearLayout) findViewById(R.id.personAddressLayout);
        addressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pre-filled with the current shown value so the user edits it rather than
                // retyping it.
                showInputDialog("編輯住址",
                    addressView.getText().toString(), InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String address = inputEdit.getText().toString().trim();
                            if (TextUtils.isEmpty(address)) {
                                Toast.makeText(PersonalInfo.this, "請輸入住址", Toast.LENGTH_SHORT).show();
                            } else {
                                saveField("mailaddr", address);
                            }
                        }
                    }
                );
            }
        });

        LinearLayout phoneLayout = (LinearLayout) findViewById(R.id.personPhoneLayout);
        phoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInputDialog("編輯電話",
                    phoneView.getText().toString(), InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String phone = inputEdit.getText().toString().trim();
                            if (TextUtils.isEmpty(phone)) {
                                Toast.makeText(PersonalInfo.this, "請輸入電話", Toast.LENGTH_SHORT).show();
                            } else {
                                saveField("tel", phone);
                            }
                        }
                    }
                );
            }
        });

        LinearLayout cellPhoneLayout = (LinearLayout) findViewById(R.id.personCellPhoneLayout);
        cellPhoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInputDialog("編輯手機",
                    cellPhoneView.getText().toString(), InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String cellPhone = inputEdit.getText().toString().trim();
                            if (TextUtils.isEmpty(cellPhone)) {
                                Toast.makeText(PersonalInfo.this, "請輸入手機", Toast.LENGTH_SHORT).show();
                            } else {
                                saveField("phone", cellPhone);
                            }
                        }
                    }
                );
            }
        });

        LinearLayout emailLayout = (LinearLayout) findViewById(R.id.personEmailLayout);
        emailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInputDialog("編輯電子信箱",
                    emailView.getText().toString(), InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String email = inputEdit.getText().toString().trim();
                            if (TextUtils.isEmpty(email)) {
                                Toast.makeText(PersonalInfo.this, "請輸入電子信箱", Toast.LENGTH_SHORT).show();
                            } else {
                                // Empty input is caught first, so isValidEmail only ever sees
                                // non-empty text here; for example "a@b" fails the pattern and
                                // nothing is sent.
                                if(!isValidEmail(email)) {
                                    Toast.makeText(PersonalInfo.this, "請檢查Email格式錯誤", Toast.LENGTH_SHORT).show();
                                } else {
                                    saveField("email", email);
                                }
                            }
                        }
                    }
                );
            }
        });

        LinearLayout eduLayout = (LinearLayout) findViewById(R.id.personEduLayout);
        eduLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks that the spinner has not yet reported a position for this dialog.
                selectedIndex = -1;
                String[] items = new String[eduList.size()];
                int index = 0;
                for(int i =0; i<eduList.size(); i++) {
                    // Finds the list entry whose code equals the stored education code; if several
                    // match, the last wins, and if none match the spinner starts at 0.
                    if(eduList.get(i).getPrimary().equals(userInfo.get("education"))) {
                        index = i;
                    }
                    items[i] = eduList.get(i).getSecondary();
                }
                // The spinner shows labels, but the OK handler sends the code at the chosen
                // position, so items must keep the same order as eduList.
                showSpinnerDialog("請選擇學歷",
                    items,
                    index,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The label is set at once; loadUserInfo will set it again after a
                            // successful save.
                            eduView.setText(eduList.get(selectedIndex).getSecondary());
                            saveField("education", eduList.get(selectedIndex).getPrimary());
                        }
                    }
                );
            }
        });

        LinearLayout occupLayout = (LinearLayout) findViewById(R.id.personOccupLayout);
        occupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedIndex = -1;
                String[] items = new String[occupList.size()];
                int index = 0;
                for(int i=0; i<occupList.size(); i++) {
                    // Same matching as for education: last matching code wins, default position 0.
                    if(occupList.get(i).getLeft().equals(userInfo.get("occupation"))) {
                        index = i;
                    }
                    items[i] = occupList.get(i).getRight();
                }
                showSpinnerDialog("請選擇職業",
                    items,
                    index,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            occupView.setText(occupList.get(selectedIndex).getRight());
                            saveField("occupation", occupList.get(selectedIndex).getLeft());
                        }
                    }
                );
            }
        });

        LinearLayout newsLayout = (LinearLayout) findViewById(R.id.personNewsLayout);
        newsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other spinners, the start position is found by comparing with the
                // text on screen rather than a value in userInfo.
                selectedIndex = -1;
                String[] items = new String[]{"是", "否"};
                int index = 0;
                // With items {"是","否"}, a shown "否" gives index 1, and any other text leaves index
                // 0.
                for(int i=0; i<items.length; i++) {
                    if(items[i].equals(newsView.getText().toString())) {
                        index = i;
                    }
                }
                showSpinnerDialog("請選擇是否訂閱新書通報",
                    items,
                    index,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Position 0 ("是") sends "Y"; position 1, or any other value, sends
                            // "N".
                            String value = "N";
                            if(selectedIndex == 0) {
                                value = "Y";
                            }
                            saveField("news", value);
                        }
                    }
                );
            }
        });
    }

    /**
     * Runs ReaderLoadTask on the thread pool; its callback swaps in new userInfo, eduList and
     * occupList objects before redrawing, so refreshViews always sees all three from the same
     * load.
     */
    private void loadUserInfo() {
        final ReaderLoadTask loadTask = new ReaderLoadTask(this);
        loadTask.setCallback(new TaskCallback() {
            @Override
            public void onComplete() {
                userInfo = loadTask.getSettings();
                eduList = loadTask.getItems();
                occupList = loadTask.getOptions();
                refreshViews();
            }
        });
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns false for null or empty text, otherwise true only if the whole string matches the
     * Android email pattern.
     */
    private boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target)
            && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * The caller passes the title, start text, input type and OK listener; cancel just closes the
     * dialog.
     */
    private void showInputDialog(String title, String text, int inputType, DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder inputDialog = new AlertDialog.Builder(this);
        inputDialog.setTitle(title);
        // A new EditText per dialog, stored in the field so the OK listener can read it after the
        // dialog is shown.
        inputEdit = new EditText(this);
        inputEdit.setText(text);
        inputEdit.setInputType(inputType);
        // Input length is capped by the search_field_max_length resource; longer typing or pasting
        // is cut off by the filter.
        int maxLenth = getResources().getInteger(R.integer.search_field_max_length);
        inputEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLenth)});
        // The four numbers are the spacing in pixels around the view on the left, top, right and
        // bottom.
        inputDialog.setView(inputEdit, 50, 50, 50, 50);
        inputDialog.setPositiveButton("確定", okListener);
        inputDialog.setNegativeButton("取消", null);
        inputDialog.show();
    }

    /**
     * Only the position is recorded, through selectedIndex; the caller maps it back to its own
     * list.
     */
    private void showSpinnerDialog(String title, String[] items, int index, DialogInterface.OnClickListener okListener) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(adapter);
        // Sets the starting position chosen by the caller; a later position change updates
        // selectedIndex through the listener below.
        spinner.setSelection(index);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setView(spinner, 50, 50, 50, 50);
        builder.setPositiveButton("確定", okListener);
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Each call sends a map with one key, so each dialog saves only the field it edits.
     */
    private void saveField(final String key, final String value) {
        HashMap<String, String> keyValues = new HashMap<String, String>();
        keyValues.put(key, value);
        updateTask = new ReaderUpdateTask(this, keyValues);
        updateTask.setCallback(new TaskCallback() {
            @Override
            public void onComplete() {
                // The status code, when present, is shown to the user whatever the outcome.
                if(updateTask.getStatusCode() != null){
                    Toast.makeText(PersonalInfo.this, updateTask.getStatusCode(), Toast.LENGTH_SHORT).show();
                }
                // Success is judged only by the status message being exactly "success"; in any
                // other case userInfo and the views are left as they were.
                if("success".equals(updateTask.getStatusMessage())) {
                    // Updates the local copy at once; the loadUserInfo call right after replaces
                    // the whole map when it completes.
                    userInfo.put(key, value);
                    loadUserInfo();
                    if("passwd".equals(key)) {
                        // 密碼異動, 必須重設 Session 的密碼並存檔
                        Session.getInstance().setUserName(value);
                        try {
                            String enclibPw = "";
                            // When the isPwUrlEncode resource is "true", the value is URL-decoded
                            // before encryption; for example "a%2Bb" becomes "a+b" and a "+"
                            // becomes a space.
                            if(getString(R.string.isPwUrlEncode).equals("true")) {
                                // The stored plaintext is "<userId>,<password>", AES-encrypted by
                                // AesUtils and turned into a string by BytePreprocessor before
                                // writing.
                                enclibPw = BytePreprocessor.encodeToString(AesUtils.encrypt(
                                    (Session.getInstance().getUserId()
                                        + "," + URLDecoder.decode(value,"UTF-8")).getBytes()));
                            } else {
                                enclibPw = BytePreprocessor.encodeToString(AesUtils.encrypt(
                                    (Session.getInstance().getUserId()
                                        + "," + value).getBytes()));
                            }
                            // Any old file is deleted first; openFileOutput in private mode then
                            // writes the new contents under the same name in the app's files
                            // directory.
                            String sPath = getFilesDir().getAbsolutePath() + "/tmp.data";
                            File sfile = new File(sPath);
                            if (sfile.exists()) {
                                sfile.delete();
                            }
                            FileOutputStream fos = openFileOutput("tmp.data", MODE_PRIVATE);
                            fos.write(enclibPw.getBytes());
                            fos.close();
                        } catch (Exception e) {
                            // The password has already changed on the server, so the toast asks
                            // the user to log in again rather than to retry.
                            e.printStackTrace();
                            Toast.makeText(PersonalInfo.this, "密碼已變更，但登入資料儲存失敗，請重新登入", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
        updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Needs userInfo, eduList and occupList to be set, so it is called only from loadUserInfo's
     * callback.
     */
    private void refreshViews() {
        addressView.setText(userInfo.get("mailaddr"));
        phoneView.setText(userInfo.get("tel"));
        cellPhoneView.setText(userInfo.get("phone"));
        emailView.setText(userInfo.get("email"));

        // If no list entry matches the stored code, the education label is left as it was; the
        // occupation loop below works the same way.
        String education = userInfo.get("education");
        for(NamePair pair : eduList) {
            if(pair.getPrimary().equals(education)) {
                eduView.setText(pair.getSecondary());
                break;
            }
        }

        String occupation = userInfo.get("occupation");
        for(TextPair pair : occupList) {
            if(pair.getLeft().equals(occupation)) {
                occupView.setText(pair.getRight());
                break;
            }
        }
        // "Y" shows "是"; "N", null or any other value shows "否".
        String news = userInfo.get("news");
        if("Y".equals(news)) {
            newsView.setText("是");
        } else {
            newsView.setText("否");
        }
    }

    /**
     * Re-checks the password of the current session's nickname before showing any personal data.
     */
    public void onClickPwConfirm(View v) {
        String pw = pwEdit.getText().toString().trim();
        if(TextUtils.isEmpty(pw)) {
            Toast.makeText(this, "請輸入密碼以確認身份為本人", Toast.LENGTH_SHORT).show();
            return;
        }
        // Hides the keyboard so it doesn't cover the progress dialog.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(pwEdit.getWindowToken(), 0);
        // The progress dialog is kept in a field so the callback can dismiss it when the check
        // ends.
        progressDialog = ProgressDialog.show(this, "確認中", "請等待", true);
        verifyTask = new LoginTask(this, Session.getInstance().getNickname(), pw, true, true);
        verifyTask.setCallback(new TaskCallback() {
            @Override
            public void onComplete() {
                // The typed password is cleared whether the check passed or failed.
                pwEdit.getText().clear();
                progressDialog.dismiss();
                // All four conditions must hold: no error shown by the task, logged in, a user id
                // in the Session and a non-empty avatar URL; otherwise the password panel stays
                // up.
                if(!verifyTask.isErrorShown() && verifyTask.isLoggedIn() && Session.getInstance().getUserId() != null && Session.getInstance().getAvatarUrl().length()>0) {
                    pwLayout.setVisibility(View.GONE);
                    infoScroll.setVisibility(View.VISIBLE);
                    loadUserInfo();
                }
                // Dropped once finished; a new task is created on the next confirm.
                verifyTask = null;
            }
        });
        verifyTask.execute();
    }
}
