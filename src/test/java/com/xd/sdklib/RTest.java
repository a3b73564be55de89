/*
 * Uses reflection to check every int field of each nested class of both R classes. Each must
 * resolve, through the application's Resources, to com.xd.byg.zenlelix:type/field, so the
 * committed ids match the packed resource table.
 */
package com.xd.sdklib;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RTest {
    @Test
    public void everyCommittedRFieldNamesItsResourceInThePackedTable() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> r : new Class<?>[] {R.class, com.xd.byg.zenlelix.R.class}) {
            for (Class<?> type : r.getDeclaredClasses()) {
                for (Field f : type.getDeclaredFields()) {
                    int id = f.getInt(null);
                    // The message gives the R class and the id in hex, pointing straight at a
                    // mismatched value.
                    assertEquals(String.format("%s 0x%08x", r.getName(), id),
                            "com.xd.byg.zenlelix:" + type.getSimpleName() + "/" + f.getName(), res.getResourceName(id));
                }
            }
        }
    }
}
