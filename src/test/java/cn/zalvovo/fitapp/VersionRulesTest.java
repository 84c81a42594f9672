package cn.zalvovo.fitapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.quatetix.micorprovider.util.DeviceUtil.checkVersionCodeUpdatable;
import static org.quatetix.micorprovider.util.DeviceUtil.checkVersionNameUpdatable;

import org.junit.Test;

/** When a server version counts as newer than the installed one. */
public class VersionRulesTest {

    @Test
    public void onlyALargerVersionCodeIsAnUpdate() {
        assertTrue(checkVersionCodeUpdatable(1, 2));
        assertFalse(checkVersionCodeUpdatable(2, 2));
        assertFalse(checkVersionCodeUpdatable(3, 2));
    }

    @Test
    public void versionNamesCompareNumericallyPartByPart() {
        assertTrue(checkVersionNameUpdatable("1.2", "1.3"));
        assertFalse(checkVersionNameUpdatable("1.3", "1.2"));
        assertFalse(checkVersionNameUpdatable("1.2", "1.2"));
        assertTrue(checkVersionNameUpdatable("1.9", "1.10"));
        assertFalse(checkVersionNameUpdatable("1.10", "1.9"));
        // Only digits and dots count.
        assertTrue(checkVersionNameUpdatable("v1.2-beta", "1.3"));
        // Fewer server parts: a matching prefix is no update.
        assertFalse(checkVersionNameUpdatable("1.2.3", "1.2"));
        assertTrue(checkVersionNameUpdatable("1.2.3", "1.3"));
        // More server parts: with the earlier parts equal, the part at the local last one decides,
        // equal counts as newer.
        assertTrue(checkVersionNameUpdatable("1.2", "1.2.1"));
        assertFalse(checkVersionNameUpdatable("1.3", "1.2.0"));
        assertFalse(checkVersionNameUpdatable(null, "1.2"));
        assertFalse(checkVersionNameUpdatable("1.2", null));
    }

    @Test
    public void aLongerServerVersionWithALowerLeadingPartIsNoUpdate() {
        assertFalse(checkVersionNameUpdatable("2.0", "1.9.9"));
    }
}
