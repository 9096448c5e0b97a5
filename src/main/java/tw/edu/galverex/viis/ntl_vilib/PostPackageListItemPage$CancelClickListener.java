package tw.edu.galverex.viis.ntl_vilib;

import android.content.DialogInterface;

/**
 * Runs on the result dialog's button and removes the case from the page whatever result text the
 * server returned.
 */
public class PostPackageListItemPage$CancelClickListener implements DialogInterface.OnClickListener {
    public final PostPackageListItemPage$CancelDialogTask dialogTask;

    public PostPackageListItemPage$CancelClickListener(PostPackageListItemPage$CancelDialogTask cancelDialogTask) {
        this.dialogTask = cancelDialogTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PostPackageListItemPage.removeCase(this.dialogTask.page, this.dialogTask.caseId);
    }
}
