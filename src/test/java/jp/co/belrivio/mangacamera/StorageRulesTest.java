/*
 * Checks, under Robolectric with the app's context, that DatabaseHelper's keyed saves insert a row
 * for a new key and overwrite the stored row for a key it already holds. It also checks that
 * FrameZipExtractor unpacks a frame zip under the app's "frame" folder and records one
 * mancame_frame_list row per frame folder. Each test builds its own DatabaseHelper on the same
 * context and reads back what the code under test wrote.
 */
package jp.co.belrivio.mangacamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.belrivio.mangacamera.database.DatabaseHelper;
import jp.co.belrivio.mangacamera.util.FrameZipExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** DatabaseHelper's save rules and FrameZipExtractor's rules. */
@RunWith(AppTestRunner.class)
public class StorageRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds a mancame_parent row keyed by directory_code; the not_a_column entry matches no
	 * column, and the saves below must still go through with it present.
	 */
	private static HashMap<String, String> parent(String code, String name, String order) {
		HashMap<String, String> row = new HashMap<String, String>();
		row.put("directory_code", code);
		row.put("name", name);
		row.put("order", order);
		row.put("not_a_column", "ignored");
		return row;
	}

	@Test
	public void savesInsertNewKeysAndUpdateStoredOnes() {
		DatabaseHelper db = new DatabaseHelper(context);
		// The second save of d1 must update rather than add, and saveListByKey below updates d1 a
		// third time and inserts d2, so two rows remain: d1 as "Cats again" with order 7, and d2
		// as "Dogs".
		db.saveMapByKey("mancame_parent", parent("d1", "Cats", "2"), "directory_code");
		db.saveMapByKey("mancame_parent", parent("d1", "Cat's frames", "5"), "directory_code");
		List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		rows.add(parent("d1", "Cats again", "7"));
		rows.add(parent("d2", "Dogs", "1"));
		db.saveListByKey("mancame_parent", rows, "directory_code");

		// queryList gives one Bundle per row; ORDER BY directory_code puts d1 at index 0 and d2 at
		// index 1.
		List list = db.queryList("SELECT * FROM mancame_parent ORDER BY directory_code");
		assertEquals(2, list.size());
		Bundle first = (Bundle) list.get(0);
		assertEquals("Cats again", first.getString("name"));
		assertEquals(7, first.getInt("order")); // an int column
		assertEquals("Dogs", ((Bundle) list.get(1)).getString("name"));
		assertEquals(1, db.countRows("SELECT * FROM mancame_parent WHERE name = 'Dogs'"));
	}

	/**
	 * Entries ending in "/" are folder entries and get no data; each file's content is its own
	 * name's bytes, so no file is empty.
	 */
	private static byte[] zip(String... names) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (String name : names) {
			zip.putNextEntry(new ZipEntry(name));
			if (!name.endsWith("/")) {
				zip.write(name.getBytes());
			}
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	@Test
	public void zipGivesFilesAndOneRowAFrameInsideTheFolderOnly() throws IOException {
		File folder = context.getFileStreamPath("frame");
		// One content folder c9 holding frame folders 901 (both pictures) and 902 (foreground
		// only), plus "../escaped.png", whose path climbs out of the folder.
		byte[] zip = zip("c9/", "c9/901/", "c9/901/foreground.png", "c9/901/background.png", "c9/902/",
				"c9/902/foreground.png", "../escaped.png");
		FrameZipExtractor.extractFrameZip(context, new ByteArrayInputStream(zip), null, null);

		assertTrue(new File(folder, "c9/901/background.png").isFile());
		assertTrue(new File(folder, "c9/902/foreground.png").isFile());
		// The climbing entry must be skipped, not written beside the frame folder.
		assertFalse(new File(folder.getParentFile(), "escaped.png").exists());
		List rows = new DatabaseHelper(context).queryList("SELECT * FROM mancame_frame_list ORDER BY frame_code");
		// Two rows: one per frame folder (901 and 902), not one per file; neither c9/ nor the
		// escaped entry gives a row.
		assertEquals(2, rows.size());
		for (int i = 0; i < 2; i++) {
			Bundle row = (Bundle) rows.get(i);
			// i = 0 gives "901" and i = 1 gives "902", in frame_code order.
			assertEquals("90" + (i + 1), row.getString("frame_code"));
			assertEquals("c9", row.getString("content_code"));
			assertEquals("c9", row.getString("directory_code")); // no code given: the zip's folder
		}

		// files that are there already are overwritten but not recorded again
		FrameZipExtractor.extractFrameZip(context, new ByteArrayInputStream(zip), null, "d9");
		// Still two rows although a directory code "d9" is passed this time, because both frames
		// are recorded already.
		assertEquals(2, new DatabaseHelper(context).countRows("SELECT * FROM mancame_frame_list"));
	}

	@Test
	public void zipCutOffInAFileIsThrownOnAndRecordsNothing() throws IOException {
		byte[] zip = zip("c8/", "c8/801/", "c8/801/foreground.png");
		// ISO-8859-1 maps each byte to one char, so the string index is the byte offset of the
		// name's first occurrence. Adding the name's 21 characters points just past it, and
		// cutting 4 bytes later stops the stream before all 21 content bytes can follow.
		int data = new String(zip, "ISO-8859-1").indexOf("c8/801/foreground.png") + 21;
		assertThrows(IOException.class, () -> FrameZipExtractor.extractFrameZip(context,
				new ByteArrayInputStream(zip, 0, data + 4), null, null));
		// A failed extraction must leave no row for frame 801.
		assertEquals(0, new DatabaseHelper(context).countRows("SELECT * FROM mancame_frame_list"));
	}
}
