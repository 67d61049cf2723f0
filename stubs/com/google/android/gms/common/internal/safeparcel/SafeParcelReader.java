// Stand-in for Play services' SafeParcelReader: reads what SafeParcelWriter writes; a header whose high 16 bits are not 0xFFFF holds the length there instead.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;

public class SafeParcelReader {
    private static int size(Parcel parcel, int header) {
        if ((header & 0xFFFF0000) != 0xFFFF0000) {
            return header >>> 16;
        }
        return parcel.readInt();
    }

    private static void skipTo(Parcel parcel, int position) {
        if (position > parcel.dataSize()) {
            throw new ParseException("Overread allowed size end=" + parcel.dataSize(), parcel);
        }
        parcel.setDataPosition(position);
    }

    // Reads the object header and returns the position where the object ends
    public static int validateObjectHeader(Parcel parcel) {
        int header = parcel.readInt();
        int size = size(parcel, header);
        int start = parcel.dataPosition();
        if ((header & 0xFFFF) != 20293) {
            throw new ParseException("Expected object header. Got 0x" + Integer.toHexString(header), parcel);
        }
        int end = start + size;
        if (end < start || end > parcel.dataSize()) {
            throw new ParseException("Size read is invalid start=" + start + " end=" + end, parcel);
        }
        return end;
    }

    // Skips a field
    public static void skipUnknownField(Parcel parcel, int header) {
        int size = size(parcel, header);
        skipTo(parcel, parcel.dataPosition() + size);
    }

    public static int readInt(Parcel parcel, int header) {
        int size = size(parcel, header);
        int start = parcel.dataPosition();
        // The library throws a ParseException unless the size is 4; this stub reads the int at any
        // size.
        int value = parcel.readInt();
        skipTo(parcel, start + size);
        return value;
    }

    public static String createString(Parcel parcel, int header) {
        int size = size(parcel, header);
        int start = parcel.dataPosition();
        // The library gives null for a zero size; this stub still reads a string.
        String value = parcel.readString();
        skipTo(parcel, start + size);
        return value;
    }

    public static class ParseException extends RuntimeException {
        public ParseException(String message, Parcel parcel) {
            super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
        }
    }
}
