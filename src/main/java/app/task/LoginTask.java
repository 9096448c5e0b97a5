/*
 * Signs the user in against the library server and, on success, sets up everything that depends on
 * the account. The constructor prepares the form parameters and a dialog that is not yet shown,
 * and onPreExecute shows it unless the task is silent. load posts the credentials and parses the
 * reply. On success it fills the session, starts sync, saves or deletes the remembered
 * credentials, registers push topics and DRM, assigns labels and sets first-login reading
 * preferences. On failure load publishes errorCode so that onProgressUpdate can show an alert.
 * Callers check isLoggedIn afterwards and may call startBookshelfLoad.
 */
package app.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import app.download.Session;
import app.library.LabelStore;
import app.library.xml.LoginHandler;
import app.asset.store.AesUtils;
import app.net.BytePreprocessor;
import app.net.HttpClient;
import org.apache.commons.codec.digest.DigestUtils;
import sync.SyncManager;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;
import tw.edu.galverex.viis.ntl_vilib.R;

import util.VisiDRMHelper;

public class LoginTask extends NetworkTask {
    public ProgressDialog dialog;
    public final boolean silent;
    /**
     * This is the only progress value published. onProgressUpdate shows the failure alert only
     * when it receives this value.
     */
    public final int errorCode = -1;
    public Map<String, String> loginParams = new HashMap<String, String>();
    public boolean loggedIn = false;
    public String serverMessage;
    public boolean rememberPassword = false;
    public boolean errorShown = false;
    public String username;
    public String password;

    public LoginTask(Context context, String username, String password, boolean rememberPassword, boolean silent) {
        super(context);
        this.silent = silent;
        this.dialog = new ProgressDialog(context);
        // When the isPwUrlEncode resource is "true", the password is URL-encoded once here. That
        // encoded form is what gets sent, kept in the field and later stored in the session.
        if (context.getString(R.string.isPwUrlEncode).equals("true")) {
                password = URLEncoder.encode(password);
        }
        this.loginParams.put("id", username);
        this.loginParams.put("pwd", password);

        this.username = username;
        this.password = password;
        this.rememberPassword = rememberPassword;
    }

    @Override
    public void load() throws Exception {
        StringBuilder sb = new StringBuilder();
        String urlLogin = UrlBuilder.buildUrl(sb, "/api/login.asp");

        HttpClient hc = new HttpClient();
        // online
        InputStream is = null;
        is = hc.postStringForm(this.context, this.loginParams, "utf-8", urlLogin);

        InputSource inSource = new InputSource(is);
        inSource.setEncoding("UTF-8");
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        LoginHandler handler = new LoginHandler();
        sp.parse(inSource, handler);

        List<Map<String, Object>> logins = handler.logins;
        // Only the first reply entry is used, and an empty list makes get(0) throw out of load.
        String status = logins.get(0).get("result").toString();
        this.serverMessage = handler.message;

        if (status.equals("success")) {
            String token = logins.get(0).get("token").toString();
            String id;
            // The server may return an account id that differs from the typed name. When it
            // returns none, the typed username becomes the session's user id.
            if (logins.get(0).get("id") != null) {
                id = logins.get(0).get("id").toString();
            } else {
                id = this.username;
            }
            this.loggedIn = true;

            Session session = Session.getInstance();
            // The typed username is stored as the nickname and the password as the user name.
            // AgreementTask reads them back from these same slots.
            session.setUserId(id);
            session.setNickname(username);
            session.setUserName(password);
            session.setRegion(token);

            // start sync
            SyncManager.getInstance().startSync();

            // save username/password
            String path = this.context.getFilesDir().getAbsolutePath() + "/tmp.data";
            // The saved record is "username,password", encrypted with AesUtils and encoded by
            // BytePreprocessor. When the password was URL-encoded it is decoded first, so the file
            // holds the password as typed. A failure here is only printed and does not undo the
            // login.
            if (this.rememberPassword) {
                try {
                    String base64;
                    if (this.context.getString(R.string.isPwUrlEncode).equals("true")) {
                            byte[] content = AesUtils.encrypt((this.username + "," + URLDecoder.decode(this.password, "UTF-8")).getBytes());
                            base64 = BytePreprocessor.encodeToString(content);
                    } else {
                        byte[] content = AesUtils.encrypt((this.username + "," + this.password).getBytes());
                        base64 = BytePreprocessor.encodeToString(content);
                    }

                    // The file sits in the app's files directory, the same place openFileOutput
                    // writes to. It is deleted first and then recreated in private mode.
                    File f = new File(path);
                    if (f.exists()) {
                        f.delete();
                    }

                    FileOutputStream fos = this.context.openFileOutput("tmp.data", Context.MODE_PRIVATE);
                    fos.write(base64.getBytes());
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Without remember-password, any credentials saved earlier are removed.
                File f = new File(path);
                if (f.exists()) {
                    f.delete();
                }
            }

            // Push and DRM setup run only when the reply contains both an id and a PinCode. The
            // topic named after the raw id is dropped, and one named "~" plus the MD5 hex of the
            // id is joined instead.
            if (logins.get(0).get("id") != null && logins.get(0).get("PinCode") != null) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("~" + id);
                FirebaseMessaging.getInstance().subscribeToTopic("~" + DigestUtils.md5Hex(id.getBytes()));

                VisiDRMHelper drmHelper = LibraryNavigator.getDrmHelper();
                drmHelper.initUser(this.context, id, "",
                        logins.get(0).get("PinCode").toString(), "123");
                drmHelper.setEnabled(false);
            }

            // 指定label給該使用者
            new LabelStore().assignUser(session.getUserId());

            // Defaults are written only while the stored firstLogin flag is still true, which is
            // its default. The flag is set to false after the first successful login even when the
            // country code matches none of A, L, P, D or G. In that case readMode and
            // readLayoutType are left unset.
            if(context!=null){
                SharedPreferences mySharedPreferences = context.getSharedPreferences("status", Context.MODE_PRIVATE);
                String city = Session.getInstance().getCountry();
                boolean isFirst = mySharedPreferences.getBoolean("firstLogin",true);
                if(isFirst){
                    if("A".equals(city)){
                        mySharedPreferences.edit().putInt("readMode",context.getResources().getInteger(R.integer.item_listen_mode)).apply();
                        mySharedPreferences.edit().putInt("readLayoutType",context.getResources().getInteger(R.integer.item_small_button)).apply();
                    }else if("L".equals(city)){
                        mySharedPreferences.edit().putInt("readMode",context.getResources().getInteger(R.integer.item_listen_mode)).apply();
                        mySharedPreferences.edit().putInt("readLayoutType",context.getResources().getInteger(R.integer.item_small_button)).apply();
                    }else if("P".equals(city)){
                        mySharedPreferences.edit().putInt("readMode",context.getResources().getInteger(R.integer.item_free_mode)).apply();
                        mySharedPreferences.edit().putInt("readLayoutType",context.getResources().getInteger(R.integer.item_big_button)).apply();
                    }else if("D".equals(city)||"G".equals(city)){
                        mySharedPreferences.edit().putInt("readMode",context.getResources().getInteger(R.integer.item_free_mode)).apply();
                        mySharedPreferences.edit().putInt("readLayoutType",context.getResources().getInteger(R.integer.item_small_button)).apply();
                    }
                    mySharedPreferences.edit().putBoolean("firstLogin",false).apply();
                }
            }

        } else {
            // Hands the failure to onProgressUpdate, which runs on the UI thread where the alert
            // can be shown.
            publishProgress(errorCode);
        }
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
    }

    @Override
    public void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        this.errorShown = true;
        String message;
        // Falls back to the login_failed string when the server sent no message. errorShown is set
        // for any progress value, even one that shows no alert.
        if (TextUtils.isEmpty(this.serverMessage)) {
            message = this.context.getString(R.string.login_failed);
        } else {
            message = this.serverMessage;
        }

        if (progress[0] == this.errorCode) {
            this.showAlert(this.context.getString(R.string.common_sorry), message);
        }
    }

    /**
     * Does nothing unless login succeeded. The bookshelf task runs without a dialog on the thread
     * pool executor, so it does not wait behind other tasks on the default serial executor.
     */
    public final void startBookshelfLoad() {
        if (this.context != null && this.loggedIn) {
            // Start loading bookshelf.
            LoadBookshelfTask task = new LoadBookshelfTask(this.context, false);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public boolean isLoggedIn() {
        return this.loggedIn;
    }

    public boolean isErrorShown() {
        return this.errorShown;
    }

    public final void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.common_confirm, null);
        builder.show();
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
    }

    @Override
    public void onPreExecute() {
        // In silent mode the dialog is never shown, which onPostExecute handles through its
        // isShowing check.
        if (!this.silent) {
            this.dialog.setCancelable(false);
            this.dialog.setTitle("登入中");
            this.dialog.setMessage("請等待");
            this.dialog.setIndeterminate(true);
            this.dialog.show();
        }
    }
}
