/*
 * Runs ScanService as Android does after startForegroundService: created, then started with an
 * intent, and read back through its notifications, its wake lock and its stopped state.
 */
package app.counter.workorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives ScanService through onStartCommand with progress and done intents, as a foreground
 * service would receive them. It then inspects what Robolectric records: the last foreground
 * notification, posted notifications, the latest wake lock, and the stopped flags. JUnit builds a
 * fresh instance per test, so each test gets a newly created service with no lock yet acquired.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanServiceTest {

    /**
     * create() runs onCreate only; each test then starts the service itself.
     */
    private final ServiceController<ScanService> controller =
            Robolectric.buildService(ScanService.class).create();
    private final ScanService service = controller.get();

    /**
     * Builds a progress intent that reports how many invoices are done out of how many in total.
     */
    private static Intent progress(int done, int total) {
        return new Intent(ScanService.ACTION_PROGRESS).putExtra("done", done).putExtra("total", total);
    }

    private Notification foreground() {
        return shadowOf(service).getLastForegroundNotification();
    }

    private static String text(Notification n, String key) {
        return n.extras.getCharSequence(key).toString();
    }

    private static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    @Test
    public void progressShowsInvoiceCountAndHoldsOneWakeLock() {
        // START_STICKY asks Android to recreate the service if it is killed while reading.
        assertEquals(Service.START_STICKY, service.onStartCommand(progress(2, 5), 0, 1));
        Notification n = foreground();
        // The reading notification uses id 7, which the finish test later checks has been cleared.
        assertEquals(7, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("counter-reading", n.getChannelId());
        assertEquals("Counter is reading invoices", text(n, Notification.EXTRA_TITLE));
        // The text names the invoice being read, not the count done: done 2 of 5 shows "Invoice 3
        // of 5".
        assertEquals("Invoice 3 of 5", text(n, Notification.EXTRA_TEXT));
        // The bar itself shows the done count, 2 of a maximum of 5.
        assertEquals(2, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(5, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertFalse(n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals("counter:scan", shadowOf(lock).getTag());
        // WakeLock has no getter for its level, so the flags field is read by reflection to
        // confirm a partial lock.
        assertEquals(PowerManager.PARTIAL_WAKE_LOCK, (int) ReflectionHelpers.getField(lock, "mFlags"));

        // Done equal to total is shown as "Invoice 5 of 5", not 6; finishing only happens on
        // ACTION_DONE.
        service.onStartCommand(progress(5, 5), 0, 2);
        assertEquals("Invoice 5 of 5", text(foreground(), Notification.EXTRA_TEXT));
        // A second progress intent reuses the same lock and does not acquire it again, so it has
        // been held exactly once.
        assertSame(lock, ShadowPowerManager.getLatestWakeLock());
        assertEquals(1, shadowOf(lock).getTimesHeld());
    }

    @Test
    public void stickyRestartShowsIndeterminateReading() {
        // A null intent, as after a restart, carries no counts, so the service has to fall back to
        // something it can still show.
        service.onStartCommand(null, Service.START_FLAG_REDELIVERY, 1);
        Notification n = foreground();
        assertEquals("Reading invoices", text(n, Notification.EXTRA_TEXT));
        // With no counts, the bar is indeterminate with a maximum of 1.
        assertEquals(1, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
    }

    @Test
    public void finishPostsFinishedNotificationReleasesLockAndStops() {
        service.onStartCommand(progress(1, 3), 0, 1);
        // START_NOT_STICKY keeps Android from restarting a scan that has already finished.
        assertEquals(Service.START_NOT_STICKY,
                service.onStartCommand(new Intent(ScanService.ACTION_DONE), 0, 2));
        Notification done = shadowOf(notifications()).getNotification(ScanService.DONE_ID);
        assertEquals("counter-done", done.getChannelId());
        assertEquals("Scan finished", text(done, Notification.EXTRA_TITLE));
        assertEquals("Tap to check the parts.", text(done, Notification.EXTRA_TEXT));
        // Auto-cancel removes the finished notification once it is tapped.
        assertTrue((done.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The ongoing reading notification must be gone once the finished one is posted.
        assertNull(shadowOf(notifications()).getNotification(7));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void destroyWhileReadingReleasesLockAndLeavesForeground() {
        service.onStartCommand(progress(0, 4), 0, 1);
        // destroy calls onDestroy while progress is still running, as happens when the system
        // tears the service down early.
        controller.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void tappingEitherNotificationOpensMainActivity() throws Exception {
        service.onStartCommand(progress(0, 4), 0, 1);
        // The reading notification is captured before finishing, because ACTION_DONE takes it out
        // of the foreground.
        Notification reading = foreground();
        service.onStartCommand(new Intent(ScanService.ACTION_DONE), 0, 2);
        for (Notification n : new Notification[] {
                reading, shadowOf(notifications()).getNotification(ScanService.DONE_ID)}) {
            // Sending the PendingIntent records the activity start that a tap would cause.
            n.contentIntent.send();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
            // Masking checks that both flags are set, whatever other flags the intent carries.
            assertEquals(flags, started.getFlags() & flags);
            assertTrue(Robolectric.buildActivity(MainActivity.class, started).setup().get().isResumed());
        }
    }
}
