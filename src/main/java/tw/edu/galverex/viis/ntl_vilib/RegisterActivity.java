/*
 * Runs a two-step reader registration screen: a description page shown in a WebView, then a form
 * whose visible fields are set by column definitions loaded from the server. onCreate sets the
 * layout and starts loadRegistrationData, whose SetupTask callback fills countries, zipcodes,
 * onlineColumns and selections, then calls bindViews to show the matching zones and store each
 * column's input view in that column's view field. submitRegistration walks the same columns to
 * validate and collect values, requires the terms box, runs RegistrationTask, and on success
 * passes the returned message to uploadFiles as the reader code. Picked images arrive through
 * onActivityResult, which keeps fileNameList and streamList index-aligned per upload row, and
 * onDestroy closes the held streams.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import app.task.FileUploadTask;
import app.task.RegistrationTask;
import app.task.SetupTask;
import app.task.TaskCallback;

import app.welderia.FileUtils;

import data.Register.Country;
import data.Register.OnlineRegistrationColumn;
import data.Register.RegisterField;
import data.Register.RegistrationMap;
import data.Register.RegistrationSelection;
import data.Register.Zipcode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import util.CustomDateEditText;

/**
 * Extends BaseDrawerActivity, whose initViews and setToolbarTitle are called here. The static
 * helpers at the end only forward to instance methods, so code holding an activity reference can
 * drive the same steps.
 */
public class RegisterActivity extends BaseDrawerActivity {

    // region 成員變數
    public final  int requestCodeFirst  = 1111;
    public final  int requestCodeSecond = 1112;
    public final  int requestCodeThird  = 1113;

    public String title;

    // region describeZone
    public LinearLayout describeZone;
    public WebView     describeWebView;
    public TextView    describeNextButton;
    public TextView    describeCancelButton;
    // endregion

    // region patronTypesZone
    public LinearLayout patronTypesZone;                    //讀者類別
    public LinearLayout patronTypesSpinnerZone;             //填寫資料
    public Spinner      patronTypesSpinner;
    // endregion

    // region usernameZone
    public LinearLayout usernameZone;
    public EditText     usernameEdit;
    // endregion

    // region sexZone
    public LinearLayout sexZone;
    public Spinner      sexSpinner;
    // endregion

    // region birthdayZone
    public LinearLayout           birthdayZone;
    public CustomDateEditText     birthdayEdit;
    // endregion

    // region idNumberZone
    public LinearLayout idNumberZone;
    public EditText     idNumberEdit;
    // endregion

    // region emailZone
    public LinearLayout emailZone;
    public EditText     emailEdit;
    // endregion

    // region addressZone
    public LinearLayout addressZone;               //行政區
    public Spinner      countrySpinner;
    public Spinner      zipcodeSpinner;
    public EditText     presentAddressEdit;        //現居地址
    // endregion

    // region phoneZone
    public LinearLayout phoneZone;
    public EditText     phoneEdit;
    // endregion

    // region cellPhoneZone
    public LinearLayout cellPhoneZone;
    public EditText     cellPhoneEdit;
    // endregion

    // region educationalZone
    public LinearLayout educationalZone;           //學歷
    public Spinner      educationalSpinner;
    // endregion

    // region occupationZone
    public LinearLayout occupationZone;            //職業
    public Spinner      occupationSpinner;
    // endregion

    // region readerNoteZone
    public LinearLayout readerNoteZone;            //讀者註記
    public EditText     readerNoteEdit;
    // endregion

    // region readerCodeZone
    public LinearLayout readerCodeZone;            //讀者證代碼
    public EditText     readerCodeEdit;
    // endregion

    // region passwordZone
    public LinearLayout passwordZone;              //密碼
    public EditText     passwordEdit;
    // endregion

    // region proofCopyZone
    public LinearLayout proofCopyZone;             //證明文件影本檔案上傳
    public List<String>          fileNameList = new ArrayList<>();
    public List<FileInputStream> streamList   = new ArrayList<>();
    /**
     * Maps an upload column id to the slot in fileNameList and streamList that holds that row's
     * pick. An entry is added only on a row's first pick, so each row owns exactly one slot no
     * matter how often it is re-picked.
     */
    private final HashMap<Integer, Integer> pickIndexByRow = new HashMap<>();
    /**
     * Array snapshots of the two pick lists, built by uploadFiles just before FileUploadTask is
     * created.
     */
    public String[]              uploadFileNames;
    public FileInputStream[]     uploadStreams;
    public TextView              uploadHintText;
    public TextView              uploadNoteText;
    public TextView              uploadLimitText;
    /**
     * Joined with a column id and hashed, this gives both the upload button's view id and the
     * request code passed to the picker, and onActivityResult recomputes the same hash to find the
     * row.
     */
    public String uploadButtonPrefix = "buttonUploadFile";
    /**
     * Joined with a column id and hashed, this gives the view id of the row's file-name text,
     * which onActivityResult finds with findViewById instead of keeping a reference.
     */
    public String proofFilePrefix    = "txtProofCopyFile";
    // endregion

    // region CheckBox
    public CheckBox termsCheckBox;
    /**
     * Column definitions from the server. bindViews stores the matched input in each entry's view
     * field and submitRegistration reads it back, so the two methods must walk the same list.
     */
    public List<OnlineRegistrationColumn> onlineColumns;
    // endregion

    public TextView termsLink;             //同意線上遊閱讀使用條款 URL
    public TextView proofHintText;
    public TextView uploadTitleText;
    public TextView uploadStatusText;
    public TextView registerNextButton;    //下一步
    public TextView registerCancelButton;  //取消

    /**
     * Filled by the SetupTask callback. countries starts with a placeholder of id 0 so that
     * spinner positions equal list indexes, and filteredZipcodes does the same for the zone
     * spinner.
     */
    public RegisterField          registerField;
    public List<Country>          countries;
    public List<Zipcode>          zipcodes;
    public List<Zipcode>          filteredZipcodes;
    public List<RegistrationSelection> selections;
    public ArrayAdapter<String>   zipcodeAdapter;

    /**
     * Holds the trimmed text of the column whose fieldName is reader_account, captured while
     * submitRegistration collects values.
     */
    public String readerAccount;
    // endregion

    public final boolean isTermsChecked() {
        // submitRegistration refuses to send the request while this returns false.
        if(termsCheckBox.isChecked()) {
            return true;
        }
        return  false;
    }

    // region 相片檔案選取
    public final void openFilePicker(int requestCode) {
        // Picks an image through a chooser. The request code is the hashed button id from
        // addUploadRow, which lets onActivityResult tell rows apart.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent = Intent.createChooser(intent,"Choose a file");
        startActivityForResult(intent, requestCode);
    }
    // endregion

    // region 日期選取器顯示後的OnClick事件
    public DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener(){
                // Writes the date as year/MM/DD, adding one to the zero-based month. For example,
                // year 1990, monthOfYear 0 and dayOfMonth 5 give "1990/01/05". bindViews attaches
                // this listener to birthdayEdit.
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // 將選到的日期呈現在按鈕上
                    String birthdateString = year + "/"
                            + String.format("%02d", (monthOfYear+1)) + "/"
                            + String.format("%02d", dayOfMonth);
                    birthdayEdit.setText(birthdateString);
                }};
    // endregion

    // region 驗證欄位是否為空值
    public final boolean validateField(EditText editText, String fieldType, int isMust, String label){

        // Date fields only have to be non-empty, and this check uses the untrimmed text. This
        // happens before the password and isMust checks, so a date column is required even when
        // isMust is not 1.
        if("date".equals(fieldType)){
            if (TextUtils.isEmpty(editText.getText().toString())) {
                editText.setError(label + "必填");
                return false;
            }  else {
                editText.setError(null);
                return true;
            }
        }


        // Passwords must be 6 to 32 characters after trimming, bounds included. "  abc  " trims to
        // 3 characters and fails, while exactly 6 or 32 characters pass.
        if("password".equals(fieldType)){

            String passwordString = editText.getText().toString().trim();

            if(TextUtils.isEmpty(passwordString) || passwordString.length() < 6 || passwordString.length() > 32){
                editText.setError(getString(R.string.form_register_password_hint));
                return false;
            }else{
                return true;
            }

        }else{

            // Any other field is required only when isMust is 1, checked on the trimmed text. Any
            // other isMust value clears the error and passes, even when the field is empty.
            if (isMust == 1) {

                if (TextUtils.isEmpty(editText.getText().toString().trim())) {
                    editText.setError(label + "必填");
                    return false;
                } else {
                    editText.setError(null);
                    return true;
                }
            }else{
                editText.setError(null);
                return true;
            }

        }
    }
    // endregion

    // region 動態上傳檔案
    public final void addUploadRow(final int id, final String label){

        // Builds one horizontal row with a tappable label and a file-name text, adds it to
        // proofCopyZone and makes that zone visible. bindViews calls this once for each upload
        // column.
        LinearLayout uploadZone = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.register_upload_file_margin), 0,getResources().getDimensionPixelSize(R.dimen.register_upload_file_margin));
        uploadZone.setLayoutParams(params);
        uploadZone.setOrientation(LinearLayout.HORIZONTAL);

        final TextView uploadButton = new TextView(this);

        // For column id 7 this is the hash of "buttonUploadFile7". The value serves as the view id
        // and as the picker request code, so it must stay derived exactly this way for
        // onActivityResult to match it.
        final int buttonId = (uploadButtonPrefix + id).hashCode();

        uploadButton.setId(buttonId);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.register_upload_file_margin), 0);
        uploadButton.setLayoutParams(params);
        uploadButton.setText(label + "\n(上傳圖片大小限制20M)");
        uploadButton.setTextSize(17);
        uploadButton.setGravity(Gravity.CENTER_VERTICAL);

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilePicker(buttonId);
            }
        });

        TextView uploadText = new TextView(this);

        // The id is derived the same way from proofFilePrefix so that onActivityResult can locate
        // this text by recomputing it.
        uploadText.setId((proofFilePrefix + id).hashCode());
        uploadText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        uploadText.setTextSize(16);
        uploadText.setGravity(Gravity.CENTER_VERTICAL);
        uploadText.setTextColor(getResources().getColor(R.color.black));

        uploadZone.addView(uploadButton);
        uploadZone.addView(uploadText);

        proofCopyZone.addView(uploadZone);
        proofCopyZone.setVisibility(View.VISIBLE);
    }
    // endregion

    // region 載入註冊頁面資料
    public final void loadRegistrationData(){

        // SetupTask runs on the thread-pool executor, and its callback reads the result. When the
        // result is null, no lists are filled and bindViews is never called.
        final SetupTask setupTask = new SetupTask(this, LibraryNavigator.registrationDetailApi);
        setupTask.addListener(new TaskCallback(){
            // Task完成後執行的工作
            @Override
            public void onComplete(){
                registerField = setupTask.getResult();
                if(registerField != null){

                    countries = new ArrayList<>();

                    // Placeholder entry at index 0 with id 0 acts as the spinner prompt.
                    // submitRegistration leaves out address2Country when the selected country has
                    // id 0.
                    Country country  = new Country();
                    country.id   = 0;
                    country.code = "縣市";
                    countries.add(country);

                    countries.addAll(registerField.CountryList);
                    zipcodes = registerField.ZipcodeList;
                    onlineColumns = registerField.OnlineRegistrationColumnList;

                    selections = registerField.RegistrationSelectionList;

                    // Must run after the lists above are set, because bindViews reads
                    // registerField.RegistrationNote and walks onlineColumns.
                    bindViews();
                }
            }
        });
        setupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    // endregion

    public final List<RegistrationMap> findSelectionMaps(String columnName){

        // Linear search by name in which the first match wins. It returns null when there are no
        // selections or no name matches, and callers treat null as "no options": setupSpinner
        // leaves the spinner empty and submitRegistration skips the column.
        if(selections == null || selections.size() == 0) {return null; }

        for(int i = 0; i < selections.size(); i++){
            String selectionName = selections.get(i).name;
            if(!TextUtils.isEmpty(selectionName) && selectionName.equals(columnName)){
                return selections.get(i).RegistrationMapList;
            }
        }
        return null;
    }

    // region bindViews綁定視圖到活動
    public final void bindViews() {

        // region describeZone
        // 設定 控制describeZone的親屬佈局
        describeZone        = (LinearLayout)findViewById(R.id.register_describe_zone);
        // 找到 資料說明 _ describeWebView
        describeWebView     = (WebView)findViewById     (R.id.describe_webView);
        // 找到 按鈕_ 資料說明 _ 下一步
        describeNextButton  = (TextView)findViewById    (R.id.button_describe_next);
        // endregion

        // region inputZone      ( 填寫 / 驗證資料 )
        // 設定 控制inputZone的親屬佈局
        patronTypesSpinnerZone      = (LinearLayout)findViewById(R.id.register_input_zone);
        // 設定 控制patronTypesZone的親屬佈局_ 讀者類型(名稱)
        patronTypesZone             = (LinearLayout)findViewById(R.id.linear_patron_types_zone);

        // The lookups must run after setContentView, so they happen here, after data loads, rather
        // than in onCreate.
        patronTypesSpinner          = (Spinner)     findViewById(R.id.spinner_patron_types);
        usernameZone                = (LinearLayout)findViewById(R.id.linear_username_zone);
        usernameEdit                = (EditText)    findViewById(R.id.edit_username);
        sexZone                     = (LinearLayout)findViewById(R.id.linear_sex_zone);
        sexSpinner                  = (Spinner)     findViewById(R.id.spinner_sex);
        birthdayZone                = (LinearLayout)findViewById(R.id.linear_birthday_zone);
        birthdayEdit                = (CustomDateEditText) findViewById(R.id.edit_birthday);
        // Picked dates go through dateSetListener into this field.
        birthdayEdit.setNewOnDateSetListener(dateSetListener);
        idNumberZone                = (LinearLayout)findViewById(R.id.linear_id_number_zone);
        idNumberEdit                = (EditText)    findViewById(R.id.edit_id_number);
        emailZone                   = (LinearLayout)findViewById(R.id.linear_email_zone);
        emailEdit                   = (EditText)    findViewById(R.id.edit_email);
        addressZone                 = (LinearLayout)findViewById(R.id.linear_address_zone);
        countrySpinner              = (Spinner)     findViewById(R.id.spinner_address_country);
        zipcodeSpinner              = (Spinner)     findViewById(R.id.spinner_address_zipcode);
        presentAddressEdit          = (EditText)    findViewById(R.id.edit_present_address);
        phoneZone                   = (LinearLayout)findViewById(R.id.linear_phone_zone);
        phoneEdit                   = (EditText)    findViewById(R.id.edit_phone);
        cellPhoneZone               = (LinearLayout)findViewById(R.id.linear_cell_phone_zone);
        cellPhoneEdit               = (EditText)    findViewById(R.id.edit_cell_phone);
        educationalZone             = (LinearLayout)findViewById(R.id.linear_educational_zone);
        educationalSpinner          = (Spinner)     findViewById(R.id.spinner_educational);
        occupationZone              = (LinearLayout)findViewById(R.id.linear_occupation_zone);
        occupationSpinner           = (Spinner)     findViewById(R.id.spinner_occupation);
        readerNoteZone              = (LinearLayout)findViewById(R.id.linear_reader_note_zone);
        readerNoteEdit              = (EditText)    findViewById(R.id.edit_reader_note);
        readerCodeZone              = (LinearLayout)findViewById(R.id.linear_reader_code_zone);
        readerCodeEdit              = (EditText)    findViewById(R.id.edit_reader_code); // 讀者證代碼
        passwordZone                = (LinearLayout)findViewById(R.id.linear_password_zone);
        passwordEdit                = (EditText)    findViewById(R.id.edit_password);   // 密碼
        proofCopyZone               = (LinearLayout)findViewById(R.id.linear_proof_copy_zone);  // 證明文件影本
        termsCheckBox               = (CheckBox)    findViewById(R.id.checkbox_terms);

        termsLink                   = (TextView)    findViewById(R.id.btn_terms_url);
        registerNextButton          = (TextView)    findViewById(R.id.button_register_next);
        registerCancelButton        = (TextView)    findViewById(R.id.button_register_cancel);

        //呼叫載入HTML檔-說明
        loadNoteHtml(registerField.RegistrationNote);

        // 按鈕(下一步)
        describeNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 設定describeZone隱藏
                getDescribeZone(RegisterActivity.this).setVisibility(View.GONE);
                // 設定patronTypesSpinnerZone可視化
                patronTypesSpinnerZone.setVisibility(View.VISIBLE);

                // This completes the step change: the description is hidden, the input container
                // is shown and the toolbar title changes.
                setToolbarTitle("填寫資料");

            }
        });

        // Each column is matched to a zone by checking whether its message_code contains that
        // zone's layout tag, and only columns with isshow equal to 1 match. The first zone in the
        // chain wins, so the order decides the result when a code contains more than one tag. A
        // column that matches no zone keeps a null view and sends no value.
        if(onlineColumns != null && onlineColumns.size() != 0){
            // 依欄位設定顯示對應區塊
            for(int i = 0; i < onlineColumns.size(); i++){

                if(onlineColumns.get(i).message_code.contains(patronTypesZone.getTag().toString()) && onlineColumns.get(i).isshow == 1){
                    patronTypesZone.setVisibility(View.VISIBLE);
                    onlineColumns.get(i).view = patronTypesSpinner;
                } else if(onlineColumns.get(i).message_code.contains(usernameZone.getTag().toString()) && onlineColumns.get(i).isshow == 1){
                    usernameZone.setVisibility(View.VISIBLE);
                    onlineColumns.get(i).view = usernameEdit;
                } else if(onlineColumns.get(i).message_code.contains(sexZone.getTag().toString()) && onlineColumns.get(i).isshow == 1){
                    sexZone.setVisibility(View.VISIBLE);
                    onlineColumns.get(i).view = sexSpinner;
                } else if(onlineColumns.get(i).message_code.contains(birthdayZone.getTag().toString()) && onlineColumns.get(i).isshow == 1){
                    birthdayZone.setVisibility(View.VISIBLE);
                    onlineColumns.get(i).view = birthdayEdit;
                } else if(onlineColumns.get(i).message_code.contains(idNumberZone.getTag().toString()) && onlineColumns.get(i).isshow == 1){
                    idNumberZone.setVisibility(View.VISIBLE);
                    onlineColumns.get(i).view = idNumberEdit;
                } else if(onlineColumns.get(i).message_code.contains(emailZone.getTag().toString()) && onlineColumns.get(i).isshow == 1){
                    emailZone.setVisibility(View.VISIBLE);
                    onlineColumns.get(i).view = emailEdit;
                } else if(onlineColumns.get(i).message_code.contains(addressZone.getTag().toString()) && onlineColumns.get(i).isshow == 1){
                    addressZone.setVisibility(View.VISIBLE);
                    // The address zone gets no view. Its column keeps a null view, so
                    // submitRegistration reads country, zone and street through its own address
                    // branch.
                    setupCountrySpinner();
                } else if(onlineColumns.get(i).message_code.contains(phoneZone.getTag().toString()) && onlineColumns.get(i).isshow == 1){
                    phoneZone.setVisibility(View.VISIBLE);
                    onlineColumns.get(i).view = phoneEdit;
                } else if(onlineColumns.get(i).message_code.contains(cellPhoneZone.getTag().toString()) && onlineColumns.get(i).isshow == 1){
                    cellPhoneZone.setVisibility(View.VISIBLE);
                    onlineColumns.get(i).view = cellPhoneEdit;
                } else if( onlineColumns.get(i).message_code.contains(educationalZone.getTag().toString()) && onlineColumns.get(i).isshow == 1){
                    educationalZone.setVisibility(View.VISIBLE);
                    onlineColumns.get(i).view = educationalSpinner;
                }else if( onlineColumns.get(i).message_code.contains(occupationZone.getTag().toString()) && onlineColumns.get(i).isshow == 1){
                    occupationZone.setVisibility(View.VISIBLE);
                    onlineColumns.get(i).view = occupationSpinner;
                }else if( onlineColumns.get(i).message_code.contains(readerNoteZone.getTag().toString()) && onlineColumns.get(i).isshow == 1){
                    readerNoteZone.setVisibility(View.VISIBLE);
                    onlineColumns.get(i).view = readerNoteEdit;
                }else if( onlineColumns.get(i).message_code.contains(readerCodeZone.getTag().toString()) && onlineColumns.get(i).isshow == 1){
                    readerCodeZone.setVisibility(View.VISIBLE);
                    onlineColumns.get(i).view = readerCodeEdit;
                }else if( onlineColumns.get(i).message_code.contains(passwordZone.getTag().toString()) && onlineColumns.get(i).isshow == 1){
                    passwordZone.setVisibility(View.VISIBLE);
                    onlineColumns.get(i).view = passwordEdit;
                }

                // Upload rows are added for every upload column, whether or not isshow is 1,
                // because this check sits outside the zone chain.
                if("upload".equals(onlineColumns.get(i).fieldType)) {
                    addUploadRow(onlineColumns.get(i).id, onlineColumns.get(i).label);
                }

                // Spinner-backed columns get their options from the selection list named by the
                // column's dataTable.
                if(  onlineColumns.get(i).view != null &&  !(onlineColumns.get(i).view instanceof EditText ) && (onlineColumns.get(i).view instanceof Spinner)){
                    setupSpinner((Spinner) onlineColumns.get(i).view, onlineColumns.get(i).dataTable);
                 }
            }
        }

        registerNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRegistration();
            }
        });

        registerCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel on the form acts like the back key.
                onBackPressed();
            }
        });

        //條款 URL 跳轉按鈕事件
        termsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //使用 Intent 開啟條款頁面
                Intent intent = new Intent(RegisterActivity.this, TermsUrlActivity.class);
                startActivity(intent);
            }
        });
    }
    // endregion

    // region onActivityResult
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only RESULT_OK results are handled. Each upload column's hashed button id is compared
        // with requestCode, and only the matching row is updated.
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK) {

            if(onlineColumns == null || onlineColumns.size() == 0) return;

            for(int i = 0; i < onlineColumns.size(); i++){

                if(!("upload".equals(onlineColumns.get(i).fieldType))) continue;

                int id = onlineColumns.get(i).id;

                if(requestCode == (uploadButtonPrefix + id).hashCode()) {
                    try {
                        // Content-provider URIs are opened through FileUtils. Other URIs are
                        // resolved to a local path, and if that path is empty a toast asks for a
                        // local image and the stream stays null.
                        Uri uri = data.getData();

                        String fileName = FileUtils.getDisplayName(this,uri);

                        FileInputStream stream = null;
                        if (FileUtils.isContentProviderUri(uri)) {
                            stream = FileUtils.openUriInputStream(this,uri);
                        } else {
                            String imagePath = FileUtils.getFilePathFromUri(this, uri);
                            if(TextUtils.isEmpty(imagePath)) {
                                Toast.makeText(RegisterActivity.this, "請選擇本地的圖檔", Toast.LENGTH_LONG).show();
                            }
                            else{
                                File file = new File(imagePath);
                                if (file.isFile()) {
                                    stream = new FileInputStream(file);
                                }
                            }
                        }

                        TextView uploadText = (TextView) findViewById((proofFilePrefix + id).hashCode());

                        // With no stream, the row's file-name text is hidden and the pick lists
                        // stay unchanged.
                        if(stream != null) {
                            uploadText.setText(fileName);
                            uploadText.setVisibility(View.VISIBLE);
                            // Names and streams are kept together, so index i in both lists
                            // refers to the same pick. Picking again for the same row replaces
                            // the earlier pair and closes its stream.
                            Integer index = pickIndexByRow.get(id);
                            if(index != null) {
                                closeStream(streamList.get(index));
                                fileNameList.set(index, fileName);
                                streamList.set(index, stream);
                            } else {
                                // Example: if the lists already hold 2 picks, a first pick for row
                                // 7 records slot 2 and appends to both lists. A later pick for row
                                // 7 then overwrites slot 2.
                                pickIndexByRow.put(id, fileNameList.size());
                                fileNameList.add(fileName);
                                streamList.add(stream);
                            }
                        }
                        else{
                            uploadText.setVisibility(View.GONE);
                        }
                        uri.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(RegisterActivity.this, "檔案格式有誤", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
    // endregion

    // region onCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only the description's cancel button is bound here. The rest of the form is bound in
        // bindViews once the setup data arrives.
        super.onCreate(savedInstanceState);
        title = "讀者註冊";
        setContentView(R.layout.activity_register);
        initViews();
        //設定 Toolbar 標題
        setToolbarTitle(title);

        ((NtlApplication)getApplication()).resetQueue(title);

        // 註冊資料說明 / 描述(字串 HTML)_ DESCRIBE
        describeCancelButton  = (TextView)findViewById(R.id.button_describe_cancel);
        // 註冊資料說明 / 描述(字串 HTML)_返回事件_
        describeCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//註冊資料說明_返回事件_
                onBackPressed();
            }
        });

        // Loading starts last, after the layout exists, because the callback's bindViews looks up
        // views in it.
        loadRegistrationData();
    }
    // endregion

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Closes each stream still held in streamList before the activity is torn down.
        for(FileInputStream stream : streamList) {
            closeStream(stream);
        }
        super.onDestroy();
    }

    /**
     * An IOException is printed and swallowed, so one failed close does not stop the loop in
     * onDestroy.
     */
    private void closeStream(FileInputStream stream) {
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // region setupCountrySpinner
    public final void setupCountrySpinner() {
        // Spinner labels come from each country's code field, in list order, so a spinner position
        // is also an index into countries. Choosing a country rebuilds the zone spinner.
        if(countries == null || countries.size() == 0) return;

        String[] countryNames = new String[countries.size()];

        for(int i = 0; i < countries.size(); i++){
            countryNames[i] = countries.get(i).code;
        }

        ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, countryNames);
        countrySpinner.setAdapter(countryAdapter);
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateZipcodeSpinner();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
    // endregion

    // region updateZipcodeSpinner
    public final void updateZipcodeSpinner() {

        // Rebuilds the zone list: a placeholder with id 0 comes first, followed by every zipcode
        // whose city_id equals the selected country's id. For example, with country id 3 selected,
        // only zipcodes with city_id 3 follow the placeholder.
        if(zipcodes == null || zipcodes.size() == 0) return;

        if(filteredZipcodes == null){
            filteredZipcodes = new ArrayList<>();

        }else{
            filteredZipcodes.clear();
        }

        Zipcode placeholder = new Zipcode();
        placeholder.id   = 0;
        placeholder.zone = "行政區";
        filteredZipcodes.add(placeholder);

        // The lookup is valid because setupCountrySpinner built the spinner labels in the same
        // order as countries.
        int countryId = countries.get(countrySpinner.getSelectedItemPosition()).id;
        for(int i = 0; i < zipcodes.size(); i++){
            if(countryId == zipcodes.get(i).city_id){
                filteredZipcodes.add(zipcodes.get(i));
            }
        }

        String[] zipcodeNames = new String[filteredZipcodes.size()];
        for(int i = 0; i < filteredZipcodes.size(); i++){
            zipcodeNames[i] = filteredZipcodes.get(i).zone;
        }

        if(zipcodeAdapter != null){
            zipcodeSpinner.setAdapter(null);
        }
        // A fresh adapter replaces the old one each time, so the spinner's positions always match
        // the current filteredZipcodes.
        zipcodeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, zipcodeNames);
        zipcodeSpinner.setAdapter(zipcodeAdapter);
    }
    // endregion

    // region setupSpinner
    public final void setupSpinner(Spinner spinner, String selectionName)  {

        // Labels are built in map order, so a spinner position equals an index into the map list.
        // submitRegistration relies on this to send the selected map's id.
        List<RegistrationMap> mapArrayList = findSelectionMaps(selectionName);
        if(mapArrayList == null) return;

        String[] names = new String[mapArrayList.size()];
        for(int i = 0; i < mapArrayList.size(); i++){
            names[i] = mapArrayList.get(i).name;
        }
        spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, names));
    }
    // endregion setupSpinner

    // region 檔案上傳
    public final void uploadFiles(final String readerCode) {

        // The lists are turned into arrays here so FileUploadTask receives names and streams at
        // matching indexes.
        uploadFileNames = fileNameList.toArray(new String[fileNameList.size()]);
        uploadStreams   = streamList.toArray(new FileInputStream[streamList.size()]);

        if(uploadFileNames == null) {
            return;
        }

        boolean hasFile = false;

        // Any one non-empty name counts as a file to send. With no files, the activity simply
        // finishes.
        for(int i=0; i<uploadFileNames.length; i++) {

            if(!TextUtils.isEmpty(uploadFileNames[i])) {
                hasFile = true;
                break;
            }
        }

        if(!hasFile) {
            //沒有要上傳的檔案
            finish();
            return;
        }

        // An empty reader code shows a toast and returns without finishing, so the user stays on
        // the form.
        if(TextUtils.isEmpty(readerCode)) {
            Toast.makeText(RegisterActivity.this, "上傳檔案失敗，未提供readerCode", Toast.LENGTH_LONG).show();
            return;
        }

        final FileUploadTask uploadTask = new FileUploadTask( this, uploadFileNames, uploadStreams, readerCode);
        uploadTask.addListener(new TaskCallback() {
            @Override
            public void onComplete() {
                // Success counts only when getSuccess returns exactly "true". On failure a toast
                // is shown and the activity stays open.
                boolean success = "true".equals(uploadTask.getSuccess());
                if (success) {
                    Toast.makeText(RegisterActivity.this, uploadTask.getMessage(), Toast.LENGTH_LONG).show();

                    // The activity closes after the upload reports success. When there is no
                    // file to send, uploadFiles closes it before starting any upload.
                    finish();
                    // 註冊檔案上傳成功
                } else {
                    Toast.makeText(RegisterActivity.this, "上傳檔案失敗", Toast.LENGTH_LONG).show();
                    //註冊檔案上傳失敗
                }
                uploadTask.getMessage();
                uploadTask.getSuccess();
            }
        });
        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    // endregion

    // region 呼叫說明 html
    public final void loadNoteHtml(String RegistrationNote) {

        // A non-empty note is wrapped in a minimal HTML page that declares utf-8. Otherwise the
        // fallback text is shown, loaded with a null base URL.
        String s = "暫無資訊";
        if(!TextUtils.isEmpty(RegistrationNote)) {

            s = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body>" + RegistrationNote + "</body></html>";
        }
        describeWebView.loadDataWithBaseURL(null, s, "text/html", "utf-8", null);
    }

    // endregion

    public final void submitRegistration(){

        // Steps run in order. The first failing field returns with its error shown, the terms
        // check comes only after every field passes, and the request is sent only when both pass.
        final HashMap<String, Object> submitParams = new HashMap<>();

        // 寫入使用者所輸入的Spinner 與 EditText 資料 ->

        for(int i = 0; i < onlineColumns.size(); i++){

            if(onlineColumns.get(i).view != null){

                if(onlineColumns.get(i).view instanceof EditText){
                    EditText editText  = (EditText) onlineColumns.get(i).view;
                    if(!validateField(editText, onlineColumns.get(i).fieldType, onlineColumns.get(i).ismust, onlineColumns.get(i).label)){
                        return;
                    }else{
                        String fieldName    = onlineColumns.get(i).fieldName;
                        String screenText   = editText.getText().toString().trim();
                        // Values are keyed by fieldName, so a later column with the same fieldName
                        // overwrites an earlier one.
                        submitParams.put(fieldName, screenText);

                        if("reader_account".equals(onlineColumns.get(i).fieldName)) {
                            readerAccount = screenText;
                        }
                    }
                }
                else if(onlineColumns.get(i).view instanceof Spinner){

                    Spinner spinner                 = (Spinner)     onlineColumns.get(i).view;
                    List<RegistrationMap> mapArrayList = findSelectionMaps(onlineColumns.get(i).dataTable);
                    // setupSpinner left this spinner empty, so the column sends nothing.
                    if(mapArrayList == null) continue;
                    // The spinner position indexes the map list directly, because setupSpinner
                    // built the labels in the same order. The map's id is sent rather than its
                    // name.
                    RegistrationMap selectMap       = mapArrayList.get(spinner.getSelectedItemPosition());
                    submitParams.put(onlineColumns.get(i).fieldName, selectMap.id);
                }
            }
            //地址2是複合區域，其他欄位都是單一的，寫在這裡
            else if("webpac.registration.Present_Address".equals(onlineColumns.get(i).message_code)
                    && countrySpinner.getSelectedItemPosition() != AdapterView.INVALID_POSITION){

                // Reached only for the Present_Address column while the country spinner has a
                // selection. Placeholder country and zone entries with id 0 are left out, but
                // address2 is always sent in this branch, even when empty.
                Country country = countries.get(countrySpinner.getSelectedItemPosition());
                // filteredZipcodes is null until a country selection has run updateZipcodeSpinner,
                // in which case no zone is sent.
                Zipcode zipcode = filteredZipcodes == null ? null : filteredZipcodes.get(zipcodeSpinner.getSelectedItemPosition());
               String address = presentAddressEdit.getText().toString().trim();

               if(country.id != 0){
                   submitParams.put("address2Country", country.code);
               }

               if(zipcode != null && zipcode.id != 0){
                   submitParams.put("address2Zipname", zipcode.zone);
                   submitParams.put("address2Zipcode", zipcode.code);
               }

                submitParams.put("address2", address);
            }
        }

        //勾選同意線上遊讀者約定
        if(!isTermsChecked()) {
            // The dialog's confirm button only dismisses it. Nothing is sent until the box is
            // checked and the form is submitted again.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("請同意註冊條款");
            builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });
            builder.show();
            return;


        }


        // On success, the message returned by RegistrationTask becomes the reader code for
        // uploadFiles. On failure, that message is shown as a toast instead.
        final RegistrationTask registrationTask = new RegistrationTask(this, submitParams);
        registrationTask.addListener(new TaskCallback() {
            @Override
            public void onComplete() {
                boolean success =   "true".equals(registrationTask.getSuccess());

                if(success){
                    Toast.makeText(RegisterActivity.this,"註冊成功",Toast.LENGTH_LONG).show();

                    uploadFilesFor(RegisterActivity.this, registrationTask.getMessage());
                    //next-- upload  上傳圖片
                }else{
                    Toast.makeText(RegisterActivity.this, registrationTask.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
        registrationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Uploads the selected files if they exist */
    public static void uploadFilesFor(RegisterActivity activity, String message)
    {
        // The message passed in becomes uploadFiles' readerCode, which is why an empty message
        // stops the upload.
        activity.uploadFiles(message);
    }

    //取得 describeZone
    public static LinearLayout getDescribeZone(RegisterActivity activity){
        return activity.describeZone;
    }

    //取得 inputZone
    public static LinearLayout getInputZone(RegisterActivity activity){
        // The input step is the container bound to register_input_zone, which is held in
        // patronTypesSpinnerZone.
        return activity.patronTypesSpinnerZone;
    }

    public static CustomDateEditText getBirthdayEdit(RegisterActivity activity) {
        return activity.birthdayEdit;
    }

    /** Sets the loaded registration field data */
    public static RegisterField setField( RegisterActivity activity, RegisterField field ) {
        // Only stores the field and returns it. The views are not rebound until refreshViews is
        // called.
        activity.registerField = field;
        return field;
    }

    public static RegisterField getField( RegisterActivity activity ) {
        return activity.registerField;
    }

    /** Binds the views of this activity and sets up the fields */
    public static void refreshViews( RegisterActivity activity ) {
        // bindViews reads registerField.RegistrationNote, so a field must be set before this is
        // called.
        activity.bindViews();
    }

    /** Updates the zipcode spinner, necessary when the country changes */
    public static void updateZipcodes( RegisterActivity activity ) {
        activity.updateZipcodeSpinner();
    }

    /**
     * Opens the file picker; requestCode is derived from the id of the
     * upload button so the result can be matched to its row
     */
    public static void openFilePickerFor(RegisterActivity activity, int requestCode ) {
        activity.openFilePicker(requestCode);
    }

    /** Submits the registration form of this activity */
    public static void submitRegister(RegisterActivity activity) {
        // Runs the same validation and request flow as the form's next button.
        activity.submitRegistration();
    }

}
