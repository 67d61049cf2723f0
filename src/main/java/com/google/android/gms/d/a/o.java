package com.google.android.gms.d.a;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Creator for a.l that writes and reads four fields under ids 1 to 4; both sides must keep the
 * same ids and field types.
 */
public final class o implements Parcelable.Creator {
    static void a(a.l value, Parcel parcel) {
        int header = SafeParcelWriter.a(parcel, 20293);
        SafeParcelWriter.a(parcel, 1, value.a);
        SafeParcelWriter.a(parcel, 2, value.b);
        SafeParcelWriter.a(parcel, 3, value.c);
        SafeParcelWriter.a(parcel, 4, value.d);
        // Must come after the last field write, since it takes the header value returned when
        // writing began.
        SafeParcelWriter.b(parcel, header);
    }

    @Override
    public final Object[] newArray(int size) {
        return new a.l[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Fields missing from the parcel keep these defaults: 0 for the ints and null for the
        // strings.
        int secondInt = 0;
        String secondString = null;
        int end = SafeParcelReader.a(parcel);
        String firstString = null;
        int firstInt = 0;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // The field id is held in the lower 16 bits of the header
            switch (0xFFFF & header) {
                case 1:
                    firstInt = SafeParcelReader.c(parcel, header);
                    break;
                case 2:
                    firstString = SafeParcelReader.g(parcel, header);
                    break;
                case 3:
                    secondString = SafeParcelReader.g(parcel, header);
                    break;
                case 4:
                    secondInt = SafeParcelReader.c(parcel, header);
                    break;
                default:
                    // Ids other than 1 to 4 land here and set no field.
                    SafeParcelReader.a(parcel, header);
                    break;
            }
        }
        // Reading past the declared end means a field length did not match, so fail rather than
        // return a half-read object.
        if (parcel.dataPosition() != end) {
            throw new SafeParcelReader.ParseException("Overread allowed size end=" + end, parcel);
        }
        return new a.l(firstInt, firstString, secondString, secondInt);
    }
}
