// Stand-in for com.google.android.play.core.review.ReviewInfo of the Play Core library (not served by
// the registry): the token a review flow is launched with.
package com.google.android.play.core.review;

public class ReviewInfo {
    ReviewInfo() {
    }
}
