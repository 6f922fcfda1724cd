/*
 * Runs on the main looper. A message whose what is 10086 and whose obj is a String payload is
 * turned into a new UploadTask and queued again on the shared AnalysisHelper.
 */
package result;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.analysis.AnalysisHelper;
import app.upload.UploadTask;

/**
 * Takes a failed upload's payload back on the main thread and queues it again.
 */
public final class ResultHandler extends Handler {
    public static final Handler handler = new ResultHandler();

    private ResultHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == 10086) {
            AnalysisHelper.getInstance().enqueueTask(new UploadTask(AnalysisHelper.getInstance(), (String) message.obj));
        }
    }
}
