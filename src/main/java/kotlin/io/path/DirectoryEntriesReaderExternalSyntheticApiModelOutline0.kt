/*
 * Exposes one static helper that reports to the platform that a job run by an
 * AppMeasurementJobService has finished.
 */
package kotlin.io.path

import android.app.job.JobParameters
import com.google.android.gms.measurement.AppMeasurementJobService

// Outlined call to JobService.jobFinished.
object DirectoryEntriesReaderExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun jobFinished(appMeasurementJobService: AppMeasurementJobService, jobParameters: JobParameters, wantsReschedule: Boolean) {
        // Passing true for wantsReschedule asks JobScheduler to run the job again under its
        // backoff policy, while false marks the job complete.
        appMeasurementJobService.jobFinished(jobParameters, wantsReschedule)
    }
}
