// Stand-in for com.google.android.play.core.review.ReviewManagerFactory of the Play Core library (not
// served by the registry). There is no Play Store here: requesting a review flow always gives a
// ReviewInfo, and launching it completes at once without showing anything, as the real flow does
// when Play decides not to show the dialog.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import com.google.android.play.core.tasks.Task;

public class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                return new Task<>(new ReviewInfo(), null);
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                return new Task<>(null, null);
            }
        };
    }
}
