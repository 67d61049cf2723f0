// Stand-in for Play services vision's MultiProcessor: only its Factory, which makes a tracker for a new item.
package com.google.android.gms.vision;

public class MultiProcessor {
    public interface Factory<T> {
        Tracker create();
    }
}
