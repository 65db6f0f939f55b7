/*
 * The app's start: the launcher opens it, and so does a tap on the reading or the finished scan
 * notification of ScanService. It shows no content of its own.
 */
package app.counter.workorders;

import android.app.Activity;

/**
 * Launcher activity of Counter, reopened by the scan notifications.
 */
public class MainActivity extends Activity {
}
