/*
 * Static helpers that each forward one call to a platform method on the object passed in,
 * returning its result unchanged. The methods share no state and need no particular call order,
 * and the overloads named m differ only by parameter types.
 */
package androidx.tracing;

import android.app.job.JobParameters;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static Context m(JobInfoSchedulerService jobInfoSchedulerService) {
        return jobInfoSchedulerService.getApplicationContext();
    }

    /**
     * Tells the job scheduler this job is done; true for wantsReschedule asks it to run the job
     * again later.
     */
    public static void m(JobInfoSchedulerService jobInfoSchedulerService, JobParameters jobParameters, boolean wantsReschedule) {
        jobInfoSchedulerService.jobFinished(jobParameters, wantsReschedule);
    }

    /**
     * The platform returns null here when the view is not attached to a window.
     */
    public static WindowInsets m(DrawerLayout drawerLayout) {
        return drawerLayout.getRootWindowInsets();
    }

    public static void m(DrawerLayout drawerLayout, View.OnApplyWindowInsetsListener onApplyWindowInsetsListener) {
        drawerLayout.setOnApplyWindowInsetsListener(onApplyWindowInsetsListener);
    }

    /**
     * Forwards the styling inputs the view was built with, so the platform can keep them with the
     * view.
     */
    public static void m(ViewPager2 viewPager2, Context context, int[] styleable, AttributeSet attributeSet, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        viewPager2.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, defStyleAttr, defStyleRes);
    }
}
