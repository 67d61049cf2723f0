// Stand-in for Play services vision's Tracker (obfuscated name): told about one detected item over the frames.
package com.google.android.gms.d;

public abstract class e<T> {
    // A new item with this id
    public void a(int id) {
    }

    // The item seen again
    public void a(T item) {
    }

    // The item missing from a frame
    public void a() {
    }

    // The detection ended
    public void b() {
    }
}
