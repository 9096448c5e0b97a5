/*
 * Shows a full-window menu of large buttons over the EPUB reader, each forwarding one reading
 * command to the host activity. The constructor inflates the layout, keeps the context as the
 * activity only when it is an NtlFrontEpubActivity, and then wires every button. Each action
 * except back calls one activity method and then dismisses the dialog. When the context is any
 * other kind, only back responds. The bookmark icon is set from the result the activity passes to
 * a callback, not from any state kept here.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralrelix.frontepub.FrontAddBookmarkListener;

import ebook.NtlFrontEpubActivity;

public class FrontEpubReadModeDialog extends Dialog {
    public LinearLayout backButton;
    public LinearLayout chapterButton;
    public LinearLayout increaseButton;
    public LinearLayout reduceButton;
    public LinearLayout nextButton;
    public LinearLayout previousButton;
    public LinearLayout nextPageButton;
    public LinearLayout reversePageButton;
    public LinearLayout playButton;
    public LinearLayout bookmarkButton;
    public LinearLayout leaveButton;
    public ImageView bookmarkImage;

    /**
     * Null unless the constructing context is an NtlFrontEpubActivity. Every listener other than
     * back tests it first, so with a null value those buttons do nothing and the dialog stays
     * open.
     */
    public NtlFrontEpubActivity activity;

    public FrontEpubReadModeDialog(Context context) {
        // The no-title light theme makes the dialog fill the window. The content view must be set
        // before the findViewById lookups below, which search it.
        super(context, android.R.style.Theme_Light_NoTitleBar);
        setContentView(R.layout.dialog_read_mode_big_button3);

        if(context instanceof NtlFrontEpubActivity) {
            activity = (NtlFrontEpubActivity)context;
        }

        backButton = (LinearLayout)findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back needs no activity, so it closes the dialog in every case.
                FrontEpubReadModeDialog.this.dismiss();

            }
        });
        chapterButton = (LinearLayout)findViewById(R.id.btn_chapter);
        chapterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed only after the activity call, and only when an activity
                // exists; the same guard-call-dismiss pattern repeats for each reader button
                // below.
                if(activity!=null) {
                    activity.showChapterList();
                    FrontEpubReadModeDialog.this.dismiss();
                }
            }
        });
        reduceButton = (LinearLayout)findViewById(R.id.btn_text_reduce);
        reduceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null) {
                    activity.decreaseFontSize();
                    FrontEpubReadModeDialog.this.dismiss();
                }
            }
        });
        increaseButton = (LinearLayout)findViewById(R.id.btn_text_increase);
        increaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(activity!=null) {
                    activity.increaseFontSize();
                    FrontEpubReadModeDialog.this.dismiss();
                }
            }
        });
        reversePageButton = (LinearLayout) findViewById(R.id.btn_reverse_page);
        reversePageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(activity!=null) {
                    activity.turnToPrevPage();
                    FrontEpubReadModeDialog.this.dismiss();
                }
            }
        });
        nextPageButton = (LinearLayout)findViewById(R.id.btn_next_page);
        nextPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(activity!=null) {
                    activity.turnToNextPage();
                    FrontEpubReadModeDialog.this.dismiss();
                }
            }
        });
        previousButton = (LinearLayout) findViewById(R.id.btn_previous);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(activity!=null) {
                    activity.turnToPrevChapter();
                    FrontEpubReadModeDialog.this.dismiss();
                }
            }
        });
        nextButton = (LinearLayout) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(activity!=null) {
                    activity.turnToNextChapter();
                    FrontEpubReadModeDialog.this.dismiss();
                }
            }
        });
        // Play toggles text-to-speech mode on the activity rather than playing anything in this
        // dialog.
        playButton = (LinearLayout)findViewById(R.id.btn_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(activity!=null) {
                    activity.toggleTtsMode();
                    FrontEpubReadModeDialog.this.dismiss();
                }
            }
        });
        bookmarkButton = (LinearLayout)findViewById(R.id.btn_bookmark);
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(activity!=null) {
                    activity.toggleBookmark();
                    FrontEpubReadModeDialog.this.dismiss();
                }
            }
        });

        // bookmarkImage is looked up only here, so it stays null without an activity. The callback
        // picks the selected icon when onFinish reports true and the plain icon otherwise; it
        // changes only the icon, while the button's own click still toggles through the activity.
        if(activity != null) {
            bookmarkImage = (ImageView)findViewById(R.id.image_bookmark);
            activity.checkBookmarks(new FrontAddBookmarkListener() {
                @Override
                public void onFinish(boolean isAdded) {
                    if(isAdded) {
                        bookmarkImage.setImageResource(R.drawable.vilib_reader_toolbar_bookmark_selected);
                    }
                    else {
                        bookmarkImage.setImageResource(R.drawable.vilib_reader_toolbar_bookmark);
                    }
                }
            });
        }

        leaveButton = (LinearLayout)findViewById(R.id.btn_leave);
        leaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(activity!=null) {
                    // Leave closes the book through the activity, and the dialog is dismissed
                    // afterwards like the other actions.
                    activity.closeBook();
                    FrontEpubReadModeDialog.this.dismiss();
                }
            }
        });
    }


}
