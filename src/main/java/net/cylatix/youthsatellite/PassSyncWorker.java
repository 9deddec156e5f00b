/*
 * A WorkManager worker whose run only cancels both unique pass-sync works and reports success.
 * cancel can also be called directly.
 */
package net.cylatix.youthsatellite;

import android.content.Context;

import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class PassSyncWorker extends Worker {
    public PassSyncWorker(Context context, WorkerParameters params) { super(context, params); }

    /** Cancels the unique pass sync work. */
    public static void cancel(Context context) {
        WorkManager work = WorkManager.getInstance(context);
        work.cancelUniqueWork("satellite-selected-passes");
        // Both unique names are cancelled in turn; a name with nothing enqueued has no effect.
        work.cancelUniqueWork("satellite-selected-passes-check");
    }

    @Override
    public Result doWork() {
        cancel(getApplicationContext());
        return Result.success();
    }
}
