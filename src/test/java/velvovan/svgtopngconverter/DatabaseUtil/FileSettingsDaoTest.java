package velvovan.svgtopngconverter.DatabaseUtil;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import velvovan.svgtopngconverter.model.Settings;
import velvovan.svgtopngconverter.model.SvgFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The two tables that the screens share: the one settings row and the recent files.
 */
@RunWith(RobolectricTestRunner.class)
public class FileSettingsDaoTest {

    private final FileSettingsDao dao = new FileSettingsDao(RuntimeEnvironment.getApplication());

    /** The first save inserts the row, later ones update it; the inverted background column reads back. */
    @Test
    public void settingsRowIsInsertedOnceThenUpdated() {
        Settings settings = dao.getSettings().toBlocking().first();
        assertTrue(settings.getPngBackground());
        assertEquals(Color.WHITE, settings.getColor());

        settings.setPngBackground(false);
        settings.setPath("/first");
        settings.setColor(Color.RED);
        dao.saveOrUpdate(settings);
        settings = dao.getSettings().toBlocking().first();
        assertFalse(settings.getPngBackground());
        assertEquals("/first", settings.getPath());
        assertEquals(Color.RED, settings.getColor());

        settings.setPngBackground(true);
        settings.setPath("/second");
        dao.saveOrUpdate(settings);
        assertEquals(1, dao.count(MySQLiteHelper.TABLE_SETTINGS, "1=1"));
        settings = dao.getSettings().toBlocking().first();
        assertTrue(settings.getPngBackground());
        assertEquals("/second", settings.getPath());
    }

    /** Each list written replaces the table, and the dates come back as written. */
    @Test
    public void recentFilesListReplacesTheTable() {
        Date first = new Date(1000000L);
        dao.createImageList(Arrays.asList(file("a.svg", first), file("b.svg", new Date(2000000L))));
        dao.createImageList(Arrays.asList(file("c.svg", first)));
        List<SvgFile> files = dao.getImages().toBlocking().first();
        assertEquals(1, files.size());
        assertEquals(Uri.parse("file:///c.svg"), files.get(0).getOriginalUri());
        assertEquals(first, files.get(0).getCreatedAt());
    }

    /** An install with an older database version upgrades and opens with both tables. */
    @Test
    public void upgradeFromAnOlderVersionOpensTheDatabase() {
        MySQLiteHelper helper = new MySQLiteHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        db.setVersion(3);
        helper.close();
        dao.createImageList(Arrays.asList(file("a.svg", new Date(1000000L))));
        assertEquals(1, dao.getImages().toBlocking().first().size());
        assertEquals(0, dao.count(MySQLiteHelper.TABLE_SETTINGS, "1=1"));
    }

    /** A file passed on in a Bundle or Intent keeps the id that later deletes use. */
    @Test
    public void svgFileKeepsItsIdThroughAParcel() {
        Parcel parcel = Parcel.obtain();
        file("a.svg", new Date(1000000L)).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SvgFile copy = SvgFile.CREATOR.createFromParcel(parcel);
        assertEquals("file:///a.svg", copy.mId);
        assertEquals(new Date(1000000L), copy.getCreatedAt());
    }

    private static SvgFile file(String name, Date createdAt) {
        Uri uri = Uri.parse("file:///" + name);
        return new SvgFile(uri.toString(), uri, null, createdAt);
    }
}
