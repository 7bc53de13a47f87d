/*
 * Stand-in for the measurement job service of Google Play services, which cannot run here. Its
 * job has nothing to upload; once it has run, the service reports itself finished through the
 * project's Kotlin helper.
 */
package com.google.android.gms.measurement;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import kotlin.io.path.DirectoryEntriesReaderExternalSyntheticApiModelOutline0;

public class AppMeasurementJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        new Handler(Looper.getMainLooper()).post(() ->
                DirectoryEntriesReaderExternalSyntheticApiModelOutline0.jobFinished(this, params, false));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
