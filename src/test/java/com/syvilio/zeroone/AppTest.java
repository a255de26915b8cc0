package com.syvilio.zeroone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void assetProviderServesAssets() throws Exception {
        Robolectric.setupContentProvider(FileAssetProvider.class, "com.syvilio.zeroone.FileAssetProvider");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = Uri.parse("content://com.syvilio.zeroone.FileAssetProvider/img/sample.jpg");
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("sample.jpg", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(37, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals("not really a jpeg, but served as one\n", new String(in.readAllBytes(), "UTF-8"));
        }
        Uri missing = Uri.parse("content://com.syvilio.zeroone.FileAssetProvider/img/missing.jpg");
        try {
            resolver.openInputStream(missing);
            fail();
        } catch (FileNotFoundException e) {
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_open_file, missing), e.getMessage());
        }
    }
}
