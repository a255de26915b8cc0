/*
 * Robolectric tests of the app: the asset and file providers serve their content, the grid picks
 * its column count by screen size, a list removed from its window lets go of adapter and views,
 * and Glide decodes in ARGB_8888. Each list test builds its own activity through showList.
 */
package com.syvilio.zeroone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void assetProviderServesAssets() throws Exception {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Uri.parse("content://com.syvilio.zeroone.FileAssetProvider/img/sample.jpg");
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("sample.jpg", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // 37 is the byte length of the text read back below, newline included.
            assertEquals(37, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
            assertEquals("image/jpeg", c.getString(c.getColumnIndex("mime_type")));
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals("not really a jpeg, but served as one\n", new String(in.readAllBytes(), "UTF-8"));
        }
        Uri missing = Uri.parse("content://com.syvilio.zeroone.FileAssetProvider/img/missing.jpg");
        try {
            resolver.openInputStream(missing);
            fail();
        } catch (FileNotFoundException e) {
            // A missing asset fails with the unable_to_open_file string formatted with the
            // requested URI.
            assertEquals(context.getString(R.string.unable_to_open_file, missing), e.getMessage());
        }
    }

    @Test
    public void fileProviderServesTheAudioCache() throws Exception {
        // getDirectory goes through AndromoApplication.getAppContext, so this relies on the
        // application's onCreate having run; the map size plays no part.
        File file = new File(new AudioCacheMap(1, null).getDirectory(), "track.mp3");
        // The audio_cache folder may not exist yet in a fresh test file system.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // The file must lie in a folder the provider under this authority exposes, or
        // getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, "com.syvilio.zeroone.FileProviderWrapper", file);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes());
        }
    }

    /**
     * Shows a ten-item list of text views at 1600 by 600 pixels in a new activity; idling the main
     * looper runs the pending layout, so the span count and children are in place when the caller
     * checks them.
     */
    private static RecyclerView showList(int minSpanCount) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        RecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new ColumnGridLayoutManager(activity, minSpanCount));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 10;
            }
        });
        root.addView(list, new FrameLayout.LayoutParams(1600, 600));
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
    public void gridWidensOnLargeScreens() {
        RecyclerView list = showList(3);
        assertEquals(4, ((ColumnGridLayoutManager) list.getLayoutManager()).getSpanCount());
        ViewGroup root = (ViewGroup) list.getParent();
        // Detaching and re-attaching at the same size must keep four columns rather than change
        // the count again.
        root.removeView(list);
        root.addView(list, new FrameLayout.LayoutParams(1600, 600));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((ColumnGridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void gridKeepsItsMinimumOnPhones() {
        // Without the large-screen qualifiers the grid stays at the minimum it was given.
        RecyclerView list = showList(3);
        assertEquals(3, ((ColumnGridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void detachedListDropsAdapterAndViews() {
        RecyclerView list = showList(3);
        // Confirms the list laid out children before removal, so the zero below comes from the
        // detach.
        assertTrue(list.getChildCount() > 0);
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void glideDecodesArgb8888() throws Exception {
        // decodeFormat is private, so it is read through reflection; a renamed field makes
        // getDeclaredField throw NoSuchFieldException.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(context)));
    }
}
