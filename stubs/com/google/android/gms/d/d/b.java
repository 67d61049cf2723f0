// Stand-in for Play services vision's MultiProcessor.Factory (obfuscated name): makes a tracker for a new item.
package com.google.android.gms.d.d;

public interface b<T> {
    com.google.android.gms.d.e a();
}
