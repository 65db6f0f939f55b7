/*
 * Reaches PhotoProvider as the camera and other apps do: through a ContentResolver, by the
 * authority that the manifest declares.
 */
package app.counter.workorders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Exercises PhotoProvider only through the ContentResolver, so each URI is routed to it by the
 * authority it declares. One test covers how open modes map to files in the app cache directory.
 * The others check the reported MIME type and that bad file names are refused before any file is
 * touched.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * The path must begin with a slash, because it is appended straight after the authority; the
     * empty path gives a URI with no path at all.
     */
    private static Uri photo(String path) {
        return Uri.parse("content://" + PhotoProvider.AUTHORITY + path);
    }

    @Test
    public void openCreatesCacheFileThatKeepsWrittenBytes() throws Exception {
        File file = new File(context.getCacheDir(), "a.jpg");
        // The file is absent before the first open, so the assertion after the write proves that
        // "rw" creates it.
        assertFalse(file.exists());
        byte[] bytes = {1, 2, 3};
        try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(
                resolver.openFileDescriptor(photo("/a.jpg"), "rw"))) {
            out.write(bytes);
        }
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        // Reopening with "rw" still returns the three bytes, so a second open does not truncate
        // the file.
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(
                resolver.openFileDescriptor(photo("/a.jpg"), "rw"))) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        // Opening and closing without writing is enough to leave an empty b.jpg.
        resolver.openFileDescriptor(photo("/b.jpg"), "rw").close();
        assertTrue(new File(context.getCacheDir(), "b.jpg").isFile());
        // A read-only descriptor opens, but writing to it fails with an IOException.
        try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(
                resolver.openFileDescriptor(photo("/a.jpg"), "r"))) {
            assertThrows(IOException.class, () -> out.write(bytes));
        }
        // Mode "r" on a file that doesn't exist is refused rather than creating it.
        assertThrows(FileNotFoundException.class,
                () -> resolver.openFileDescriptor(photo("/c.jpg"), "r"));
    }

    @Test
    public void everyUriIsJpeg() {
        assertEquals("image/jpeg", resolver.getType(photo("/a.jpg")));
    }

    @Test
    public void missingDottedOrSlashedNamesAreRefused() {
        // The cases are an empty path, a bare "..", a name with ".." inside it, and encoded
        // slashes that decode to x/../../escaped.jpg.
        for (String path : new String[] {"", "/..", "/a..jpg", "/x%2F..%2F..%2Fescaped.jpg"}) {
            assertThrows(path, FileNotFoundException.class,
                    () -> resolver.openFileDescriptor(photo(path), "rw"));
        }
        // Resolved from the cache directory, x/../../escaped.jpg lands beside the cache directory,
        // in its parent; the file must not exist there.
        assertFalse(new File(context.getCacheDir().getParentFile(), "escaped.jpg").exists());
    }
}
