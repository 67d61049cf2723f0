/*
 * Writes a Barcode.l into a Parcel as a safe-parcel object and rebuilds it when read back. The
 * static a writes two ints and two strings inside an object header. createFromParcel reads fields
 * until it reaches the header's end position, dispatching on each field id, and then calls the
 * constructor with the values in the order int, string, string, int.
 */
package com.google.android.gms.vision.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Creator for Barcode.l that writes and reads four fields under ids 1 to 4; both sides must keep the
 * same ids and field types.
 */
public final class o implements Parcelable.Creator {
    static void a(Barcode.l value, Parcel parcel) {
        // The returned position is kept so finishObjectHeader can go back and fill in the object's
        // total length once every field has been written.
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, value.a);
        SafeParcelWriter.writeString(parcel, 2, value.b);
        SafeParcelWriter.writeString(parcel, 3, value.c);
        SafeParcelWriter.writeInt(parcel, 4, value.d);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Barcode.l[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int secondInt = 0;
        String secondString = null;
        // The end position marks where this object's fields stop. A field that never appears keeps
        // its default of 0 or null.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String firstString = null;
        int firstInt = 0;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // The field id is held in the lower 16 bits of the header
            switch (0xFFFF & header) {
                case 1:
                    firstInt = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    firstString = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    secondString = SafeParcelReader.createString(parcel, header);
                    break;
                case 4:
                    secondInt = SafeParcelReader.readInt(parcel, header);
                    break;
                default:
                    // Fields with other ids are stepped over by their encoded length, so extra
                    // fields do not stop parsing.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // After the loop the position is at or past end. Anything but an exact match means the
        // last field ran beyond the object's declared size.
        if (parcel.dataPosition() != end) {
            throw new SafeParcelReader.ParseException("Overread allowed size end=" + end, parcel);
        }
        return new Barcode.l(firstInt, firstString, secondString, secondInt);
    }
}
