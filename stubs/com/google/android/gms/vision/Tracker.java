// Stand-in for Play services vision's Tracker: told about one detected item over the frames.
package com.google.android.gms.vision;

public abstract class Tracker<T> {
    // A new item with this id
    public void onNewItem(int id) {
    }

    // The item seen again
    public void onUpdate(T item) {
    }

    // The item missing from a frame
    public void onMissing() {
    }

    // The detection ended
    public void onDone() {
    }
}
