package tw.edu.galverex.viis.ntl_vilib;

import android.app.AlertDialog;

import app.task.CancelDeliveryTask;
import app.task.TaskCallback;

/**
 * Callback for CancelDeliveryTask. On completion it shows the task's result in a dialog whose
 * button removes the case's items from the page.
 */
public class PostPackageListItemPage$CancelDialogTask implements TaskCallback {
    public final PostPackageListItemPage page;
    public final CancelDeliveryTask task;
    public final String caseId;

    public PostPackageListItemPage$CancelDialogTask(PostPackageListItemPage page, CancelDeliveryTask task, String caseId) {
        this.page = page;
        this.task = task;
        this.caseId = caseId;
    }

    @Override
    public void onComplete() {
        new AlertDialog.Builder(this.page).setTitle(R.string.common_tips).setMessage(this.task.getResult()).setPositiveButton(R.string.common_i_know, new PostPackageListItemPage$CancelClickListener(this)).show();
    }
}
