/*
 * Round-trips a DeviceItem through a Parcel and checks that the name and id come back.
 */
package com.nordelor.bluetoothpair.deviceitem;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceItemTest {

    @Test
    public void nameAndIdSurviveAParcel() {
        Parcel parcel = Parcel.obtain();
        new DeviceItem(null, null, "Speaker", "00:11:22:33:44:55").writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts where writing began; otherwise createFromParcel
        // would read from the end.
        parcel.setDataPosition(0);

        DeviceItem item = (DeviceItem) DeviceItem.CREATOR.createFromParcel(parcel);
        assertEquals("Speaker", item.getName());
        assertEquals("00:11:22:33:44:55", item.getId());
    }
}
