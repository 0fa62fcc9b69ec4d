package com.brinovik.imatrix.imatrix_flutter;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowContentResolver;

import java.io.FileNotFoundException;

/**
 * The media store as Android serves it to this app: Robolectric's media provider refuses any
 * insert that names the file's path (_data), which Android's accepts for a file the app wrote.
 * Inserts keep their other values; everything goes on to Robolectric's provider.
 */
public class MediaStoreHost extends ContentProvider {
    private final ContentProvider media = ShadowContentResolver.getProvider(MediaStore.AUTHORITY_URI);

    public static void install() {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreHost());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues kept = new ContentValues(values);
        kept.remove(MediaStore.MediaColumns.DATA);
        return media.insert(uri, kept);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return media.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return media.getType(uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return media.delete(uri, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return media.update(uri, values, selection, selectionArgs);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return media.openFile(uri, mode);
    }
}
