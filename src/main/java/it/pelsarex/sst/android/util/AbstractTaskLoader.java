package it.pelsarex.sst.android.util;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

/**
 * A task that loads its result in the background, reports messages and progress while it runs and
 * can be cancelled; TaskProgressDialogFragment runs it and shows what it reports. It works like an
 * AsyncTaskLoader, but is none: the support loader's boolean onCancelLoad() would clash with the
 * listener's onCancelLoad() that tasks such as OpenPdfTask implement.
 */
public abstract class AbstractTaskLoader {

    private static final String TAG = LogUtils.makeLogTag(AbstractTaskLoader.class);

    /**
     * Receives, on the main thread, what the task publishes and its result.
     */
    public interface TaskListener {
        void onTaskMessage(String message);

        void onTaskProgress(int progress);

        void onTaskFinished(Object result);
    }

    private final Handler mHandler;
    /**
     * Volatile because cancel runs on the main thread while loadInBackground reads isCanselled on
     * the worker.
     */
    private volatile boolean mCancelled;
    private volatile TaskListener mListener;

    public AbstractTaskLoader(FragmentActivity activity) {
        // Every listener call is posted to the main looper, whatever thread publishes it.
        mHandler = new Handler(activity.getMainLooper());
    }

    /**
     * Runs loadInBackground on a thread of its own; the listener gets the result on the main
     * thread, unless the task was cancelled, in which case onCanceled gets it.
     */
    public void start(TaskListener listener) {
        // Each call starts a new thread, so calling it twice runs two loads.
        mListener = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs to the end even after cancel; work that should stop early must poll
                // isCanselled.
                final Object result = loadInBackground();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked at delivery on the main thread, so a cancel made before delivery
                        // still sends the result to onCanceled.
                        if (mCancelled || mListener == null) {
                            onCanceled(result);
                        } else {
                            mListener.onTaskFinished(result);
                        }
                    }
                });
            }
        }, TAG).start();
    }

    public abstract Object loadInBackground();

    protected void publishMessage(final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onTaskMessage(message);
                }
            }
        });
    }

    protected void publishProgress(final int progress) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onTaskProgress(progress);
                }
            }
        });
    }

    /**
     * Stops the task: the running work sees isCanselled() and its result goes to onCanceled.
     */
    public void cancel() {
        mCancelled = true;
        // Also drops messages and progress that were already posted but have not yet run.
        mListener = null;
    }

    public boolean isCanselled() {
        return mCancelled;
    }

    /**
     * Receives the result of a task that was cancelled.
     */
    public void onCanceled(Object data) {
        // By default the result is only logged; override this to release what it holds.
        LogUtils.LOGD(TAG, "task cancelled, result dropped: " + data);
    }

    public abstract Bundle getArguments();

    public abstract void setArguments(Bundle arguments);
}
