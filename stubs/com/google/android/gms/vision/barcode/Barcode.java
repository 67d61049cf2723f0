// Stand-in for Play services vision's Barcode: a decoded code's raw value and bounding box.
package com.google.android.gms.vision.barcode;

import android.graphics.Rect;

public class Barcode {
    public String rawValue;
    private Rect box;

    public Barcode(String rawValue, Rect box) {
        this.rawValue = rawValue;
        this.box = box;
    }

    public Rect getBoundingBox() {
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
