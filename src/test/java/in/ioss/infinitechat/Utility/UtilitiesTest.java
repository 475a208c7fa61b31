/*
 * Checks timestamp display: the current time shows as a 12-hour clock time, an older day as its
 * date, and null as an empty string. It also checks that the day comparison splits at midnight.
 */
package in.ioss.infinitechat.Utility;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UtilitiesTest {

    @Test
    public void timestampsReadAsTimeTodayElseDateAndUnreadableAsNothing() {
        // The AM/PM pattern assumes the default locale prints English day-period markers.
        assertTrue(Utilities.getReadableDateOrTime(Utilities.getCurrentTimeStamp()).matches("\\d\\d:\\d\\d [AP]M"));
        assertEquals("20 Mar 2017", Utilities.getReadableDateOrTime("2017-03-20 13:18:00"));
        assertEquals("", Utilities.getReadableDateOrTime(null));

        assertTrue(Utilities.isDifferentDate("2017-03-20 23:59:00", "2017-03-21 00:01:00"));
        assertFalse(Utilities.isDifferentDate("2017-03-20 00:01:00", "2017-03-20 23:59:00"));
    }
}
