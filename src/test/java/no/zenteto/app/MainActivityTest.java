/*
 * Checks that starting MainActivity leaves the bridge holding a BackgroundSync plugin instance,
 * which needs registration before super.onCreate.
 */
package no.zenteto.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeWithBackgroundSync() {
        AppHarness app = new AppHarness();
        assertTrue(app.activity.getBridge().getPlugin("BackgroundSync").getInstance() instanceof BackgroundSyncPlugin);
    }
}
