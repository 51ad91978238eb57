/*
 * Tests exporting the camera database to XML, importing it back, and imports that fail. Each test
 * opens a WebCamCamerasDb on the Robolectric application and closes it afterwards. The round-trip
 * test replaces the database by closing, deleting and reopening it, then compares every exported
 * column, in order, with what was stored. The malformed-import test checks that a parse error
 * surfaces as SAXException and that a camera without a type adds no row.
 */
package com.obmetra.webcamdatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obmetra.common.Ptr;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.cameras.WakeOnLanInfo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.SAXException;

@RunWith(RobolectricTestRunner.class)
public class WebCamCamerasDbUtilsTest {
	static final String GENERIC_URL = " Generic URL (e.g. http://x.com/image.jpg)";

	Context _context;
	WebCamCamerasDb _db;

	@Before
	public void setUp() {
		_context = RuntimeEnvironment.getApplication();
		_db = new WebCamCamerasDb(_context).open();
	}

	@After
	public void tearDown() {
		_db.close();
	}

	/**
	 * Builds a row with every exported column filled in; the password holds & and double quotes to
	 * exercise XML escaping, and the URL differs per name.
	 */
	static CameraRow camera(String name, int ordinal, String enabled, String setNames) {
		CameraRow row = new CameraRow();
		row.name = name;
		row.type = GENERIC_URL;
		row.url = "http://127.0.0.1:8080/" + name + ".jpg";
		row.camInstance = "1";
		row.username = "admin";
		row.password = "s3cret & \"quoted\"";
		row.enabled = enabled;
		row.setNames = setNames;
		row.bitOptions = 16777216L;
		row.portOverrides = "RTSP=8554";
		row.wakeOnLan = WakeOnLanInfo.fromString("true,00:11:22:33:44:55");
		row.ordinal = ordinal;
		return row;
	}

	/**
	 * One line per row, joining the columns the round trip must preserve; _id and ordinal are left
	 * out, and order is compared by list position instead.
	 */
	static List<String> describe(List<CameraRow> rows) {
		List<String> out = new ArrayList<String>();
		for (CameraRow r : rows)
			out.add(r.name + "|" + r.type + "|" + r.url + "|" + r.camInstance + "|" + r.username + "|" + r.password + "|"
					+ r.enabled + "|" + r.setNames + "|" + r.bitOptions + "|" + r.portOverrides + "|" + r.wakeOnLan);
		return out;
	}

	@Test
	public void exportedCamerasImportIntoAnEmptyDatabaseInOrder() throws Exception {
		// Rows are created out of order to show that fetchAllRows(false) sorts by ordinal: Porch
		// 0, Hall 1, Yard 2.
		_db.createRow(camera("Yard", 2, "false", "Outside"));
		_db.createRow(camera("Porch", 0, "true", "Outside,Front"));
		_db.createRow(camera("Hall", 1, null, ""));
		List<CameraRow> stored = _db.fetchAllRows(false);
		assertEquals("Porch", stored.get(0).name);
		assertEquals("Hall", stored.get(1).name);
		assertEquals("Yard", stored.get(2).name);
		// fetchAllRows(true) returns two of the three rows, leaving out Yard, whose enabled value
		// is "false".
		assertEquals(2, _db.fetchAllRows(true).size());

		String strXml = WebCamCamerasDbUtils.exportCamerasToXml(_db, null);
		// The password is written through EncodingUtils.encodeVar, so its plain text appears
		// nowhere in the XML.
		assertFalse(strXml.contains("s3cret"));
		assertTrue(strXml.contains("password=\"" + EncodingUtils.encodeVar("s3cret & \"quoted\"") + "\""));

		_db.close();
		// Deleting the file means the rows read back can only have come from the XML.
		_context.deleteDatabase(WebCamCamerasDb.DATABASE_NAME);
		_db = new WebCamCamerasDb(_context).open();
		int status = WebCamCamerasDbUtils.importXml(_db, 100, new Ptr<Boolean>(false),
				new ByteArrayInputStream(strXml.getBytes(StandardCharsets.UTF_8)), null);

		// This full import returns status 1; the import with a rejected camera below returns 0.
		assertEquals(1, status);
		List<String> expected = describe(stored);
		// a null enabled value comes back as "true", which means the same
		expected.set(1, expected.get(1).replace("|null|", "|true|"));
		// Comparing whole lines also checks the order of the imported rows.
		assertEquals(expected, describe(_db.fetchAllRows(false)));
	}

	@Test
	public void malformedImportsAddNothing() throws Exception {
		// The document ends inside a start tag, so the parser throws, and its message must not be
		// empty.
		SAXException err = assertThrows(SAXException.class, () -> WebCamCamerasDbUtils.importXml(_db, 100,
				new Ptr<Boolean>(false), new ByteArrayInputStream("<cameras><camera name=\"a\"".getBytes()), null));
		assertTrue(err.getMessage().length() > 0);

		// a camera without its type is refused, and the status says one failed
		int status = WebCamCamerasDbUtils.importXml(_db, 100, new Ptr<Boolean>(false),
				new ByteArrayInputStream("<cameras><camera name=\"a\" url=\"http://127.0.0.1/\"/></cameras>".getBytes()), null);
		assertEquals(0, status);
		// The camera count confirms that the rejected camera wrote no row.
		assertEquals(0, WebCamCamerasDbUtils.getTotalCameraCount(_db));
	}
}
