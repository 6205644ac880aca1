package com.cymerio.engineermode;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.FileNotFoundException;

/**
 * The phone's media store (authority "media"): Robolectric's own keeps the rows, and the file's
 * path (_data) that an insert names is stored as given, as the phone's provider stores it for
 * this system-uid app, the only caller here (Robolectric's refuses it from every caller).
 */
public class MediaStoreProvider extends ContentProvider {
    private ContentProvider rows;

    /** Puts the store in the place of Robolectric's, for the authority "media". */
    static void install() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // Robolectric's media store, still registered for the authority while this one is made.
        rows = ShadowContentResolver.getProvider(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL));
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues rest = new ContentValues(values);
        rest.remove(MediaStore.MediaColumns.DATA);
        Uri row = rows.insert(uri, rest);
        if (row != null && values.containsKey(MediaStore.MediaColumns.DATA)) {
            ContentValues path = new ContentValues();
            path.put(MediaStore.MediaColumns.DATA, values.getAsString(MediaStore.MediaColumns.DATA));
            rows.update(row, path, null, null);
        }
        if (row != null) {
            getContext().getContentResolver().notifyChange(row, null);
        }
        return row;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return rows.query(uri, projection, selection, args, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return rows.update(uri, values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return rows.delete(uri, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return rows.getType(uri);
    }

    /** The stored file (the player opens a content uri through it). */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return rows.openFile(uri, mode);
    }
}
