/*
 * Serves files bundled in the app's assets as read-only content, where the URI path after its
 * leading slash names the asset. onCreate caches the AssetManager that every other method reads
 * from. query returns a single-row cursor with the name, MIME type and, when known, the size;
 * openAssetFile and openTypedAssetFile hand back a descriptor opened straight from the asset.
 * Every item is reported as image/jpeg, and insert, update and delete change nothing.
 */
package com.syvilio.zeroone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {

    /**
     * Builds the error text from the unable_to_open_file string resource with the URI filled in,
     * for the FileNotFoundException thrown by both open methods.
     */
    private static String createOpenError(Uri uri) {
        return AndromoApplication.getAppContext().getString(R.string.unable_to_open_file, uri);
    }


    private AssetManager assets;


    @Override
    public boolean onCreate() {
        assets = getContext().getAssets();
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // always jpeg
        return "image/jpeg";
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // See if we can determine the size, and whether the file exists
        String assetPath = uri.getPath().substring(1);
        // The size stays 0 if openFd throws or the asset is empty, and 0 then selects the cursor
        // layout without a SIZE column.
        long assetSize = 0;
        if (assetPath != null) {
            try {
                AssetFileDescriptor afd = assets.openFd(assetPath);
                if (afd != null) {
                    assetSize = afd.getLength();
                    try {
                        afd.close();
                    } catch (IOException ioe) {
                        // ignore
                    }
                }
            } catch (IOException e) {
                // ignore
            }
        }

        String[] columns;
        if (assetSize == 0) {
            columns = new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, "_data"};
        } else {
            columns = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, "_data"};
        }
        MatrixCursor c = new MatrixCursor(columns);
        // The row values must line up with the column array chosen above; "_data" is filled with
        // the last path segment, the same value as the display name.
        c.addRow((assetSize == 0) ?
                new Object[]{uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment()} :
                new Object[]{uri.getLastPathSegment(), assetSize, "image/jpeg", uri.getLastPathSegment()});
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        // Not implemented
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        // mimeTypeFilter and opts are ignored, so this behaves exactly like openAssetFile.
        String assetPath = uri.getPath().substring(1);
        if (assetPath != null) {
            try {
                return assets.openFd(assetPath);
            } catch (IOException e) {
                throw new FileNotFoundException(createOpenError(uri));
            }
        }
        throw new FileNotFoundException(createOpenError(uri));
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        String assetPath = uri.getPath().substring(1);
        if (assetPath != null) {
            try {
                return assets.openFd(assetPath);
            } catch (IOException e) {
                // Any IOException from openFd is rethrown as FileNotFoundException, the only
                // checked exception this method declares.
                throw new FileNotFoundException(createOpenError(uri));
            }
        }
        throw new FileNotFoundException(createOpenError(uri));
    }

}
