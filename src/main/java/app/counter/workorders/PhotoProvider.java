/*
 * Exposes files in the app's cache directory through a content provider whose only working call is
 * openFile, which turns the Uri's last path segment into a cache file name. Every Uri reports the
 * JPEG type, and query, insert, delete and update do nothing.
 */
package app.counter.workorders;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves photos from the app cache as content:// Uris. The checks on the last
 * path segment keep the served file inside the cache directory.
 */
public class PhotoProvider extends ContentProvider {

    public static final String AUTHORITY = "app.counter.workorders.photos";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A Uri with no path segments gives null here, which is rejected below just like names
        // holding a slash or a double dot.
        String name = uri.getLastPathSegment();
        if (name == null || name.contains("/") || name.contains("..")) {
            throw new FileNotFoundException();
        }
        // The file is opened in the requested mode; only a writing mode creates a missing file.
        return ParcelFileDescriptor.open(
                new File(getContext().getCacheDir(), name),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
