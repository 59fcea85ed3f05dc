// Stand-in for Google Play services tasks: what a successful task hands its result to.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}
