// Stand-in for Play services' SafeParcelWriter: each field is a header int (id in the low 16 bits, 0xFFFF in the high ones), then an int length, then the value.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;

public class SafeParcelWriter {
    // Writes the header of an object and returns the position where its fields start
    public static int beginObjectHeader(Parcel parcel) {
        return beginField(parcel, 20293);
    }

    // Writes the header of a field and returns the position where its value starts
    private static int beginField(Parcel parcel, int id) {
        parcel.writeInt(0xFFFF0000 | id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    // Puts the object's length into its header
    public static void finishObjectHeader(Parcel parcel, int start) {
        finishField(parcel, start);
    }

    // Puts the length of the value that began at start into the int before it
    private static void finishField(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    public static void writeInt(Parcel parcel, int id, int value) {
        int start = beginField(parcel, id);
        parcel.writeInt(value);
        finishField(parcel, start);
    }

    public static void writeString(Parcel parcel, int id, String value) {
        if (value == null) {
            return;
        }
        int start = beginField(parcel, id);
        parcel.writeString(value);
        finishField(parcel, start);
    }
}
