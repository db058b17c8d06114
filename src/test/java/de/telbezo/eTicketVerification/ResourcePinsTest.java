/*
 * Checks under Robolectric that the resource ids written into the app's, the Aztec scanner's and
 * the AndroidX test library's R classes are the ids the merged resources really carry, and that
 * enough of them match.
 */
package de.telbezo.eTicketVerification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import androidx.test.core.app.ApplicationProvider;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The hand-written R classes are what the code compiles against: aapt must give each defined resource that id. */
@RunWith(RobolectricTestRunner.class)
public class ResourcePinsTest {

    @Test
    public void everyDefinedResourceHasTheIdItsRClassGives() throws Exception {
        Resources res = ApplicationProvider.<Context>getApplicationContext().getResources();
        int found = 0;
        for (Class<?> r : new Class<?>[] {R.class, com.norviren.aztec.scanner.R.class, androidx.test.core.R.class}) {
            for (Class<?> type : r.getClasses()) {
                for (Field f : type.getFields()) {
                    int id = f.getInt(null);
                    // Zero means the app package defines no resource of this name and type, and a
                    // field may only fail to match when this is zero.
                    int defined = res.getIdentifier(f.getName(), type.getSimpleName(), "de.telbezo.eTicketVerification");
                    String name;
                    try {
                        // Entry names keep dots where the field names have underscores, so the
                        // dots are replaced before comparing.
                        name = res.getResourceEntryName(id).replace('.', '_');
                    } catch (Resources.NotFoundException notDefined) {
                        name = null;
                    }
                    if (!f.getName().equals(name)) {
                        assertEquals("not pinned: " + type.getSimpleName() + " " + f.getName(), 0, defined);
                        continue;
                    }
                    assertEquals(type.getSimpleName(), res.getResourceTypeName(id));
                    found++;
                }
            }
        }
        // Guards against the loop passing because almost nothing matched.
        assertTrue(found > 90);
        assertEquals("eTicket Verification", res.getString(R.string.app_name));
    }
}
