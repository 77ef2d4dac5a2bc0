/*
 * Checks under Robolectric that R.drawable has exactly six public fields. It also checks that each
 * field's int value resolves to this package's drawable named after the field, and that the value
 * decodes to a non-null bitmap.
 */
package com.mivabex.traffic.racing.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;
import android.graphics.BitmapFactory;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RTest {

    @Test
    public void everyDrawableIdResolvesToItsImage() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        Field[] fields = R.drawable.class.getFields();
        assertEquals(6, fields.length);
        for (Field field : fields) {
            int id = field.getInt(null);
            assertEquals("com.mivabex.traffic.racing.resources:drawable/" + field.getName(), resources.getResourceName(id));
            // The field name is the assertion message, so a report names the image that failed to
            // decode.
            assertNotNull(field.getName(), BitmapFactory.decodeResource(resources, id));
        }
    }
}
