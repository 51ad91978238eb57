/*
 * Static helpers over WebCamCamerasDb count cameras, export them to XML, manage named camera
 * selections kept in each row's setNames, and import cameras from XML. The count methods check
 * WebCamCamerasDbCache first: a non-negative cached count, then a cached row list, and only then a
 * cursor query, whose count is cached back. The selection methods walk every row and call
 * db.updateRow only for rows whose enabled flag or set list changed. importXml parses a DOM,
 * applies an overwrite flag, creates or updates rows up to a limit and deletes rows by name after
 * the loop.
 */
package com.obmetra.webcamdatabase;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.HostInfoPersisted;
import com.obmetra.webcamdrivers.cameras.WakeOnLanInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WebCamCamerasDbUtils
{
	private static final String TAG = WebCamCamerasDbUtils.class.getSimpleName();

	/**
	 * A negative cached count means no count is cached. With both caches empty and db null the
	 * result is 0.
	 */
	public static int getTotalCameraCount(WebCamCamerasDb db)
	{
		int count = WebCamCamerasDbCache.countAllRows(false);
		if (count >= 0)
			return count;

		List<CameraRow> cams = WebCamCamerasDbCache.fetchAllRows(false);
		if (cams != null)
			return cams.size();
		
	    if (db == null)
	    	return 0;
		
	    Cursor cursor = db.fetchAllCursor();
	    count = cursor.getCount();
	    cursor.close();
	    
	    // Stores the count under the all-rows key (false), so the next call returns at the first
	    // check.
	    WebCamCamerasDbCache.setCountAllRows(false, count);
		return count;
	}

	public static boolean hasOneOrMoreCameras(WebCamCamerasDb db)
	{
		return getTotalCameraCount(db) > 0;
	}

	/**
	 * Uses the same lookup order as getTotalCameraCount but with the enabled-rows key (true), and
	 * caches the raw count rather than the boolean.
	 */
	public static boolean hasOneOrMoreEnabledCameras(WebCamCamerasDb db)
	{
		int count = WebCamCamerasDbCache.countAllRows(true);
		if (count >= 0)
			return count > 0;

		List<CameraRow> cams = WebCamCamerasDbCache.fetchAllRows(true);
		if (cams != null)
			return cams.size() > 0;

		if (db == null)
			return false;

	    Cursor cursor = db.fetchAllEnabledCursor();
	    count = cursor.getCount();
	    boolean bRc = count > 0;
	    cursor.close();

	    WebCamCamerasDbCache.setCountAllRows(true, count);
		return bRc;
	}

	/**
	 * A null exportForId exports every row. The value -1 exports rows whose enabled string parses
	 * as true, so a null enabled is skipped. Any other value exports only the row with that _id;
	 * for example, 7 against rows 3 and 7 yields one camera element.
	 */
	public static String exportCamerasToXml(WebCamCamerasDb db, Integer exportForId)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<cameras>\n");
		for (CameraRow row : db.fetchAllRows(false))
		{
			boolean bSkip = false;
			if (exportForId != null)
			{
				// -1 means export only the enabled cams
				if (exportForId == -1)
				{
					boolean bEnabled = Boolean.parseBoolean(row.enabled);
					if (!bEnabled)
						bSkip = true;
				}
				else if (!exportForId.equals(row._id))
				{
					bSkip = true;
				}
			}
			if (bSkip)
			{
				continue;
			}
			row.appendXml(db.getContext(), sb);
			sb.append("\n");
		}
		sb.append("</cameras>\n");
		return sb.toString();
	}

	/**
	 * Reserved names that loadSelectionName treats as disable-all and enable-all.
	 */
	public static final String SET_NONE = "None";
	public static final String SET_ALL = "All";
	
	public static List<String> getSelectionNames(WebCamCamerasDb db)
	{
		List<String> names;

		names = WebCamCamerasDbCache.getSelectionNames();
		if (names != null)
			return names;

		// On a cache miss, set names from all rows are collected into one list, which is sorted
		// and cached before it is returned.
		names = new ArrayList<String>();
		for (CameraRow row : db.fetchAllRows(false))
			CameraRow.getSetNames(row.setNames, names);

		Collections.sort(names);
		WebCamCamerasDbCache.setSelectionNames(names);
		return names;
	}

	/**
	 * Saves the current selection under name: rows explicitly disabled lose the name, and rows
	 * that are enabled or have a null enabled gain it. Only rows whose add or remove reports a
	 * change are written.
	 */
	public static void saveSelectionAsName(WebCamCamerasDb db, String name)
	{
		for (CameraRow row : db.fetchAllRows(false))
		{
			boolean modified = false;

			if (row.enabled != null && !Boolean.valueOf(row.enabled))
				modified = row.removeSetName(name);
			else
				modified = row.addSetName(name);

			if (modified)
				db.updateRow(row);
		}
	}

	public static boolean loadSelectionName(WebCamCamerasDb db, String name)
	{
		boolean bNone = SET_NONE.equals(name);
		boolean bAll = SET_ALL.equals(name);

		boolean anyEnabled = false;

		for (CameraRow row : db.fetchAllRows(false))
		{
			// A null enabled counts as enabled, so a row that should stay enabled is not written
			// and keeps its null.
			boolean prevEnabled = row.enabled == null ? true : Boolean.valueOf(row.enabled);
			// When bAll is true the || short-circuits and isInSetName is not called.
			boolean isEnabled = bAll || row.isInSetName(name) ? true : false;
			if (bNone)
				isEnabled = false;

			if (prevEnabled != isEnabled)
			{
				row.enabled = Boolean.toString(isEnabled);
				db.updateRow(row);
			}

			// Returns true only for an ordinary name with at least one member; "All" and "None"
			// always return false.
			if (isEnabled && !bNone && !bAll)
				anyEnabled = true;
		}
		LastBitmapCache.clearCache();

		return anyEnabled;
	}

	public static void deleteSelectionName(WebCamCamerasDb db, String name)
	{
		for (CameraRow row : db.fetchAllRows(false))
		{
			if (row.removeSetName(name))
				db.updateRow(row);
		}
	}

	/**
	 * Trims, then strips every comma and apostrophe, so " a,b's " becomes "abs"; null returns
	 * null.
	 */
	public static String filterSetName(String name)
	{
		String camSets = name;
		if (camSets != null)
		{
			camSets = name.trim();
			if (camSets.contains(","))
			{
				camSets = camSets.replaceAll(",", "");
				// commas are not allowed
			}

			if (camSets.contains("'"))
			{
				camSets = camSets.replaceAll("'", "");
				// ticks are not allowed
			}
		}

		return camSets;
	}

	// returns 0 if a cam failed to import
	//          1 if all cams imported
	//          2 if some cams imported (hit the camera limit)
	public static int importXml(WebCamCamerasDb db, int maxAllowedNumCameras, Ptr<Boolean> stickyOverwrite, InputStream inputstream, Ptr<Integer> outInsertedId, boolean resetSetNames)
			throws ParserConfigurationException, SAXException, IOException
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try
		{
			// imported files come from outside, so refuse doctypes and their entities
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch (ParserConfigurationException err)
		{
			// feature not supported by this parser
		}
		javax.xml.parsers.DocumentBuilder db2 = dbf.newDocumentBuilder();
		// get DOM parser instance
		// parse using builder to get DOM representation of the XML file
		Document dom = db2.parse(inputstream);

		// Only the first cameras element is read, and only for its overwrite attribute.
		NodeList nodes = dom.getElementsByTagName("cameras");
		Node nodeCameras = nodes.item(0);
		NamedNodeMap attribs = nodeCameras.getAttributes();
		Node nodeOverwrite = attribs.getNamedItem("overwrite");
		// The flag is only ever set to true here and is never cleared, so a Ptr shared across
		// imports stays in overwrite mode.
		if (nodeOverwrite != null && StringUtils.toboolean(nodeOverwrite.getNodeValue()))
			stickyOverwrite.set(true);

		List<CameraRow> existing = db.fetchAllRows(false);
		List<String> existingNames = new ArrayList<String>();
		for (CameraRow row : existing)
			existingNames.add(row.name);

		ArrayList<String> deleteNames = new ArrayList<String>();
		nodes = dom.getElementsByTagName("camera");
		// Both creations and updates count toward the limit. Example: 3 cameras, limit 5 and a
		// file of 4 gives two imports, then 5 >= 5 ends the loop with status 2.
		int numExistingCams = WebCamCamerasDbUtils.getTotalCameraCount(db);
		int status = 1;
		for (int i = 0, len = nodes.getLength(); i < len; i++)
		{
			if (numExistingCams >= maxAllowedNumCameras)
			{
				status = 2;
				break;
			}

			Node node = nodes.item(i);
			attribs = node.getAttributes();
			try
			{
				boolean isUpdate = false;

				CameraRow row = new CameraRow();
				row.name = CameraRow.filterName(attribs.getNamedItem("name").getNodeValue());

				boolean isDelete = StringUtils.toboolean(attribs.getNamedItem("delete") != null ? attribs.getNamedItem("delete").getNodeValue() : null);

				// An existing name in overwrite mode is either queued for deletion or refetched
				// and updated. An existing name without overwrite is skipped, and a new name
				// marked delete is skipped.
				if (existingNames.contains(row.name))
				{
					if (stickyOverwrite.get())
					{
						if (isDelete)
						{
							deleteNames.add(row.name);
							continue;
						}
						row = db.fetchRowByCameraName(row.name);
						isUpdate = true;
					}
					else
					{
						continue;
					}
				}
				else
				{
					if (isDelete)
					{
						continue;
					}
				}

				row.type = attribs.getNamedItem("type").getNodeValue();
				row.url = attribs.getNamedItem("url").getNodeValue();
				row.camInstance = "1";
				if (attribs.getNamedItem("camInstance") != null)
					row.camInstance = attribs.getNamedItem("camInstance").getNodeValue();
				row.username = "";
				if (attribs.getNamedItem("username") != null)
					row.username = attribs.getNamedItem("username").getNodeValue();
				row.password = "";
				if (attribs.getNamedItem("password") != null)
					row.password = EncodingUtils.decodeVar(attribs.getNamedItem("password").getNodeValue());
				// With resetSetNames the row is always disabled and has no sets, whatever the
				// attributes say.
				row.enabled = (resetSetNames ? Boolean.FALSE : Boolean.TRUE).toString();
				if (attribs.getNamedItem("enabled") != null && !resetSetNames)
					row.enabled = attribs.getNamedItem("enabled").getNodeValue();
				row.setNames = "";
				if (attribs.getNamedItem("setNames") != null && !resetSetNames)
					row.setNames = attribs.getNamedItem("setNames").getNodeValue();
				// Without the attribute, an updated row keeps its fetched bitOptions; 4194304L is
				// the fallback when the value does not parse.
				if (attribs.getNamedItem("bitOptions") != null)
					row.bitOptions = StringUtils.tolong(attribs.getNamedItem("bitOptions").getNodeValue(), 4194304L);
				row.portOverrides = "";
				if (attribs.getNamedItem("portOverrides") != null)
					row.portOverrides = attribs.getNamedItem("portOverrides").getNodeValue();
				row.wakeOnLan = new WakeOnLanInfo();
				if (attribs.getNamedItem("wakeOnLan") != null)
					row.wakeOnLan = WakeOnLanInfo.fromString(attribs.getNamedItem("wakeOnLan").getNodeValue());

				// The decoded attribute is loaded into the persisted-info object of a camera built
				// through the factory from this row's fields.
				if (attribs.getNamedItem("persistedInfo") != null)
				{
					Context context = db.getContext();

					CameraInterface cam = CameraFactory.getSingleton().createCamera(context, row.type, row.url, row.username, row.password, row.camInstance);
					if (cam != null)
					{
						HostInfoPersisted persistedInfo = cam.getPersistedInfo();
						if (persistedInfo != null)
						{
							String persistedInfoRoot = null;
							String persistedXmlEncodedInfo = attribs.getNamedItem("persistedInfo").getNodeValue();
							if (persistedXmlEncodedInfo != null)
								persistedInfoRoot = EncodingUtils.decodeVar(persistedXmlEncodedInfo);
							if (persistedInfoRoot != null)
								persistedInfo.importJson(persistedInfoRoot);
						}
					}
				}

				// New rows are ordered after the current highest ordinal.
				if (!isUpdate)
					row.ordinal = db.getMaxOrdinal() + 1;

				if (!isUpdate)
					db.createRow(row);
				else
					db.updateRow(row);

				// Ends up holding the _id of the last row created or updated.
				if (outInsertedId != null)
					outInsertedId.set(row._id);

				numExistingCams++;
			}
			catch (Exception err)
			{
				Log.e(TAG, "failed to add camera: " + node.toString(), err);
				status = 0;
			}
		}

		// Deletions run after all inserts and updates; names no longer found are ignored.
		for (String deleteName : deleteNames)
		{
			CameraRow row = db.fetchRowByCameraName(deleteName);
			if (row != null)
				db.deleteRow(row._id);
		}

		return status;
	}

	/**
	 * Keeps the imported enabled and setNames values.
	 */
	public static int importXml(WebCamCamerasDb db, int maxAllowedNumCameras, Ptr<Boolean> stickyOverwrite, InputStream inputstream, Ptr<Integer> outInsertedId)
			throws ParserConfigurationException, SAXException, IOException
	{
		return importXml(db, maxAllowedNumCameras, stickyOverwrite, inputstream, outInsertedId, false);
	}
}
