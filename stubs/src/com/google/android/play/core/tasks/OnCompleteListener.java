// Stand-in for com.google.android.play.core.tasks.OnCompleteListener of the Play Core library (not
// served by the registry). Only the members the app calls.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<ResultT> {
    void onComplete(Task<ResultT> task);
}
