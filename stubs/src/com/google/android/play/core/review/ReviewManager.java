// Stand-in for com.google.android.play.core.review.ReviewManager of the Play Core library (not served
// by the registry). Only the members the app calls.
package com.google.android.play.core.review;

import android.app.Activity;
import com.google.android.play.core.tasks.Task;

public interface ReviewManager {
    Task<ReviewInfo> requestReviewFlow();

    Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo);
}
