/*
 * Base activity for the library app's screens: it builds a right-hand navigation drawer with a
 * ten-group expandable menu and a login area, and handles login, logout, licence agreement,
 * co-reader registration and download-complete prompts. Session.getInstance() holds the shared
 * login state, and loadLoginState copies it into currentUser and loggedIn, which the drawer
 * buttons then show. A subclass is expected to call initViews after onCreate so that the toolbar,
 * drawer, menu and login buttons exist before updateLoginButtons, onResume or the login flows
 * touch them. Login and logout run as background tasks whose TaskCallback updates the views, the
 * preferences and the caller's LoginCallback. A download-complete broadcast receiver lives from
 * onCreate to onDestroy and is silenced while the activity is paused.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.firebase.messaging.FirebaseMessaging;

import app.task.AgreementTask;
import app.task.BookshelfSyncTask;
import app.task.LoginTask;
import app.task.CoReaderRegisterTask;
import app.task.LogoutTask;
import app.task.TaskCallback;

import app.download.Session;
import app.library.DrawerListAdapter;
import app.asset.store.AesUtils;
import app.welderia.MaskingTextWatcher;
import org.apache.commons.codec.digest.DigestUtils;
import sync.SyncManager;

import data.GroupItem;
import data.MediaTypesConfig;

import ebook.LendListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tw.edu.galverex.viis.ntl_vilib.collection.ExhibitionCatActivity;

/**
 * Each screen that extends this gets the same drawer and login UI. The fields are public so
 * subclasses and adapters can read and change them directly.
 */
public class BaseDrawerActivity extends AppCompatActivity {

    /**
     * Clickable area in the drawer layout whose only handler closes the drawer.
     */
    public LinearLayout linearBack;

    public TextView usernameView;

    public TextView loginButton;

    public TextView registerButton;

    public TextView editPersonButton;

    public DrawerLayout drawerLayout;

    public ExpandableListView menuList;

    public DrawerListAdapter menuAdapter;

    /**
     * Drawer menu groups in display order. The position in this list is the groupPosition that the
     * click handlers in initViews switch on, so the two must stay in step.
     */
    public List<GroupItem> groupItems = new ArrayList<GroupItem>();

    /**
     * Snapshot of Session.getInstance() taken by loadLoginState or after a login. It is set to
     * null when the login dialog is cancelled.
     */
    public Session currentUser;

    /**
     * True only when the session has a non-empty user id, as computed in loadLoginState. Several
     * dialogs also set it directly to keep the login button text in line.
     */
    public boolean loggedIn;

    public BroadcastReceiver downloadReceiver;

    /**
     * Set in onPause and cleared in onResume. The download receiver checks it so that no dialog is
     * shown on a paused screen.
     */
    public boolean paused;

    public boolean pendingFlag;

    /**
     * The most recent download-complete prompt. Each new broadcast replaces the reference with a
     * new dialog.
     */
    public AlertDialog downloadDialog;

    /**
     * Launch extras read in onCreate. They may be null when the activity starts without extras.
     */
    public Bundle intentExtras;

    /**
     * Tracks whether the password field in the login dialog currently shows plain text. It is
     * reset to false each time the dialog is built.
     */
    public boolean passwordVisible = false;

    public DownloadCallback downloadCallback;

    public RefreshCallback refreshCallback;

    public Toolbar toolbar;

    public TextView toolbarTitle;

    /**
     * When true, a secondary page behaves like a normal page: it keeps the up arrow and Back does
     * not ask to close the app. It comes from the isSpecifyBack launch extra.
     */
    public boolean specifyBack = false;

    /**
     * Told whether a login attempt ended with a usable session. In the dialog flow some outcomes
     * never call it, so callers should not rely on a reply.
     */
    public interface LoginCallback {
        void onLoginResult(boolean success);
    }

    /**
     * Notified by the download receiver before the "go read" prompt is shown.
     */
    public interface DownloadCallback {
        void onDownloadComplete();
    }

    /**
     * Notified when a bookshelf sync started by runSyncTask finishes.
     */
    public interface RefreshCallback {
        void onRefresh();
    }

    /** 切換至其他選單頁面前呼叫 */
    public final void hook() { }

    /**
     * The drawer is anchored at Gravity.END, so both the check and the close use that edge.
     * Calling this when the drawer is closed or not yet built does nothing.
     */
    public void closeDrawer() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
        }
    }

    /**
     * Builds and shows the non-cancellable login dialog. data is the path of an encrypted
     * credentials file used to pre-fill the form. The positive button checks the terms box and
     * then runs LoginTask. What follows depends on the session: a missing user id shows an error,
     * getCity() equal to "Y" finishes the login directly, and any other value asks for licence
     * agreement first.
     */
    public void showLoginDialog(String data, final LoginCallback callback) {
        View loginView = LayoutInflater.from(this).inflate(R.layout.login_dialog, null);
        final CheckBox keepCb = (CheckBox) loginView.findViewById(R.id.keepCb);
        final EditText username = (EditText) loginView.findViewById(R.id.account);
        // The account field uses a masking watcher, so the login must read the real typed value
        // from maskingWatcher.getRealText() and not from the field's displayed text.
        MaskingTextWatcher maskingWatcher = new MaskingTextWatcher(username);
        username.addTextChangedListener(maskingWatcher);
        final EditText pw = (EditText) loginView.findViewById(R.id.pw);

        TextView tvForgetpwd = (TextView) loginView.findViewById(R.id.forgetPwd);
        tvForgetpwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(LibraryNavigator.forgetPasswordPath));
                startActivity(intent);
            }
        });

        ImageView image_visible = (ImageView) loginView.findViewById(R.id.image_pw_visible);
        // The dialog always opens masked, so the flag is reset here to match the field's initial
        // state.
        passwordVisible = false;
        image_visible.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between masked and plain text. The icon and flag change together so that
                // the next tap flips back the right way.
                if (passwordVisible) {
                    // A null transformation shows the password as plain text. passwordVisible is
                    // reset to masked each time a login dialog opens.
                    pw.setTransformationMethod(new PasswordTransformationMethod());
                    image_visible.setImageResource(R.drawable.baseline_visibility_off_24);
                    passwordVisible = false;
                } else {
                    pw.setTransformationMethod(null);
                    image_visible.setImageResource(R.drawable.baseline_visibility_24);
                    passwordVisible = true;
                }
            }
        });

        final CheckBox isAgreeTerms;
        isAgreeTerms = (CheckBox) loginView.findViewById(R.id.checkbox_terms);
        SharedPreferences settings = getSharedPreferences(NtlApplication.prefFileName, MODE_PRIVATE);
        // Pre-checks the terms box from the last stored choice, defaulting to unchecked on first
        // use.
        isAgreeTerms.setChecked(settings.getBoolean("isAgreeTerms", false));

        TextView termsUrl = (TextView) loginView.findViewById(R.id.btn_terms_url);
        termsUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BaseDrawerActivity.this, TermsUrlActivity.class);
                startActivity(intent);
            }
        });

        // A missing file means no saved credentials, and the form stays empty. Only a readable
        // file fills both fields and ticks the keep box.
        File data2 = new File(data);
        if (data2.exists()) {
            byte[] data3 = AesUtils.readFile(data2);
            try {
                // The decrypted text is expected as account, comma, password. Text with no comma
                // throws at arr[1], and that exception and any decryption failure are caught,
                // which leaves the form partly or fully empty instead of crashing.
                String dec = new String(AesUtils.decrypt(data3));
                String[] arr = dec.split(",");
                username.setText(arr[0]);
                pw.setText(arr[1]);
                keepCb.setChecked(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseDrawerActivity.this);
        builder.setTitle(R.string.login);
        builder.setView(loginView);
        builder.setCancelable(false);

        // The AlertDialog closes after this button is handled, so an unchecked terms box shows a
        // separate prompt and the user must reopen the login dialog.
        builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (!isAgreeTerms.isChecked()) {
                    AlertDialog.Builder builderAgree;
                    builderAgree = new AlertDialog.Builder(BaseDrawerActivity.this);
                    builderAgree.setMessage("請同意服務條款");
                    builderAgree.setPositiveButton(R.string.common_confirm, null);
                    builderAgree.show();
                    // Stores the unchecked state, so the next dialog also opens with the terms box
                    // unchecked.
                    SharedPreferences settings = getSharedPreferences(
                            NtlApplication.prefFileName, MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("isAgreeTerms", isAgreeTerms.isChecked());
                    editor.apply();
                } else {
                    String usrNm = maskingWatcher.getRealText();
                    String pwd = pw.getText().toString();
                    // The fourth argument passes the keep checkbox state to the task. That is
                    // where any remembering of the credentials happens, since this method only
                    // reads the file.
                    final LoginTask loginTask = new LoginTask(
                            BaseDrawerActivity.this, usrNm, pwd, keepCb.isChecked(), false);
                    loginTask.setCallback(new TaskCallback() {
                        @Override
                        public void onComplete() {
                            // The task has already shown its own error, so no further message or
                            // callback is given here.
                            if (loginTask.isErrorShown()) {
                                return;
                            }
                            if (loginTask.isLoggedIn()) {
                                // A successful task with no user id in the session is treated as a
                                // system error, and the user is asked to log in again.
                                if (Session.getInstance().getUserId() == null) {
                                    Toast.makeText(BaseDrawerActivity.this, "系統錯誤，請重新登入", Toast.LENGTH_SHORT).show();
                                } else {
                                    currentUser = Session.getInstance();
                                    // The whole post-login path is gated on getAvatarUrl() being
                                    // non-empty. When it is empty, nothing runs here except
                                    // updateLoginButtons below, and the callback is not called.
                                    if (Session.getInstance().getAvatarUrl().length() > 0) {
                                        // getCity() equal to "Y" skips the licence dialog. The
                                        // sync, preference writes, state reload and callback all
                                        // happen at once.
                                        if ("Y".equals(currentUser.getCity())) {
                                            runSyncTask();
                                            SharedPreferences settings = getSharedPreferences(
                                                    NtlApplication.prefFileName, MODE_PRIVATE);
                                            SharedPreferences.Editor editor = settings.edit();
                                            editor.putBoolean("auto_login", keepCb.isChecked());
                                            editor.putBoolean("isAgreeTerms", isAgreeTerms.isChecked());
                                            editor.apply();
                                            // loadLoginState must run before updateUsername,
                                            // because updateUsername reads loggedIn and
                                            // currentUser.
                                            loadLoginState();
                                            updateUsername();
                                            SyncManager.getInstance().sync();
                                            if (callback != null) {
                                                callback.onLoginResult(true);
                                            }
                                        } else {
                                            // Any other getCity() value needs explicit agreement.
                                            // Agree runs AgreementTask and finishes the login only
                                            // if the server records agreement. Disagree clears the
                                            // session.
                                            new AlertDialog.Builder(BaseDrawerActivity.this)
                                                    .setTitle(R.string.license_title)
                                                    .setMessage(R.string.license_message)
                                                    .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // The bookshelf sync starts as soon as the user
                                                            // agrees, before AgreementTask reports, so it runs
                                                            // even if agreement later fails.
                                                            runSyncTask();
                                                            final AgreementTask agreementTask = new AgreementTask(BaseDrawerActivity.this);
                                                            agreementTask.setCallback(new TaskCallback() {
                                                                @Override
                                                                public void onComplete() {
                                                                    if (agreementTask.isAgreed()) {
                                                                        SharedPreferences settings = getSharedPreferences(
                                                                                NtlApplication.prefFileName, MODE_PRIVATE);
                                                                        SharedPreferences.Editor editor = settings.edit();
                                                                        editor.putBoolean("auto_login", keepCb.isChecked());
                                                                        editor.putBoolean("isAgreeTerms", isAgreeTerms.isChecked());
                                                                        editor.apply();
                                                                        loadLoginState();
                                                                        updateUsername();
                                                                        if (callback != null) {
                                                                            callback.onLoginResult(true);
                                                                        }
                                                                    } else {
                                                                        // Agreement was not recorded, so the session is
                                                                        // dropped and the caller is told the login failed.
                                                                        Session.getInstance().clear();
                                                                        updateUsername();
                                                                        if (callback != null) {
                                                                            callback.onLoginResult(false);
                                                                        }
                                                                    }
                                                                    // Runs in both branches, so the drawer buttons match
                                                                    // whatever the session now holds.
                                                                    updateLoginButtons();
                                                                }
                                                            });
                                                            agreementTask.execute();
                                                        }
                                                    })
                                                    .setNegativeButton("不同意", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            Toast.makeText(BaseDrawerActivity.this, "請重新登入", Toast.LENGTH_LONG).show();
                                                            Session.getInstance().clear();
                                                            updateUsername();
                                                            updateLoginButtons();
                                                        }
                                                    })
                                                    .show();
                                        }
                                    }
                                    // Runs straight after the branch above, before any licence
                                    // choice is made. The licence handlers call it again once they
                                    // finish.
                                    updateLoginButtons();
                                }
                            } else {
                                Toast.makeText(BaseDrawerActivity.this, "帳號密碼有錯誤，請重新登入", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    loginTask.execute();
                }
            }
        });

        // Cancel resets the drawer to logged-out state locally. It does not clear Session.
        builder.setNegativeButton(R.string.login_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        loggedIn = false;
                        loginButton.setText(R.string.login);
                        currentUser = null;
                    }
                });
        builder.create().show();
    }

    /**
     * Turns a group index into an index among the list's currently laid-out child views. For
     * example, a group at flat position 7 with first visible position 2 maps to child 5. A group
     * scrolled above the first visible row gives a negative index.
     */
    public final int toFlatPosition(int groupPos) {
        long pos = ExpandableListView.getPackedPositionForGroup(groupPos);
        return menuList.getFlatListPosition(pos) - menuList.getFirstVisiblePosition();
    }

    /**
     * Passes the book title to the lend list under the MSG extra.
     */
    public void openLendList(String bookTitle) {
        Intent intent = new Intent();
        intent.putExtra("MSG", bookTitle);
        intent.setClass(BaseDrawerActivity.this, LendListActivity.class);
        startActivity(intent);
    }

    /**
     * Wires the toolbar, drawer, menu and login buttons. It must run after setContentView, because
     * every lookup here assumes those ids exist. It reads specifyBack, so it only takes effect if
     * onCreate has already stored that value.
     */
    public void initViews() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle keeps the drawer state and toolbar in step. syncState is called after the
        // listener is added so that the initial state is drawn.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(null);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);

            // Secondary pages hide the up arrow unless the launcher asked for normal back
            // behaviour through specifyBack.
            if (isSecondaryPage() && !specifyBack) {
                setHomeUpEnabled(false);
            } else {
                setHomeUpEnabled(true);
            }
        }

        linearBack = (LinearLayout) findViewById(R.id.linear_back);
        linearBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
            }
        });

        // Groups must exist before the adapter is built around the same list. Calling initViews
        // twice would append a second set of ten groups.
        buildMenuGroups();
        menuAdapter = new DrawerListAdapter(this, groupItems);
        menuList = (ExpandableListView) findViewById(R.id.menu_expand);
        menuList.setAdapter(menuAdapter);
        // Handles the groups without children (0, 1, 4, 5 and 9 in buildMenuGroups). hook() is
        // called only when leaving for a different screen type. Returning false lets the list
        // still run its default expand or collapse.
        menuList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                if (groupPosition == 0) {
                    if (!(BaseDrawerActivity.this instanceof NewsCategoryActivity)) hook();
                    LibraryNavigator.openNewsCategory(BaseDrawerActivity.this);
                } else if (groupPosition == 1) {
                    if (!(BaseDrawerActivity.this instanceof Personal)) hook();
                    LibraryNavigator.openPersonal(BaseDrawerActivity.this);
                } else if (groupPosition == 4) {
                    if (!(BaseDrawerActivity.this instanceof ExhibitionCatActivity)) hook();
                    LibraryNavigator.openExhibitions(BaseDrawerActivity.this);
                } else if (groupPosition == 5) {
                    if (!(BaseDrawerActivity.this instanceof ResourceCategoryPage)) hook();
                    LibraryNavigator.openResourceCategoryList(BaseDrawerActivity.this);
                } else if (groupPosition == 9) {
                    if (!(BaseDrawerActivity.this instanceof AboutActivity)) hook();
                    LibraryNavigator.openAbout(BaseDrawerActivity.this);
                }
                return false;
            }
        });
        // The 100 ms delay lets the list lay out the expanded group before a focus accessibility
        // event is sent to its row. The null check covers a row that is not currently laid out.
        menuList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(final int groupPos) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int groupLayoutPosition = toFlatPosition(groupPos);
                        if (menuList.getChildAt(groupLayoutPosition) != null)
                            menuList.getChildAt(groupLayoutPosition).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                }, 100);
            }
        });
        // Same delayed focus event as on expand, so screen readers announce the collapsed group's
        // row.
        menuList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(final int groupPos) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int groupLayoutPosition = toFlatPosition(groupPos);
                        if (menuList.getChildAt(groupLayoutPosition) != null)
                            menuList.getChildAt(groupLayoutPosition).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                }, 100);
            }
        });
        // Child clicks for the groups that have children (2, 3, 6, 7 and 8). Radio and newspaper
        // groups pass the child index straight on, and the others map each index to a screen.
        // Child 0 of group 7 has no action.
        menuList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                if (groupPosition == 2) {
                    if (childPosition == 0) {
                        if (!(BaseDrawerActivity.this instanceof SearchBook)) hook();
                        LibraryNavigator.openSearchBook(BaseDrawerActivity.this);
                    } else if (childPosition == 1) {
                        if (!(BaseDrawerActivity.this instanceof SearchBookListItemPage)) hook();
                        LibraryNavigator.openNewBooks(BaseDrawerActivity.this);
                    } else if (childPosition == 2) {
                        if (!(BaseDrawerActivity.this instanceof ClassificationActivity)) hook();
                        LibraryNavigator.openClassification(BaseDrawerActivity.this);
                    } else if (childPosition == 3) {
                        // The popular-resources entry opens the same activity class as new books,
                        // so its hook check uses that class too.
                        if (!(BaseDrawerActivity.this instanceof SearchBookListItemPage)) hook();
                        LibraryNavigator.openPopularResources(BaseDrawerActivity.this);
                    }
                }
                if (groupPosition == 3) {
                    LibraryNavigator.openOnlineRadio(BaseDrawerActivity.this, childPosition);
                } else if (groupPosition == 6) {
                    menuAdapter.openNewspaper(childPosition);
                } else if (groupPosition == 7) {
                    if (childPosition == 0) {
                        // no-op
                    } else if (childPosition == 1) {
                        if (!(BaseDrawerActivity.this instanceof QuestionAnswerActivity)) hook();
                        LibraryNavigator.openQuestionAnswer(BaseDrawerActivity.this);
                    } else if (childPosition == 2) {
                        if (!(BaseDrawerActivity.this instanceof FeedbackActivity)) hook();
                        LibraryNavigator.openFeedback(BaseDrawerActivity.this);
                    } else if (childPosition == 3) {
                        if (!(BaseDrawerActivity.this instanceof OperateDescriptionActivity)) hook();
                        LibraryNavigator.openOperateDescription(BaseDrawerActivity.this);
                    }
                } else if (groupPosition == 8) {
                    if (childPosition == 0) {
                        if (!(BaseDrawerActivity.this instanceof AssistiveIntroduceActivity)) hook();
                        LibraryNavigator.openAssistiveIntroduce(BaseDrawerActivity.this);
                    } else if (childPosition == 1) {
                        if (!(BaseDrawerActivity.this instanceof RegisterEventListActivity)) hook();
                        LibraryNavigator.openRegisterEventList(BaseDrawerActivity.this);
                    } else if (childPosition == 2) {
                        if (!(BaseDrawerActivity.this instanceof QuestionnaireListActivity)) hook();
                        LibraryNavigator.openQuestionnaireList(BaseDrawerActivity.this);
                    }
                }
                return false;
            }
        });

        // Login buttons are looked up last and depend on the drawer layout being present.
        initLoginButtons();
    }

    /**
     * Binds the drawer's account area. The login button either starts the login dialog with an
     * empty callback or, when logged in, asks to confirm logout.
     */
    public final void initLoginButtons() {
        usernameView = (TextView) findViewById(R.id.username);
        loginButton = (TextView) findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loggedIn) {
                    showLogin(new LoginCallback() {
                        @Override
                        public void onLoginResult(boolean success) {
                        }
                    });
                } else {
                    showLogoutDialog("登出");
                }
            }
        });

        editPersonButton = (TextView) findViewById(R.id.btn_edit_person);
        editPersonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BaseDrawerActivity.this, PersonalInfo.class);
                startActivity(intent);
            }
        });

        registerButton = (TextView) findViewById(R.id.btn_register);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle extra = new Bundle();
                intent.putExtras(extra);
                intent.setClass(BaseDrawerActivity.this, RegisterActivity.class);
                BaseDrawerActivity.this.startActivity(intent);
            }
        });
    }

    /**
     * Only this check decides whether the screen counts as the home screen.
     */
    public final boolean isHomeActivity() {
        return this instanceof HomeActivity;
    }

    /**
     * Lists the fifteen screen types that act as top-level menu destinations. For these, initViews
     * hides the up arrow and Back asks to close the app, unless specifyBack is set.
     */
    public boolean isSecondaryPage() {
        if (this instanceof Personal) return true;
        if (this instanceof SearchBook) return true;
        if (this instanceof NewsCategoryActivity) return true;
        if (this instanceof ClassificationActivity) return true;
        if (this instanceof ExhibitionCatActivity) return true;
        if (this instanceof ResourceCategoryPage) return true;
        if (this instanceof Newspaper) return true;
        if (this instanceof AboutActivity) return true;
        if (this instanceof RadioListItemActivity) return true;
        if (this instanceof QuestionAnswerActivity) return true;
        if (this instanceof FeedbackActivity) return true;
        if (this instanceof OperateDescriptionActivity) return true;
        if (this instanceof RegisterEventListActivity) return true;
        if (this instanceof QuestionnaireListActivity) return true;
        if (this instanceof AssistiveIntroduceActivity) return true;
        return false;
    }

    /**
     * Opens the drawer from its end edge. It does nothing before initViews has set drawerLayout.
     */
    public void openDrawer() {
        if (drawerLayout != null) drawerLayout.openDrawer(Gravity.END);
    }

    /**
     * Starts a bookshelf sync on the shared thread pool, so it can run alongside other AsyncTasks.
     * Each call builds a new task, and when it completes the refresh callback, if any, is
     * notified.
     */
    public void runSyncTask() {
        final BookshelfSyncTask syncTask = new BookshelfSyncTask(BaseDrawerActivity.this);
        if (syncTask.getStatus() != AsyncTask.Status.FINISHED) {
            syncTask.setCallback(new TaskCallback() {
                @Override
                public void onComplete() {
                    if (refreshCallback != null) refreshCallback.onRefresh();
                }
            });
            syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * An empty or null user id counts as logged out, so a session cleared by Session.clear() reads
     * as logged out here.
     */
    public final void loadLoginState() {
        currentUser = Session.getInstance();
        loggedIn = currentUser != null && !TextUtils.isEmpty(currentUser.getUserId());
    }

    /**
     * Shows the session id as the name when logged in, and a generic user label otherwise. It
     * relies on loadLoginState having run first.
     */
    public final void updateUsername() {
        if (usernameView != null) {
            usernameView.setText(loggedIn ? currentUser.getSessionId() : "使用者");
        }
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    /**
     * Appends ten groups, and their order fixes the indices 0 to 9 used by the click handlers. The
     * true second argument marks the groups at 2, 3, 6, 7 and 8, which are the ones the
     * child-click handler serves.
     */
    public final void buildMenuGroups() {
        GroupItem groupItem = new GroupItem(getString(R.string.btn_news));
        groupItems.add(groupItem);

        groupItem = new GroupItem(getString(R.string.btn_personal2));
        groupItems.add(groupItem);

        groupItem = new GroupItem(getString(R.string.btn_library_info), true);
        groupItems.add(groupItem);

        groupItem = new GroupItem(getString(R.string.btn_broadcast), true);
        groupItems.add(groupItem);

        groupItem = new GroupItem(getString(R.string.btn_book_collections));
        groupItems.add(groupItem);

        groupItem = new GroupItem(getString(R.string.btn_resources));
        groupItems.add(groupItem);

        groupItem = new GroupItem(getString(R.string.btn_network_news), true);
        groupItems.add(groupItem);

        groupItem = new GroupItem(getString(R.string.btn_contact), true);
        groupItems.add(groupItem);

        groupItem = new GroupItem(getString(R.string.btn_related_service), true);
        groupItems.add(groupItem);

        groupItem = new GroupItem(getString(R.string.btn_more_info));
        groupItems.add(groupItem);
    }

    public void setDownloadCallback(DownloadCallback callback) {
        this.downloadCallback = callback;
    }

    public void setRefreshCallback(RefreshCallback callback) {
        this.refreshCallback = callback;
    }

    /**
     * Enabling restores the back arrow icon. Disabling only turns off the home and up display and
     * leaves the icon as it was.
     */
    public void setHomeUpEnabled(boolean enabled) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
            getSupportActionBar().setDisplayShowHomeEnabled(enabled);
            if (enabled) {
                toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            }
        }
    }

    /**
     * The action bar check stands in for initViews having run, since toolbarTitle is assigned
     * there.
     */
    public void setToolbarTitle(String title) {
        if (getSupportActionBar() != null) {
            toolbarTitle.setText(title);
        }
    }

    /**
     * Decides from stored values whether to show the what's-new dialog. For example, a stored
     * version 0 with isNotShow false and a current version 12 passes both checks and shows it.
     * Stored 12 with isNotShow true and current 12 skips it. The choice not to show again passes
     * the current version and true to saveAppVersion.
     */
    public void showAppUpdatedDialog() {
        final int versionCode;
        SharedPreferences settings = getSharedPreferences("APP_UPDATED_SETTING", MODE_PRIVATE);
        final int oldVersionCode = settings.getInt("versionCode", 0);
        boolean isNotShow = settings.getBoolean("isNotShow", false);
        versionCode = NtlApplication.getInstance().getVersionCode();
        if (versionCode != oldVersionCode || !isNotShow) {
            // Only a higher current version forces the dialog, by clearing the local isNotShow. An
            // equal or lower version keeps the stored choice.
            if (versionCode > oldVersionCode) {
                NtlApplication.instance.saveAppVersion(oldVersionCode, false);
                isNotShow = false;
            }
            if (!isNotShow) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("此次更新項目");
                builder.setMessage(getString(R.string.app_updated_msg));
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                builder.setNegativeButton("不再顯示", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        NtlApplication.getInstance().saveAppVersion(versionCode, true);
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Shows the co-reader registration dialog: an HTML notice from a string resource in a WebView,
     * and a consent checkbox labelled with config.getMessage(). Confirm works only with the box
     * ticked and registers the given account for config.getLibrary().
     */
    public void showRegisterCoreaderDialog(final MediaTypesConfig config, final String account, final String password) {
        View dialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_register_coreader, null);
        final AlertDialog serviceRegisterDialog = new AlertDialog.Builder(this).create();
        serviceRegisterDialog.setView(dialogLayout);

        WebView webView = dialogLayout.findViewById(R.id.webView);
        String htmlData = getString(R.string.register_coreader_msg);
        // JavaScript is enabled for the notice page, which is loaded from resource text with no
        // base URL.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadDataWithBaseURL(null, htmlData, "text/html", "utf-8", null);

        String displayText = config.getMessage();

        final CheckBox checkBox = dialogLayout.findViewById(R.id.checkBox);
        checkBox.setText(displayText);

        Button confirmButton = dialogLayout.findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkBox.isChecked()) {
                    final CoReaderRegisterTask registerTask = new CoReaderRegisterTask(
                            BaseDrawerActivity.this, account, password, config.getLibrary());
                    registerTask.setCallback(new TaskCallback() {
                        @Override
                        public void onComplete() {
                            // A null result means there is nothing to report, and no dialog is
                            // shown.
                            if (registerTask.getLoginResult() != null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(BaseDrawerActivity.this);
                                builder.setMessage(registerTask.getLoginResult().getMessage());
                                builder.setPositiveButton("確認", null);
                                builder.show();
                            }
                        }
                    });
                    registerTask.execute();
                    // The dialog closes as soon as the task starts. Its result comes later in a
                    // separate alert.
                    serviceRegisterDialog.dismiss();
                } else {
                    Toast.makeText(BaseDrawerActivity.this, "尚未勾選同意服務條款", Toast.LENGTH_SHORT).show();
                }
            }
        });
        Button btnCancel = dialogLayout.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                serviceRegisterDialog.dismiss();
            }
        });
        serviceRegisterDialog.show();
    }

    /**
     * Asks to confirm logout, showing the current session id. Confirm runs LogoutTask and resets
     * everything once it completes. Cancel restores the logged-in button state.
     */
    public void showLogoutDialog(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage("感謝您 ~ " + Session.getInstance().getSessionId() + "登出");
        builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                final LogoutTask logoutTask = new LogoutTask(BaseDrawerActivity.this);
                logoutTask.setCallback(new TaskCallback() {
                    @Override
                    public void onComplete() {
                        // The push topic is built from currentUser's id before Session is cleared
                        // below. The topic is "~" followed by the 32-character lowercase hex MD5
                        // of the id's bytes, which must match the form used when subscribing. If
                        // the order is swapped, the id may no longer be available.
                        String topic = "~" + DigestUtils.md5Hex(currentUser.getUserId().getBytes());
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
                        loggedIn = false;
                        loginButton.setText(R.string.login);
                        editPersonButton.setVisibility(View.GONE);
                        Session.getInstance().clear();
                        updateUsername();
                        updateLoginButtons();
                        SharedPreferences settings = getSharedPreferences(
                                NtlApplication.prefFileName, MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        // Turns auto login off, so the next start does not sign the user back in.
                        editor.putBoolean("auto_login", false);
                        editor.apply();
                        NtlApplication application = (NtlApplication) getApplication();
                        application.resetQueue("登出");
                    }
                });
                logoutTask.execute();
            }
        });
        builder.setNegativeButton(R.string.login_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                loginButton.setText(R.string.logout);
                currentUser = Session.getInstance();
                loggedIn = true;
            }
        });
        builder.show();
    }

    /**
     * The saved credentials file is tmp.data under the app's files directory, and its path goes to
     * the dialog for pre-filling.
     */
    public void showLogin(LoginCallback callback) {
        String data = getApplication().getFilesDir().getAbsolutePath() + "/tmp.data";
        SharedPreferences settings = getSharedPreferences(NtlApplication.prefFileName, MODE_PRIVATE);
        boolean isAutoLogin = settings.getBoolean("auto_login", false);
        showLoginDialog(data, callback);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. On a secondary page, unless specifyBack is set, it
        // asks before restarting the app rather than simply finishing.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.END)) {
            closeDrawer();
        } else {
            if (isSecondaryPage() && !specifyBack) {
                String title = "是否關閉" + getString(R.string.app_name) + "APP？";
                new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setPositiveButton("確認", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                NtlApplication.getInstance().restartApp(BaseDrawerActivity.this);
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Login state is loaded before any view exists. The views catch up later through initViews
        // and onResume.
        loadLoginState();

        IntentFilter filter = new IntentFilter("BROADCAST_DOWNLOAD_COMPLETE");
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without a download id or book title are ignored, and so is any
                // broadcast while paused. The callback and prompt run only for a complete
                // broadcast on a visible screen.
                if (intent.getExtras() == null || intent.getExtras().get("DOWNLOAD_ID") == null) {
                    return;
                }
                if (intent.getExtras().get("BOO_TITLE") == null) {
                    return;
                }
                if (paused) {
                    return;
                }
                if (downloadCallback != null) {
                    downloadCallback.onDownloadComplete();
                }
                final String bookTitle = intent.getExtras().get("BOO_TITLE").toString();
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseDrawerActivity.this)
                        .setMessage(LibraryNavigator.downloadCompletedText(bookTitle) + ", 是否前往閱讀?")
                        .setPositiveButton("前往閱讀", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openLendList(bookTitle);
                            }
                        })
                        .setNegativeButton("取消", null);
                downloadDialog = builder.create();
                downloadDialog.show();
            }
        };
        // From API 33 a runtime receiver must declare whether other apps may reach it. This one is
        // registered as exported, and older versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, filter);
        }

        intentExtras = getIntent().getExtras();
        // Launch extras drive two things: the isSpecifyBack override, and the one-time what's-new
        // check.
        if (intentExtras != null) {
            if (intentExtras.containsKey("isSpecifyBack")) {
                specifyBack = intentExtras.getBoolean("isSpecifyBack");
            }
            // The ready flag is cleared after the first check, so only one screen per ready state
            // can show the update dialog.
            if (NtlApplication.getInstance().isReady()) {
                showAppUpdatedDialog();
                NtlApplication.instance.setReady(false);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, which every instance performs, so the receiver
        // is always registered at this point.
        unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the screen and the toolbar home icon opens the drawer. The method returns
        // false for every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.home_icon:
                openDrawer();
                break;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        // Buttons are refreshed only once initLoginButtons has run, so changes made on other
        // screens show up on return. An open drawer is closed so the screen comes back with it
        // shut.
        super.onResume();
        if (loginButton != null) {
            updateLoginButtons();
        }
        paused = false;
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.END)) {
            closeDrawer();
        }
    }

    /**
     * Reloads the session and switches the drawer between logged-in and logged-out layouts, with
     * matching accessibility labels. When usernameView is null, because the views are not yet
     * bound, nothing changes.
     */
    public final void updateLoginButtons() {
        loadLoginState();
        if (loggedIn && usernameView != null) {
            usernameView.setVisibility(View.VISIBLE);
            usernameView.setText(Session.getInstance().getSessionId());
            loginButton.setText(R.string.logout);
            loginButton.setContentDescription("登出按鈕");
            editPersonButton.setVisibility(View.VISIBLE);
            registerButton.setVisibility(View.GONE);
        } else if (usernameView != null) {
            usernameView.setVisibility(View.GONE);
            usernameView.setText("");
            loginButton.setText(R.string.login);
            loginButton.setContentDescription("登入按鈕");
            editPersonButton.setVisibility(View.GONE);
            registerButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Non-dialog login. Unlike the dialog flow it reports false when the task has shown an error,
     * stores no preferences on success, and clears auto-login on a failed login. Every way it ends
     * calls the callback, so the caller can go on.
     */
    public void login(final String usrNm, final String pwd, final boolean autoLogin, final LoginCallback callback) {
        final LoginTask loginTask = new LoginTask(BaseDrawerActivity.this, usrNm, pwd, autoLogin, false);
        loginTask.setCallback(new TaskCallback() {
            @Override
            public void onComplete() {
                // Unlike the dialog flow, a task error is reported as a failure, so the caller is
                // not left waiting.
                if (loginTask.isErrorShown()) {
                    if (callback != null) callback.onLoginResult(false);
                    return;
                }
                if (loginTask.isLoggedIn()) {
                    if (Session.getInstance().getUserId() == null) {
                        Toast.makeText(BaseDrawerActivity.this, "系統錯誤，請重新登入", Toast.LENGTH_SHORT).show();
                        if (callback != null) callback.onLoginResult(false);
                    } else {
                        currentUser = Session.getInstance();
                        // An empty getAvatarUrl() ends with a false result and skips the sync and
                        // the button refresh.
                        if (Session.getInstance().getAvatarUrl().length() > 0) {
                            // getCity() equal to "Y" completes at once. Other values go through
                            // the same licence dialog as the dialog flow.
                            if ("Y".equals(currentUser.getCity())) {
                                runSyncTask();
                                loadLoginState();
                                updateUsername();
                                SyncManager.getInstance().sync();
                                if (callback != null) callback.onLoginResult(true);
                            } else {
                                new AlertDialog.Builder(BaseDrawerActivity.this)
                                        .setTitle(R.string.license_title)
                                        .setMessage(R.string.license_message)
                                        .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                runSyncTask();
                                                final AgreementTask agreementTask = new AgreementTask(BaseDrawerActivity.this);
                                                agreementTask.setCallback(new TaskCallback() {
                                                    @Override
                                                    public void onComplete() {
                                                        if (agreementTask.isAgreed()) {
                                                            loadLoginState();
                                                            updateUsername();
                                                            if (callback != null) callback.onLoginResult(true);
                                                        } else {
                                                            Session.getInstance().clear();
                                                            if (callback != null) callback.onLoginResult(false);
                                                        }
                                                        updateLoginButtons();
                                                    }
                                                });
                                                agreementTask.execute();
                                            }
                                        })
                                        .setNegativeButton("不同意", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Toast.makeText(BaseDrawerActivity.this, "請重新登入", Toast.LENGTH_LONG).show();
                                                Session.getInstance().clear();
                                                updateUsername();
                                                if (callback != null) callback.onLoginResult(false);
                                            }
                                        })
                                        .show();
                            }
                            // Runs before the licence dialog is answered. The agreement callback
                            // refreshes the buttons again when it finishes.
                            updateLoginButtons();
                        } else if (callback != null) callback.onLoginResult(false);
                    }
                } else {
                    // A failed login turns auto login off, so a stored account with a wrong
                    // password is not retried on the next start.
                    SharedPreferences settings = getSharedPreferences(
                            NtlApplication.prefFileName, MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("auto_login", false);
                    editor.apply();
                    Toast.makeText(BaseDrawerActivity.this, "帳號密碼有錯誤，請重新登入", Toast.LENGTH_SHORT).show();
                    if (callback != null) callback.onLoginResult(false);
                }
            }
        });
        loginTask.execute();
    }
}
