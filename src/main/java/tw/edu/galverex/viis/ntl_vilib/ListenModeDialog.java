/*
 * Builds a full-screen listen-mode button panel that passes each tap to whichever host screen
 * created it. The constructor reads the user's fast-forward seconds and sentence counts from the
 * "status" preferences. It then records the host as either the epub listen activity or the chapter
 * list page, and wires each button. With the chapter list page, the mediaType string ("mp3",
 * "MP4", "resourcelisten", "edot", "DAISY") picks which of its audio, video, edot or DAISY dialogs
 * gets the action. setLabelText and updatePlayState use the same host and media type to set the
 * rewind and fast-forward labels and the play/pause icon while the panel is built.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ebook.VisiListenEpubActivity;
import app.tts.dialog.EDotVoiceSettingDialog;
import app.tts.dialog.Mp3VoiceSettingDialog;
import app.tts.dialog.Mp4VoiceSettingDialog;

/**
 * 顯示聆聽模式下的按鈕面板 dialog 。
 * 目前暫時用在 {@link VisiListenEpubActivity} 及 {@link EDotChapterListPage} 中，
 * 皆為全螢幕 theme 顯示。
 * 
 */
public class ListenModeDialog extends Dialog {

	/**
	 * The constructor looks up every one of these from the layout except sleepButton and
	 * repeatButton, which nothing in this class assigns. That is why the DAISY hiding step
	 * null-checks those two.
	 */
	public LinearLayout leaveButton, backButton, textButton, bookmarkButton,
							reverseButton, playButton, fastButton, previousButton,
							nextButton, voiceButton, repeatButton, sleepButton;
	public TextView reverseText, playText, fastText;
	public ImageView playImage;
	/**
	 * At most one of these two host fields is set, chosen by the context's type. If the context is
	 * neither type, both stay null, most buttons only dismiss, and the leave and drawer buttons do
	 * nothing.
	 */
	public VisiListenEpubActivity listenActivity;
	public EDotChapterListPage chapterListPage;

	/**
	 * Both values are kept as strings and only joined into label text. With the defaults, the
	 * fast-forward label reads "快轉5秒" or "快轉3句".
	 */
	public String forwardSeconds; // 快轉秒數字串。
	public String forwardSentences; // 快轉句子數字串。

	/**
	 * Standard Constructor.
	 * 
	 * @param context
	 *            Activity引用。會透過這個去判斷要呼叫哪些對應的功能。
	 * @param mediaType
	 *            媒體類型，決定各按鈕對應的功能。
	 */
	public ListenModeDialog(final Context context, final String mediaType) {
		// The layout must be set before the findViewById calls below. Without it they return null
		// and the first setOnClickListener throws.
		super(context, android.R.style.Theme_Light_NoTitleBar);

		setContentView(R.layout.dialog_read_mode_big_button2);
		// The defaults "5" and "3" apply when the keys have never been saved.
		SharedPreferences sharedPreferences = context.getSharedPreferences("status", Context.MODE_PRIVATE);
		forwardSeconds = sharedPreferences.getString("secOfForward", "5"); // 使用者設定的快轉秒數字串。
		forwardSentences = sharedPreferences.getString("sentenceOfForward", "3"); // 使用者設定的快轉句子數字串。

		if (context instanceof VisiListenEpubActivity) {
			listenActivity = (VisiListenEpubActivity) context;
			
		} else if (context instanceof EDotChapterListPage) {
			chapterListPage = (EDotChapterListPage) context;
			
		}

		// 離開鈕。直接結束整個聆聽畫面。
		leaveButton = (LinearLayout) findViewById(R.id.btn_leave);
		// For the listen activity, ending the activity ends the whole screen. For the chapter list
		// page, the leave button closes the media dialog for this media type and then this panel.
		// A media type matching no branch does nothing, and the panel stays open.
		leaveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listenActivity != null) {
					listenActivity.finish();
					
				} else if (chapterListPage != null) {
					// The comparisons are case-sensitive: "mp3", "resourcelisten" and "edot" are
					// lowercase, while "MP4" and "DAISY" are uppercase. Callers must pass exactly
					// these spellings or no branch runs.
					if ("mp3".equals(mediaType)) {
						if (chapterListPage.audioDialog != null && chapterListPage.audioDialog.isShowing()) {
							chapterListPage.audioDialog.dismiss();
						}
						dismiss();
					} else if ("MP4".equals(mediaType)) {
						if (chapterListPage.videoDialog != null && chapterListPage.videoDialog.isShowing()) {
							chapterListPage.videoDialog.dismiss();
						}
						dismiss();
					} else if ("resourcelisten".equals(mediaType)) {
						// For "resourcelisten" only one dialog is closed, and the audio dialog is
						// checked first, so the video dialog is closed only when audio is not
						// showing.
						if (chapterListPage.audioDialog != null && chapterListPage.audioDialog.isShowing()) {
							chapterListPage.audioDialog.dismiss();
						} else if (chapterListPage.videoDialog != null && chapterListPage.videoDialog.isShowing()) {
							chapterListPage.videoDialog.dismiss();
						}
						dismiss();
					} else if ("edot".equals(mediaType)) {
						// The edot and DAISY dialogs are used without a null check, so with these
						// types the page must already hold them.
						chapterListPage.edotDialog.dismiss();
						dismiss();
					} else if ("DAISY".equals(mediaType)) {
						chapterListPage.daisyDialog.close();
						dismiss();
					}
				}				
			}
		});

		// 返回鈕。
		backButton = (LinearLayout) findViewById(R.id.btn_back);
		// Back only closes the panel and leaves playback as it is.
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// 書籤鈕。
		bookmarkButton = (LinearLayout) findViewById(R.id.btn_bookmark);
		// The mp3 path bookmarks through the page, using the audio dialog's chapterIndex field.
		// The MP4 path asks the video dialog to bookmark its own getChapterIndex(). DAISY has no
		// branch here, and the button is hidden for DAISY at the end of the constructor.
		bookmarkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listenActivity != null) {
					listenActivity.addBookmark();
				} else if (chapterListPage != null) {
					if ("mp3".equals(mediaType)) {
						if (chapterListPage.audioDialog != null && chapterListPage.audioDialog.isShowing()) {
							chapterListPage.addBookmark(chapterListPage.audioDialog.chapterIndex);
						}
					} else if ("MP4".equals(mediaType)) {
						if (chapterListPage.videoDialog != null && chapterListPage.videoDialog.isShowing()) {
							chapterListPage.videoDialog.addBookmark(chapterListPage.videoDialog.getChapterIndex());
						}
					} else if ("resourcelisten".equals(mediaType)) {
						if (chapterListPage.audioDialog != null && chapterListPage.audioDialog.isShowing()) {
							chapterListPage.addBookmark(chapterListPage.audioDialog.chapterIndex);
						} else if (chapterListPage.videoDialog != null && chapterListPage.videoDialog.isShowing()) {
							chapterListPage.videoDialog.addBookmark(chapterListPage.videoDialog.getChapterIndex());
						}
					} else if ("edot".equals(mediaType)) {
						chapterListPage.edotDialog.addBookmark();
					}
				}
				dismiss();
			}
		});

		// 倒轉鈕。
		reverseButton = (LinearLayout) findViewById(R.id.btn_reverse);
		reverseText = (TextView) findViewById(R.id.txt_reverse);
		// This must run after forwardSeconds and forwardSentences are read above, because the
		// label is built from them.
		setLabelText(mediaType, "倒轉", reverseText);
		reverseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listenActivity != null) {
					listenActivity.player.rewind();
				} else if (chapterListPage != null) {
					if ("mp3".equals(mediaType)) {
						if (chapterListPage.audioDialog != null && chapterListPage.audioDialog.isShowing()) {
							// For audio, the page's own rewind is called rather than a method on
							// the audio dialog. Video, edot and DAISY rewind on their own dialog
							// or player.
							chapterListPage.rewind();
						}
					} else if ("MP4".equals(mediaType)) {
						if (chapterListPage.videoDialog != null && chapterListPage.videoDialog.isShowing()) {
							chapterListPage.videoDialog.rewind();
						}
					} else if ("resourcelisten".equals(mediaType)) {
						if (chapterListPage.audioDialog != null && chapterListPage.audioDialog.isShowing()) {
							chapterListPage.rewind();
						} else if (chapterListPage.videoDialog != null && chapterListPage.videoDialog.isShowing()) {
							chapterListPage.videoDialog.rewind();
						}
					} else if ("edot".equals(mediaType)) {
						chapterListPage.edotDialog.player.rewind();
					} else if ("DAISY".equals(mediaType)) {
						chapterListPage.daisyDialog.rewind();
					}
				}
				dismiss();
			}
		});

		// 播放暫停鈕。
		playButton = (LinearLayout) findViewById(R.id.btn_play);
		playImage = (ImageView) findViewById(R.id.image_play);
		playText = (TextView) findViewById(R.id.txt_play);
		// This sets the icon and text from the playback state at the moment the panel is built.
		// Every play tap dismisses the panel, so the icon is not refreshed afterwards.
		updatePlayState(mediaType);
		playButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listenActivity != null) {
					listenActivity.player.togglePause(true);
				} else if (chapterListPage != null) {
					if ("mp3".equals(mediaType)) {
						if (chapterListPage.audioDialog != null && chapterListPage.audioDialog.isShowing()) {
							// Every page-driven toggle except edot first calls
							// setDoubleTapResume(true) on the page. This applies to mp3, MP4,
							// resourcelisten and DAISY.
							chapterListPage.setDoubleTapResume(true);
							chapterListPage.togglePlay();
						}
					} else if ("MP4".equals(mediaType)) {
						if (chapterListPage.videoDialog != null && chapterListPage.videoDialog.isShowing()) {
							chapterListPage.setDoubleTapResume(true);
							chapterListPage.videoDialog.togglePlayRequest();
						}
					} else if ("resourcelisten".equals(mediaType)) {
						if (chapterListPage.audioDialog != null && chapterListPage.audioDialog.isShowing()) {
							chapterListPage.setDoubleTapResume(true);
							chapterListPage.togglePlay();
						} else if (chapterListPage.videoDialog != null && chapterListPage.videoDialog.isShowing()) {
							chapterListPage.setDoubleTapResume(true);
							chapterListPage.videoDialog.togglePlayRequest();
						}
					} else if ("edot".equals(mediaType)) {
						// The pause state is checked before toggling, so "暫停" is spoken only when
						// this tap is about to pause. Checking after the toggle would read the
						// flipped state.
						if (!chapterListPage.edotDialog.player.isPaused()) {
							NtlApplication.speak("暫停");
						}
						chapterListPage.edotDialog.player.togglePause(false);
					} else if ("DAISY".equals(mediaType)) {
						chapterListPage.setDoubleTapResume(true);
						chapterListPage.daisyDialog.togglePlay();
					}
				}
				dismiss();
			}
		});

		// 快轉鈕。
		fastButton = (LinearLayout) findViewById(R.id.btn_fast);
		fastText = (TextView) findViewById(R.id.txt_fast);
		setLabelText(mediaType, "快轉", fastText);
		fastButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listenActivity != null) {
					listenActivity.player.fastForwardPlayer();
				} else if (chapterListPage != null) {
					if ("mp3".equals(mediaType)) {
						if (chapterListPage.audioDialog != null && chapterListPage.audioDialog.isShowing()) {
							// Audio fast-forward goes through the page, video through the dialog's
							// forward(), and edot and DAISY through their own player or dialog.
							chapterListPage.fastForward();
						}
					} else if ("MP4".equals(mediaType)) {
						if (chapterListPage.videoDialog != null && chapterListPage.videoDialog.isShowing()) {
							chapterListPage.videoDialog.forward();
						}
					} else if ("resourcelisten".equals(mediaType)) {
						if (chapterListPage.audioDialog != null && chapterListPage.audioDialog.isShowing()) {
							chapterListPage.fastForward();
						} else if (chapterListPage.videoDialog != null && chapterListPage.videoDialog.isShowing()) {
							chapterListPage.videoDialog.forward();
						}
					} else if ("edot".equals(mediaType)) {
						chapterListPage.edotDialog.player.fastForwardPlayer();
					} else if ("DAISY".equals(mediaType)) {
						chapterListPage.daisyDialog.fastForward();
					}
				}
				dismiss();
			}
		});

		// 上一句鈕。
		previousButton = (LinearLayout) findViewById(R.id.btn_previous);
		// The previous and next buttons pass the current chapter index of the playing audio or
		// video dialog. Edot and the listen activity let their player track the position. DAISY
		// has no branch, and both buttons are hidden for DAISY.
		previousButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listenActivity != null) {
					listenActivity.player.previousChapter();
				} else if (chapterListPage != null) {
					if ("mp3".equals(mediaType)) {
						if (chapterListPage.audioDialog != null && chapterListPage.audioDialog.isShowing()) {
							chapterListPage.playPreviousChapter(chapterListPage.audioDialog.chapterIndex);
						}
					} else if ("MP4".equals(mediaType)) {
						if (chapterListPage.videoDialog != null && chapterListPage.videoDialog.isShowing()) {
							chapterListPage.videoDialog.previousChapter(chapterListPage.videoDialog.getChapterIndex());
						}
					} else if ("resourcelisten".equals(mediaType)) {
						if (chapterListPage.audioDialog != null && chapterListPage.audioDialog.isShowing()) {
							chapterListPage.playPreviousChapter(chapterListPage.audioDialog.chapterIndex);
						} else if (chapterListPage.videoDialog != null && chapterListPage.videoDialog.isShowing()) {
							chapterListPage.videoDialog.previousChapter(chapterListPage.videoDialog.getChapterIndex());
						}
					} else if ("edot".equals(mediaType)) {
						chapterListPage.edotDialog.player.previousChapter();
					}
				}
				dismiss();
			}
		});

		// 下一句鈕。
		nextButton = (LinearLayout) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listenActivity != null) {
					listenActivity.player.nextChapter(true);
				} else if (chapterListPage != null) {
					if ("mp3".equals(mediaType)) {
						if (chapterListPage.audioDialog != null && chapterListPage.audioDialog.isShowing()) {
							chapterListPage.playNextChapter(chapterListPage.audioDialog.chapterIndex, true);
						}
					} else if ("MP4".equals(mediaType)) {
						if (chapterListPage.videoDialog != null && chapterListPage.videoDialog.isShowing()) {
							chapterListPage.videoDialog.nextChapter(chapterListPage.videoDialog.getChapterIndex(), true);
						}
					} else if ("resourcelisten".equals(mediaType)) {
						if (chapterListPage.audioDialog != null && chapterListPage.audioDialog.isShowing()) {
							chapterListPage.playNextChapter(chapterListPage.audioDialog.chapterIndex, true);
						} else if (chapterListPage.videoDialog != null && chapterListPage.videoDialog.isShowing()) {
							chapterListPage.videoDialog.nextChapter(chapterListPage.videoDialog.getChapterIndex(), true);
						}
					} else if ("edot".equals(mediaType)) {
						chapterListPage.edotDialog.player.nextChapter(true);
					}
				}
				dismiss();
			}
		});

		// 左側抽屜。
		textButton = (LinearLayout) findViewById(R.id.btn_text);
		// Only the listen activity has a drawer. For the chapter list page this button is hidden
		// below, and a tap would neither act nor dismiss.
		textButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listenActivity != null) {
					listenActivity.openSettingsDrawer();
					dismiss();
				}
			}
		});

		// 語音鈕。
		voiceButton = (LinearLayout) findViewById(R.id.btn_voice);
		// The voice button acts only for the chapter list page. For the listen activity it just
		// dismisses. mp3 needs the audio dialog to be showing, while MP4 passes videoDialog as it
		// is.
		voiceButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (chapterListPage != null) {
					if ("mp3".equals(mediaType)) {
						if (chapterListPage.audioDialog != null && chapterListPage.audioDialog.isShowing()) {
							new Mp3VoiceSettingDialog(context, chapterListPage.audioDialog, 0, 0).show();
						}
					} else if ("MP4".equals(mediaType)) {
						new Mp4VoiceSettingDialog(context, chapterListPage.videoDialog, 0, 0).show();
					} else if ("edot".equals(mediaType)) {
						// This is declared final so the dismiss listener below can ask it whether
						// a voice was chosen.
						final EDotVoiceSettingDialog voiceDialog = new EDotVoiceSettingDialog(context, chapterListPage.edotDialog, 0, 0);
						voiceDialog.setOnDismissListener(new OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								// 語音設定變更後，重建播放器。
								if (voiceDialog.isReturnedFromVoice()) {
									// The old player is first detached through setPlayer(null),
									// then the field is cleared, and then initPlayer builds a new
									// one. The new player picks up the changed voice. Nothing is
									// rebuilt when isReturnedFromVoice is false.
									chapterListPage.edotDialog.player.setPlayer(null);
									chapterListPage.edotDialog.player = null;
									chapterListPage.edotDialog.initPlayer();
								}
							}
						});
						voiceDialog.show();
					}
				}
				dismiss();
			}
		});

		// 章節列表頁不提供左側抽屜鈕。
		if (chapterListPage != null) {
			// INVISIBLE rather than GONE keeps each hidden button's space, so the remaining
			// buttons stay in their usual positions.
			textButton.setVisibility(View.INVISIBLE);
			// 如果是DAISY，則不提供這幾顆鈕。
			if ("DAISY".equals(mediaType)) {
				bookmarkButton.setVisibility(View.INVISIBLE);
				previousButton.setVisibility(View.INVISIBLE);
				nextButton.setVisibility(View.INVISIBLE);
				if (sleepButton != null) {
					sleepButton.setVisibility(View.INVISIBLE);
				}
				if (repeatButton != null) {
					repeatButton.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	// 設定 label 為快轉秒數字串、跟句子數字串其中之一。
	public final void setLabelText(String mediaType, String baseString, TextView textView) {
		// Both strings are built, and the host and media type pick one. For example, baseString
		// "倒轉" with forwardSentences "3" gives "倒轉3句", and with forwardSeconds "5" gives "倒轉5秒".
		// The listen activity and edot use sentences, while mp3, resourcelisten and DAISY use
		// seconds. MP4 and any other type match no branch, so the label keeps the layout's text.
		String sentenceString = baseString + forwardSentences + "句";
		String secondString = baseString + forwardSeconds + "秒";
		if (listenActivity != null) {
			textView.setText(sentenceString);
		} else if (chapterListPage != null) {
			if ("mp3".equals(mediaType)) {
				textView.setText(secondString);						
			} else if ("resourcelisten".equals(mediaType)) {
				textView.setText(secondString);
			} else if ("edot".equals(mediaType)) {
				textView.setText(sentenceString);
			} else if ("DAISY".equals(mediaType)) {
				textView.setText(secondString);
			}
		}
	}

	// 根據對應的狀況，更新播放暫停狀態（包括圖示和文字）。
	public final void updatePlayState(String mediaType) {
		// A paused player shows the play icon with "播放", and a playing one shows the pause icon
		// with "暫停", so the button names what a tap will do. When the relevant dialog is not
		// showing, or the type is DAISY, the layout's initial icon and text stay.
		if (listenActivity != null) {
			if (listenActivity.player.isPaused()) {
				playImage.setImageResource(R.drawable.ic_listen_play);
				playText.setText("播放");
			} else {
				playImage.setImageResource(R.drawable.ic_listen_pause);
				playText.setText("暫停");
			}
		} else if (chapterListPage != null) {
			if ("mp3".equals(mediaType)) {
				if (chapterListPage.audioDialog != null && chapterListPage.audioDialog.isShowing()) {
					// For audio, the paused state comes from the page itself. For video it comes
					// from the video dialog, and for edot from its player.
					if (chapterListPage.isPaused()) {
						playImage.setImageResource(R.drawable.ic_listen_play);
						playText.setText("播放");
					} else {
						playImage.setImageResource(R.drawable.ic_listen_pause);
						playText.setText("暫停");
					}
				}
			} else if ("MP4".equals(mediaType)) {
				if (chapterListPage.videoDialog != null && chapterListPage.videoDialog.isShowing()) {
					if (chapterListPage.videoDialog.isPaused()) {
						playImage.setImageResource(R.drawable.ic_listen_play);
						playText.setText("播放");
					} else {
						playImage.setImageResource(R.drawable.ic_listen_pause);
						playText.setText("暫停");
					}
				}
			} else if ("resourcelisten".equals(mediaType)) {
				if (chapterListPage.audioDialog != null && chapterListPage.audioDialog.isShowing()) {
					if (chapterListPage.isPaused()) {
						playImage.setImageResource(R.drawable.ic_listen_play);
						playText.setText("播放");
					} else {
						playImage.setImageResource(R.drawable.ic_listen_pause);
						playText.setText("暫停");
					}
				} else if (chapterListPage.videoDialog != null && chapterListPage.videoDialog.isShowing()) {
					if (chapterListPage.videoDialog.isPaused()) {
						playImage.setImageResource(R.drawable.ic_listen_play);
						playText.setText("播放");
					} else {
						playImage.setImageResource(R.drawable.ic_listen_pause);
						playText.setText("暫停");
					}
				}
			} else if ("edot".equals(mediaType)) {
				if (chapterListPage.edotDialog.player.isPaused()) {
					playImage.setImageResource(R.drawable.ic_listen_play);
					playText.setText("播放");
				} else {
					playImage.setImageResource(R.drawable.ic_listen_pause);
					playText.setText("暫停");
				}
			} else if ("DAISY".equals(mediaType)) {
				// DAISY 不更新播放狀態。
			}
		}
	}
}
