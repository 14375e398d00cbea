/*
 * Static helpers for an Activity: one starts the Play in-app review flow, the other sets or clears
 * the window's keep-screen-on flag. Inside this package the simple name System refers to this
 * class, not java.lang.System.
 */
package com.fendadex;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

public class System {
    private static final String TAG = "LA_System";
    public static void requestAppReview(Activity activity, Context appContext) {
        ReviewManager manager = ReviewManagerFactory.create(appContext);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        Log.i(TAG, "request app review");
        // Two asynchronous steps: requestReviewFlow must succeed and yield a ReviewInfo before
        // launchReviewFlow can show the flow. Its completion is only logged, whatever the user
        // did.
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(task1 -> {
                    Log.i(TAG, "app review flow complete");

                });
            } else {
                Log.e(TAG, "app review failed, " + task.getException().getMessage());
            }
        });
    }

    /**
     * Set the screen always on or off
     * @param turnon true to set always on, false to turn it off
     */
    public static void setScreenAlwaysOn(Activity activity, boolean turnon) {
        if (activity == null) {
            Log.e(TAG,"missing activity in 'setScreenAlwaysOn'");
            return;
        }
        // keep screen on
        if (turnon)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
