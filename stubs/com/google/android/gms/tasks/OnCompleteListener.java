// Stand-in for Google Play services Tasks (not the real SDK): hears that a Task has finished.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
