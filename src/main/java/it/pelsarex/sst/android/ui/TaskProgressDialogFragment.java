/*
 * Builder creates the fragment, hands it the task, listener and title, and shows it; onCreate then
 * starts the task with this fragment as its TaskListener. Messages and progress are kept in fields
 * as well as pushed to the dialog, so a dialog rebuilt after rotation shows the latest state. The
 * result, or news of a cancellation, is passed on to the ITaskLoaderListener.
 */
package it.pelsarex.sst.android.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import it.pelsarex.sst.android.util.AbstractTaskLoader;
import it.pelsarex.sst.android.util.ITaskLoaderListener;

/**
 * Runs a task while a progress dialog shows its title, messages and progress; hands the result to
 * the listener, or tells it that the task was cancelled when the dialog is.
 */
public class TaskProgressDialogFragment extends DialogFragment
        implements AbstractTaskLoader.TaskListener {

    private static final String FRAGMENT_TAG = "task_progress_dialog";

    private AbstractTaskLoader mTask;
    private ITaskLoaderListener mListener;
    private String mTitle;
    private String mMessage = "";
    private int mProgress;

    public static class Builder {
        private final FragmentActivity mActivity;
        private final AbstractTaskLoader mTask;
        private final String mTitle;
        /**
         * Dialogs from this builder are not cancelable unless setCancelable(true) is called.
         */
        private boolean mCancelable;
        private ITaskLoaderListener mListener;

        public Builder(FragmentActivity activity, AbstractTaskLoader task, String title) {
            mActivity = activity;
            mTask = task;
            mTitle = title;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setTaskLoaderListener(ITaskLoaderListener listener) {
            mListener = listener;
            return this;
        }

        public TaskProgressDialogFragment show() {
            TaskProgressDialogFragment fragment = new TaskProgressDialogFragment();
            // These are passed through fields, not arguments; setRetainInstance in onCreate keeps
            // them across configuration changes.
            fragment.mTask = mTask;
            fragment.mListener = mListener;
            fragment.mTitle = mTitle;
            fragment.setCancelable(mCancelable);
            fragment.show(mActivity.getSupportFragmentManager(), FRAGMENT_TAG);
            return fragment;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Starts the task only on first creation; a fragment restored from saved state does not
        // start it again.
        if (savedInstanceState == null) {
            mTask.start(this);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(mTitle);
        dialog.setMessage(mMessage);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Progress is a percentage from 0 to 100.
        dialog.setMax(100);
        dialog.setProgress(mProgress);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // A retained dialog would otherwise be dismissed when its activity is recreated.
        if (getDialog() != null) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onTaskMessage(String message) {
        mMessage = message;
        // There is no dialog between teardown and recreation; the stored value is applied when
        // onCreateDialog runs.
        if (getDialog() != null) {
            ((ProgressDialog) getDialog()).setMessage(message);
        }
    }

    @Override
    public void onTaskProgress(int progress) {
        mProgress = progress;
        if (getDialog() != null) {
            ((ProgressDialog) getDialog()).setProgress(progress);
        }
    }

    @Override
    public void onTaskFinished(Object data) {
        // State loss is allowed because the result can arrive after the activity has saved its
        // state.
        dismissAllowingStateLoss();
        mListener.onLoadFinished(data);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling first makes the task send its result to onCanceled rather than to this
        // fragment.
        mTask.cancel();
        mListener.onCancelLoad();
    }
}
