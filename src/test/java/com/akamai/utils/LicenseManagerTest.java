package com.akamai.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** No key is made here: every key that is not a genuine licence is refused without an exception. */
@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {
    @Test
    public void malformedKeysAreRefused() {
        LicenseManager manager = new LicenseManager(RuntimeEnvironment.getApplication());
        String block = "QUJDREVGR0hJSktMTU5PUFFSU1RVVldYWVphYmNkZWZnaGlqa2xtbm9wcXJzdHV2d3h5ejAxMjM0NTY3ODktXw==";
        for (String key : new String[] {"", "abc", "not*base64*at*all", "QUJD", block}) {
            assertFalse(key, manager.checkLicense(key));
        }
        assertNull(manager.getLicensePackageName());
        assertNull(manager.getLicenseExpirationDate());
    }
}
