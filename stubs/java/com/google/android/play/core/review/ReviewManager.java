package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

/**
 * Stand-in for Play's in-app review manager. No store is here to show a review: a request
 * completes successfully with a ReviewInfo, and a launched flow completes.
 */
public class ReviewManager {
    /**
     * Always succeeds at once here; Play's request can fail.
     */
    public Task<ReviewInfo> requestReviewFlow() {
        return new Task<>(new ReviewInfo(), null);
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return new Task<>(null, null);
    }
}
