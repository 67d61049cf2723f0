// Stand-in for Play services vision's Barcode (obfuscated name): a decoded code's raw value and bounding box.
package com.google.android.gms.d.a;

import android.graphics.Rect;

public class a {
    public String c_3;
    private Rect box;

    public a(String rawValue, Rect box) {
        this.c_3 = rawValue;
        this.box = box;
    }

    public Rect a() {
        return box;
    }

    public static class l {
        public int a;
        public String b;
        public String c;
        public int d;

        public l(int a, String b, String c, int d) {
            this.a = a;
            this.b = b;
            this.c = c;
            this.d = d;
        }
    }
}
