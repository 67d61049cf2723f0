// Stand-in for Play services' Size (obfuscated name): a width and a height.
package com.google.android.gms.common.a;

public class a {
    public int a;
    public int b;

    public a(int width, int height) {
        this.a = width;
        this.b = height;
    }
}
