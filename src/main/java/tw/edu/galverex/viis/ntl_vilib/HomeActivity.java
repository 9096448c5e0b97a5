/*
 * Runs the home screen's startup chain and routes the app to its first page. onCreate calls
 * checkPermissionsAndUpdate, which asks for the storage, notification and phone-state permissions;
 * once they count as granted, a Google Play in-app update check starts. When no immediate update
 * applies, when the check fails, or when the update flow returns, startTtsCheck launches the
 * platform text-to-speech data check. Its result, in onActivityResult, leads to
 * handleLaunchIntent, which opens a news item, the lend list, a deep-link target, or the
 * auto-login and saved-homepage path. The permissionsGranted flag and appUpdateManager carry state
 * between these callbacks, and onNewIntent replays the chain from the TTS check.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

import app.asset.store.AesUtils;
import app.download.Session;
import app.task.LoginTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeActivity extends BaseDrawerActivity {
    public static final String TAG = "HomeActivity";

    /**
     * Request code for the TTS data check activity; onActivityResult matches on it to create the
     * TextToSpeech engine.
     */
    public static final int REQUEST_TTS_CHECK = 0x7B;

	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
	 */
	public final int REQUEST_PERMISSIONS = 0x65;
	/**
	 * Request code for the immediate update flow; onActivityResult continues with the TTS check
	 * whatever result code comes back.
	 */
	public final int REQUEST_APP_UPDATE = 0x3E9;

	public boolean permissionCheckDone;
	/**
	 * Becomes true when the required permissions count as granted, or always below Android M;
	 * onNewIntent restarts the TTS check only while this is true.
	 */
	public boolean permissionsGranted;
	public boolean updateDismissed;

	/**
	 * autoLoginFromFile goes ahead only while this is null.
	 */
	public LoginTask loginHelper;
	public AppUpdateManager appUpdateManager;

	/**
	 * Registered in startAppUpdateCheck. A DOWNLOADED state shows the restart snackbar and
	 * INSTALLED unregisters the listener; inside the lambda, this is the activity, so the field
	 * itself is unregistered.
	 */
	public InstallStateUpdatedListener installStateListener = (InstallState state) -> {
		switch (state.installStatus()) {
			case InstallStatus.DOWNLOADED:
				showUpdateReadySnackbar();
				break;
			case InstallStatus.INSTALLED:
				if (appUpdateManager != null) {
					appUpdateManager.unregisterListener(this.installStateListener);
				}
				break;
		}
	};

	/**
	 * Called from onResume, this relaunches the immediate flow only when Play reports a
	 * developer-triggered update already in progress, so an update left part-way resumes; every
	 * other availability is ignored.
	 */
	private void resumeInstallingUpdate(AppUpdateInfo info) {
		if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
			try {
				appUpdateManager.startUpdateFlowForResult(
						info, HomeActivity.this ,
						AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(),
						REQUEST_APP_UPDATE );
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Success path of startAppUpdateCheck. If an allowed immediate update is available, the flow
	 * starts and the TTS check waits for onActivityResult. If an update is already downloaded,
	 * only the restart snackbar is shown. In every other case the TTS check starts at once.
	 */
	private void handleAppUpdateInfo(AppUpdateInfo info) {
		if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
			&& info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
			try {
				appUpdateManager.startUpdateFlowForResult(info,
						HomeActivity.this,
						AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(),
						REQUEST_APP_UPDATE );
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		}
		else if (info.installStatus() == InstallStatus.DOWNLOADED) {
			showUpdateReadySnackbar();
		}
		else {
			startTtsCheck();
		}
	}

	/**
	 * Adds the permission to the list when it is not granted. Returns false only when it is
	 * missing and Android says no rationale should be shown (a first request or "don't ask
	 * again"). Returns true when it is granted or a rationale is expected.
	 */
	public final boolean collectMissingPermission(List<String> missingPermission, String permission) {
		if (ContextCompat.checkSelfPermission(HomeActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
			missingPermission.add(permission);
			if (!ActivityCompat.shouldShowRequestPermissionRationale(HomeActivity.this, permission)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true when nothing is missing or the stored REQUEST_PERMISSION flag is true.
	 * Otherwise it asks the system for every missing permission and returns false, and the flow
	 * continues in onRequestPermissionsResult.
	 */
	public final boolean requestRequiredPermissions()
    {
        List<String> permissionDenied = new ArrayList<>();
        List<String> missingPermission = new ArrayList<>();
        // The same "FIRST_TIME" file is written in onRequestPermissionsResult when storage is
        // denied.
        SharedPreferences mPref = getSharedPreferences("FIRST_TIME", Context.MODE_PRIVATE);

        // From API 33 media-image and notification permissions are needed; older versions use
        // WRITE_EXTERNAL_STORAGE instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!collectMissingPermission(missingPermission, Manifest.permission.READ_MEDIA_IMAGES))
                permissionDenied.add("存放書檔到 SD Card");
            if (!collectMissingPermission(missingPermission, Manifest.permission.POST_NOTIFICATIONS))
                permissionDenied.add("允許接收通知");

            // The flag is recomputed on every call from the current grants, so it reflects this
            // check rather than earlier runs; on API 33+ it is true only when both permissions are
            // held.
            if (ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED)
                mPref.edit().putBoolean("REQUEST_PERMISSION", true).commit();
            else
                mPref.edit().putBoolean("REQUEST_PERMISSION", false).commit();
        }
        else {
            if (!collectMissingPermission(missingPermission, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                permissionDenied.add("存放書檔到 SD Card");

            if (ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                mPref.edit().putBoolean("REQUEST_PERMISSION", true).commit();
            else
                mPref.edit().putBoolean("REQUEST_PERMISSION", false).commit();
        }

        // Phone state is collected on every API level but takes no part in the flag. For example,
        // if storage is granted and phone state is missing, the flag is true and the method
        // returns true without asking for phone state.
        if (!collectMissingPermission(missingPermission, Manifest.permission.READ_PHONE_STATE))
            permissionDenied.add("偵測來電狀態");

        if (!(missingPermission.size() > 0) || mPref.getBoolean("REQUEST_PERMISSION", false))
        {
            return true;
        }

        // Nothing is requested while the activity is finishing, and the method still returns
        // false.
        if (!isFinishing())
            ActivityCompat.requestPermissions(HomeActivity.this, missingPermission.toArray(new String[missingPermission.size()]), REQUEST_PERMISSIONS);

        return false;
    }

	/**
	 * Entry point from onCreate. Runtime permissions exist only from Android M, so earlier
	 * versions count as granted. When the request is pending, the update check is started later by
	 * onRequestPermissionsResult instead of here.
	 */
	public final void checkPermissionsAndUpdate() {
		permissionsGranted = false;


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionsGranted = requestRequiredPermissions();
        }else {
            permissionsGranted = true;
        }

		if (permissionsGranted) {
			startAppUpdateCheck();
		}

		permissionCheckDone = true;
	}

	/**
	 * Runs only with no session user, auto_login set and no loginHelper yet. Whether login succeeds
	 * or fails, or there is no credentials file, the saved homepage is opened afterwards.
	 */
	public void autoLoginFromFile() {
		// Skips everything when a session user already exists.
		if (Session.getInstance().getUserId() == null)
		{

			// Sharedpreference '自動登入' value
			SharedPreferences mPref = getSharedPreferences(NtlApplication.prefFileName, Context.MODE_PRIVATE);
			boolean autologin = mPref.getBoolean("auto_login", false);


			// 自動登入
			if(autologin)
			{
				if(loginHelper == null)
				{
					// Credentials are read from a file in the app's private files directory and
					// decrypted with AesUtils. The text is split on commas: the first field is the
					// user ID and the second the password.
					String dataFile = getFilesDir().getAbsolutePath() + "/tmp.data";
					File f = new File(dataFile);
					if (f.exists()) {
						byte[] data = AesUtils.readFile(f);
						String userId = "";
						String passwd = "";
						// If decryption throws or the text has no comma, the exception is logged
						// and login still runs with whatever was assigned, empty strings by
						// default.
						try {
							String cred = new String(AesUtils.decrypt(data));
							String[] userInfo = cred.split(",");
							userId = userInfo[0];
							passwd = userInfo[1];
						} catch (Exception e) {
							e.printStackTrace();
						}
						login(userId, passwd, true, new LoginCallback() {
							@Override
							public void onLoginResult(boolean isSuccess) {
								if(isSuccess)
								{
									Toast.makeText(HomeActivity.this, "登入成功", Toast.LENGTH_SHORT).show();
									//login success, reload current page
									openSavedHomepage();
								}
								else
								{
									Toast.makeText(HomeActivity.this, "請重新登入", Toast.LENGTH_LONG).show();
									//login没有成功，reload current page
									openSavedHomepage();
								}
							}
						});
					}
					else
					{
						// nothing saved to sign in with: open the saved homepage as without auto login
						openSavedHomepage();
					}

				}
			}
		}
	}

    /**
     * A launch URI with a non-empty host is routed only when its scheme is "ntlviis", compared
     * case-insensitively along with the host. Most hosts open a detail page when their query
     * parameters are present and a list page otherwise. Other schemes and unknown hosts open
     * nothing. With no URI, the auto-login path or the saved homepage is used.
     */
    public final void handleDeepLink()
    {
		// Deep linking open stored page
		if (getIntent().getData() != null && !TextUtils.isEmpty(getIntent().getData().getHost())) {
			Uri data = getIntent().getData();
			String scheme = data.getScheme().toLowerCase();
			String host = data.getHost().toLowerCase();

			String id = data.getQueryParameter("id");
			String query = data.getQueryParameter("query");

			String listId = data.getQueryParameter("listId");
			String classId = data.getQueryParameter("classId");

			String url = data.toString();

			if ("ntlviis".equals(scheme)) {
				if ("news".equals(host)) {
					if (!TextUtils.isEmpty(id))
						LibraryNavigator.openNewsContent(HomeActivity.this, id);
					else
						LibraryNavigator.openNewsCategory(HomeActivity.this);
				} else if ("personal".equals(host)) {
					LibraryNavigator.openPersonal(HomeActivity.this);
				} else if ("searchbook".equals(host)) {
					if (!TextUtils.isEmpty(query))
						LibraryNavigator.openUrlSchemeSearch(HomeActivity.this, query);
					else
						LibraryNavigator.openSearchBook(HomeActivity.this);
				} else if ("newbook".equals(host)) {
					LibraryNavigator.openNewBooks(HomeActivity.this);
				} else if ("classification".equals(host)) {
					if (!TextUtils.isEmpty(listId) && !TextUtils.isEmpty(classId))
						LibraryNavigator.openTopicBookList(HomeActivity.this, listId, classId);
					else
						LibraryNavigator.openClassification(HomeActivity.this);
				} else if ("radio".equals(host)) {
					// The radio id must parse as an int. For example, id=abc throws
					// NumberFormatException and falls back to the radio list.
					if (!TextUtils.isEmpty(id)) {
						try {
							LibraryNavigator.openOnlineRadio(HomeActivity.this, Integer.parseInt(id));
						} catch (NumberFormatException e) {
							LibraryNavigator.openRadioList(HomeActivity.this);
						}
					}
					else
						LibraryNavigator.openRadioList(HomeActivity.this);
				} else if ("exhibition".equals(host)) {
					if (!TextUtils.isEmpty(id))
						LibraryNavigator.openCollectionBooks(HomeActivity.this, id, true);
					else
						LibraryNavigator.openExhibitions(HomeActivity.this);
				} else if ("viresouces".equals(host)) {
					if (!TextUtils.isEmpty(id))
						LibraryNavigator.openResourceCategory(HomeActivity.this, id);
					else
						LibraryNavigator.openResourceCategoryList(HomeActivity.this);
				} else if ("newspaper".equals(host)) {
					// Unlike the other hosts, newspaper passes id through even when it is null or
					// empty.
					LibraryNavigator.openNewspaper(HomeActivity.this, id);
				} else if ("registerevent".equals(host)) {
					if (!TextUtils.isEmpty(id))
						LibraryNavigator.openRegisterEventContent(HomeActivity.this, id);
					else
						LibraryNavigator.openRegisterEventList(HomeActivity.this);
				} else if ("questionnaire".equals(host)) {
					if (!TextUtils.isEmpty(id))
						LibraryNavigator.openQuestionnaireContent(HomeActivity.this, id);
					else
						LibraryNavigator.openQuestionnaireList(HomeActivity.this);
				}else if ("bookdetail".equals(host)) {
					// bookdetail without an id opens nothing.
					if (!TextUtils.isEmpty(id))
						LibraryNavigator.openBookContent(HomeActivity.this, id);
				}
			}
		}
		else
		{

			// 自動登入
			SharedPreferences mPref = getSharedPreferences(NtlApplication.prefFileName, Context.MODE_PRIVATE);
			boolean autologin = mPref.getBoolean("auto_login", false);
			// When auto login applies, the homepage is opened from autoLoginFromFile's login
			// callbacks instead of here.
			if(Session.getInstance().getUserId() == null && autologin)
			{
				//if open app from icon
				autoLoginFromFile();
			}
			else
			{
				// Opens the saved homepage after a 500 ms delay on this thread's looper.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						//if open app from icon
						openSavedHomepage();
					}
				}, 500);

			}
		}
    }


    // For opening saved page as default page
    public final void openSavedHomepage()
    {
		// The "status" preference stores the label of the chosen homepage button. A missing key
		// defaults to the find-books label, and a value matching no current label string falls
		// through to the final branch, so both end on book search.
		SharedPreferences statusPref = getSharedPreferences("status", MODE_PRIVATE);
		String indexOfHomepage = statusPref.getString("indexOfHomepage", getString(R.string.btn_find_books));

        if(indexOfHomepage.equals(getString(R.string.btn_personal2)))
		{
			LibraryNavigator.openPersonal(HomeActivity.this);
		}
        else if(indexOfHomepage.equals(getString(R.string.btn_find_books)))
		{
			LibraryNavigator.openSearchBook(HomeActivity.this);
		}
        else if(indexOfHomepage.equals(getString(R.string.btn_new_books)))
		{
			LibraryNavigator.openNewBooks(HomeActivity.this);
		}
        else if(indexOfHomepage.equals(getString(R.string.btn_news)))
		{
			LibraryNavigator.openNewsCategory(HomeActivity.this);
		}
        else if(indexOfHomepage.equals(getString(R.string.btn_topics)))
		{
			LibraryNavigator.openClassification(HomeActivity.this);
		}
        else if(indexOfHomepage.equals(getString(R.string.btn_book_collections)))
		{
			LibraryNavigator.openExhibitions(HomeActivity.this);
		}
        else if(indexOfHomepage.equals(getString(R.string.btn_resources)))
		{
			LibraryNavigator.openResourceCategoryList(HomeActivity.this);
		}
        else if(indexOfHomepage.equals(getString(R.string.btn_network_news)))
		{
			LibraryNavigator.openNewspaper(HomeActivity.this, null);
		}
        else if(indexOfHomepage.equals(getString(R.string.btn_broadcast)))
		{
			LibraryNavigator.openRadioList(HomeActivity.this);
		}
        else if(indexOfHomepage.equals(getString(R.string.btn_more_info)))
		{
			LibraryNavigator.openAbout(HomeActivity.this);
		}
        else{
			LibraryNavigator.openSearchBook(HomeActivity.this);

		}
    }

    /**
     * Resets the application's TTS state and starts the platform voice-data check;
     * onActivityResult handles the answer. languageSupported is set true before any result
     * arrives.
     */
    public final void startTtsCheck()
    {
		NtlApplication.getInstance().resetTts();

        Intent intent = new Intent();
        intent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        startActivityForResult(intent, REQUEST_TTS_CHECK);

		NtlApplication.languageSupported = true;
    }

	/**
	 * Routing priority: a NEWS_ID extra, cast to String, opens that news item. Otherwise a MSG
	 * string extra opens the lend list. Otherwise deep-link and homepage handling runs.
	 */
	public final void handleLaunchIntent() {
		Intent launchIntent = getIntent();
		if(launchIntent.getExtras() != null && launchIntent.getExtras().get("NEWS_ID") != null) {
			LibraryNavigator.openNewsContent(this, (String) launchIntent.getExtras().get("NEWS_ID"));
		} else if (launchIntent.getStringExtra("MSG") != null) {

			Object msg = launchIntent.getStringExtra("MSG");
			openLendList(launchIntent.getStringExtra("MSG"));
		} else {

			// Deep linking open stored page
			handleDeepLink();

        }
	}

	/**
	 * A passing TTS check creates the engine; if initialisation does not report ERROR, the TTS
	 * settings are applied, and in both cases the launch intent is routed. A failing check shows a
	 * non-cancellable dialog whose confirm button kills the process.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_TTS_CHECK) {
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				NtlApplication.setTextToSpeech(new TextToSpeech(this, new TextToSpeech.OnInitListener() {
					@Override
					public void onInit(int status) {
						if (status != TextToSpeech.ERROR) {
							NtlApplication.getInstance().initTtsSettings();
							handleLaunchIntent();
						} else {
							handleLaunchIntent();
 						}
					}
				}));
			} else {
				new AlertDialog.Builder(this)
					.setCancelable(false)
					.setMessage("請安裝並選擇TextToSpeech(文字轉語音)引擎")
					.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					})
					.show();
			}
		}
    	else if (requestCode == REQUEST_APP_UPDATE)
		{
			// Both branches restart the TTS check, so declining or cancelling the update never
			// blocks startup.
			if (resultCode != RESULT_OK)
			{
				startTtsCheck();
			}
			else
				{
					startTtsCheck();
				}
		}
	}

	/**
	 * Sets up the layout, hides the action bar and warns when offline without stopping. It then
	 * resets the queue, registers itself with the application as the home activity, and starts the
	 * permission chain that drives the rest of startup.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_4);
		getSupportActionBar().hide();

        if(!LibraryNavigator.isNetworkAvailable()) {
            Toast.makeText(this, "請開啟網路連線", Toast.LENGTH_LONG).show();
        }
        ((NtlApplication) getApplication()).resetQueue("首頁");

		NtlApplication.instance.setHomeActivity(HomeActivity.this);

		checkPermissionsAndUpdate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    /**
     * setIntent makes the new intent the one handleLaunchIntent reads after the TTS check. Without
     * permissions only a toast is shown and nothing is routed.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent.getExtras() != null) {
            String extras = intent.getExtras().toString();
        }
        setIntent(intent);
		if (!permissionsGranted)
			Toast.makeText(this, "請確認系統權限是否開啟", Toast.LENGTH_LONG).show();
		else
        	startTtsCheck();
    }


    /**
     * The required permissions are first assumed granted, then overwritten by the actual results,
     * so one not in this request counts as granted. Only storage decides the outcome. For example,
     * on API 33 with phone state denied and images granted, the update check still starts.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS: {
				Map<String, Integer> perms = new HashMap<String, Integer>();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
					perms.put(Manifest.permission.READ_MEDIA_IMAGES, PackageManager.PERMISSION_GRANTED);
				else
					perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

				perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);

                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }

				boolean storageGranted = false;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
					storageGranted = perms.get(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
				else
					storageGranted = perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

				// A storage denial clears the stored flag so the next start asks again, then shows
				// a dialog whose confirm button kills the process.
				if (!storageGranted) {
					SharedPreferences mPref = getSharedPreferences("FIRST_TIME", Context.MODE_PRIVATE);
					mPref.edit().putBoolean("REQUEST_PERMISSION", false).apply();

					if (!isFinishing()) {
						new AlertDialog.Builder(this)
								.setMessage("請先提供權限才能繼續使用")
								.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										android.os.Process.killProcess(android.os.Process.myPid());
									}
								}).show();
					}
				}
				else {
					// Write permission execution successful
					permissionsGranted = true;
					startAppUpdateCheck();
				}
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

	@Override
	public void onResume() {
		// appUpdateManager stays null until startAppUpdateCheck has run, so early resumes skip the
		// update query.
		super.onResume();
		if (appUpdateManager != null) {
			HomeActivity a = this;
			appUpdateManager.getAppUpdateInfo()
					.addOnSuccessListener(info -> { a.resumeInstallingUpdate(info); });
		}
	}

	@Override
	public void onDestroy() {
		// Unregisters the install listener before the activity is torn down so it no longer points
		// at this activity.
		if (appUpdateManager != null) {
			appUpdateManager.unregisterListener(installStateListener);
		}
		super.onDestroy();
	}

	/**
	 * The snackbar stays until dismissed; RESTART asks Play Core to complete the downloaded
	 * update.
	 */
	public final void showUpdateReadySnackbar()
	{
		Snackbar snackbar = Snackbar.make(
				findViewById(android.R.id.content),
				"An update has just been downloaded.",
				Snackbar.LENGTH_INDEFINITE);

		snackbar.setAction("RESTART", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				appUpdateManager.completeUpdate();
			}
		});

		snackbar.show();
	}

	/**
	 * Creates a new update manager on each call, registers the install listener and queries update
	 * info asynchronously. A failed query goes straight to the TTS check, and a successful one
	 * goes to handleAppUpdateInfo.
	 */
	public final void startAppUpdateCheck() {
		appUpdateManager = AppUpdateManagerFactory.create(this);
		appUpdateManager.registerListener(installStateListener);
		Task t = appUpdateManager.getAppUpdateInfo();
		t.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(@NonNull Exception e) {
				e.toString();
				startTtsCheck();
			}
		});
		HomeActivity a = this;
		OnSuccessListener listener
				= (OnSuccessListener<AppUpdateInfo>) info -> {
			a.handleAppUpdateInfo(info);
		};
		t.addOnSuccessListener( listener );
	}

	/**
	 * Subscribes this device to the Firebase Cloud Messaging topic "broadcast"; the completion
	 * result is read but nothing acts on it.
	 */
	public final void subscribeBroadcastTopic() {
		FirebaseMessaging.getInstance().subscribeToTopic("broadcast")
				.addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(@NonNull Task<Void> task) {
						boolean isSuccess = task.isSuccessful();
					}
				});
	}
}
