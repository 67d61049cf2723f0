// Stand-in for Play services' SafeParcelWriter (obfuscated method names): each field is a header int (id in the low 16 bits, 0xFFFF in the high ones), then an int length, then the value.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;

public class SafeParcelWriter {
    // Writes the header of a field or object and returns the position where its value starts
    public static int a(Parcel parcel, int id) {
        parcel.writeInt(0xFFFF0000 | id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    // Puts the length of the value that began at start into the int before it
    public static void b(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    public static void a(Parcel parcel, int id, int value) {
        int start = a(parcel, id);
        parcel.writeInt(value);
        b(parcel, start);
    }

    public static void a(Parcel parcel, int id, String value) {
        if (value == null) {
            return;
        }
        int start = a(parcel, id);
        parcel.writeString(value);
        b(parcel, start);
    }
}
