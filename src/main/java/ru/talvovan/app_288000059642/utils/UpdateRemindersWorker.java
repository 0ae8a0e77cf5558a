/*
 * A WorkManager worker that writes a start entry to the app log and an event through
 * SessionManager, then returns Result.success(). An exception inside the try block would be logged
 * and turn the result into Result.failure().
 */
package ru.talvovan.app_288000059642.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import ru.talvovan.app_288000059642.network.SessionManager;

public class UpdateRemindersWorker extends Worker {

    public UpdateRemindersWorker(
            @NonNull Context context,
            @NonNull WorkerParameters parameters)
    {
        super(context, parameters);
    }

    @NonNull
    @Override
    public Result doWork() {

        AppLogger.logWarning( "URWORKER","UpdateRemindersWorker.doWork start");
        SessionManager.logEvent( "URWORKER","UpdateRemindersWorker.doWork" );

        Result wr = null;
        boolean success = false;

        // The loop runs at most once, because both paths break; it only serves as a block to
        // leave.
        while(true) {
            try {

                success = true;

                break;
            } catch (Exception e) {
                AppLogger.logException(e);
                AppLogger.logErrorWithThrowable("URWORKER", String.format("!!! doWork except %s", e.getMessage()), e);
            }

            break;
        }

        if( success )
            wr = Result.success();
        else
            wr = Result.failure();

        return wr;
    }


}
