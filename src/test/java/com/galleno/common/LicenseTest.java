/*
 * Checks that License.check returns false, for a function-specific check and a plain one, once the
 * key has been set to null and to an empty string.
 */
package com.galleno.common;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    @Test
    public void checkRefusesWithoutKey() {
        GlobalContext.context = RuntimeEnvironment.getApplication();
        License.setKey(null);
        assertFalse(License.check("Capture", License.Functions.Capture));
        License.setKey("");
        assertFalse(License.check("Media"));
    }
}
