package in.ioss.infinitechat.Utility;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UtilitiesTest {

    @Test
    public void timestampsReadAsTimeTodayElseDateAndUnreadableAsNothing() {
        assertTrue(Utilities.getReadableDateOrTime(Utilities.getCurrentTimeStamp()).matches("\\d\\d:\\d\\d [AP]M"));
        assertEquals("20 Mar 2017", Utilities.getReadableDateOrTime("03-20-2017 13:18:00"));
        assertEquals("", Utilities.getReadableDateOrTime(null));

        assertTrue(Utilities.isDifferentDate("03-20-2017 23:59:00", "03-21-2017 00:01:00"));
        assertFalse(Utilities.isDifferentDate("03-20-2017 00:01:00", "03-20-2017 23:59:00"));
    }
}
