/*
 * Robolectric tests of the Barcode.l parcel path. One test writes an object with o.a and reads it
 * back. The other builds parcels by hand with SafeParcelWriter, or writes raw ints, to check which
 * fields survive and that a size running past the data fails. Both read through the read helper,
 * which rewinds the parcel first.
 */
package com.google.android.gms.vision.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parcel creator o writes Barcode.l and reads it back. */
@RunWith(RobolectricTestRunner.class)
public class ParcelCreatorTest {
    @Test
    public void fieldsComeBack() {
        Parcel parcel = Parcel.obtain();
        // The four values given to the constructor must come back in fields a to d, in that order.
        o.a(new Barcode.l(7, "first", "second", -3), parcel);
        Barcode.l read = read(parcel);
        assertEquals(7, read.a);
        assertEquals("first", read.b);
        assertEquals("second", read.c);
        assertEquals(-3, read.d);
    }

    @Test
    public void unknownFieldsSkippedMissingKeepDefaultsOverreadThrows() {
        Parcel parcel = Parcel.obtain();
        int object = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 9, "unknown");
        SafeParcelWriter.writeInt(parcel, 4, 5);
        SafeParcelWriter.finishObjectHeader(parcel, object);
        // Field 9 is skipped and fields 1 to 3 keep their defaults (0, null, null), while the
        // value written under id 4 lands in d.
        Barcode.l read = read(parcel);
        assertEquals(0, read.a);
        assertNull(read.b);
        assertNull(read.c);
        assertEquals(5, read.d);

        // The object declares 8 bytes, its field 1 says 8 bytes of value after its own 8
        Parcel overread = Parcel.obtain();
        // The ints go in one by one with writeInt, so the reader meets the sizes exactly as stated
        // in the comment above.
        for (int value : new int[] {0xFFFF0000 | 20293, 8, 0xFFFF0000 | 1, 8, 1, 2}) {
            overread.writeInt(value);
        }
        assertThrows(SafeParcelReader.ParseException.class, () -> read(overread));
    }

    private static Barcode.l read(Parcel parcel) {
        // Writing leaves the data position at the end of the parcel, so reading must start again
        // from 0.
        parcel.setDataPosition(0);
        return (Barcode.l) new o().createFromParcel(parcel);
    }
}
