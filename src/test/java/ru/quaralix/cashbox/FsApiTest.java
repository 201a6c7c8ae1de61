/*
 * Runs FsApi under Robolectric and expects openPort and closePort to return true, with opened()
 * reporting true both after opening and after closing.
 */
package ru.quaralix.cashbox;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FsApiTest {

    @Test
    public void portCallsSucceedAndPortReadsOpen() {
        FsApi fs = new FsApi(RuntimeEnvironment.getApplication());
        assertTrue(fs.openPort());
        assertTrue(fs.opened());
        assertTrue(fs.closePort());
        assertTrue(fs.opened());
    }
}
