/*
 * Adds demo cameras to the database and deletes rows that fail validation. addDemoCams writes one
 * fixed camera plus one random pick from each of two lists, all enabled and in the "demos" set,
 * then validates every row and deletes the rows that fail. Validation asks CameraFactory for the
 * row type's provider. When there is none, it may switch the row to a compatible type and save
 * that change. The static flags are shared state: g_bAllowIpCameras changes which rows pass, and
 * g_initialOrdinal numbers the rows as they are added.
 */
package com.obmetra.webcamdrivers;

import android.content.Context;

import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.Map;

// contains routines for demo mode, adding the public demo cams

public class DemoCams
{
	/**
	 * When false, rows with no provider and rows whose provider lacks capability 2048 both fail
	 * validation.
	 */
	public static boolean g_bAllowIpCameras = true;

	/**
	 * Increments once per added row and is never reset here, so a second addDemoCams call in the
	 * same process continues the numbering.
	 */
	static int g_initialOrdinal = 0;

	/**
	 * Filters the name through CameraRow.filterName and stores the row as enabled, in the "demos"
	 * set, with the next shared ordinal.
	 */
	public static void addCamera(WebCamCamerasDb db, String name, String type, String url, String camInstance, String username, String password)
	{
		CameraRow row = new CameraRow();
		row.name = CameraRow.filterName(name);
		row.type = type;
		row.url = url;
		row.camInstance = camInstance;
		row.username = username;
		row.password = password;
		row.ordinal = g_initialOrdinal++;
		row.enabled = Boolean.TRUE.toString();
		row.addSetName("demos");
		db.createRow(row);
	}

	public static void addDemoCams(Context context, WebCamCamerasDb db)
	{
		addCamera(db, "Sample Traffic", " Generic URL (e.g. http://x.com/image.jpg)", "https://cwwp2.dot.ca.gov/data/d4/cctv/image/tvd33i80baybridgesastowerwest/tvd33i80baybridgesastowerwest.jpg", "", "", "");

		// (int)(Math.random() * 12) yields 0 to 11. default shares the case 11 body, so every draw
		// adds exactly one camera.
		switch ((int)(Math.random() * 12))
		{
		case 0:
			addCamera(db, "Mt Kent Observatory, Australia", " Generic URL (e.g. http://x.com/image.jpg)", "http://203.0.113.1/jpg/image.jpg", "", "", "");
			break;

		case 1:
			addCamera(db, "Hadji Dimitar Square, Bulgaria", " Generic URL (e.g. http://x.com/image.jpg)", "http://cam1.sliven.net/axis-cgi/jpg/image.cgi", "", "", "");
			break;

		case 2:
			addCamera(db, "Keskväljak, Estonia", " Generic URL (e.g. http://x.com/image.jpg)", "http://www.paide.ee:8888/axis-cgi/jpg/image.cgi?resolution=640x480&dummy=garb", "", "", "");
			break;

		case 3:
			addCamera(db, "New Jicin's Square, Czech Republic", " Generic URL (e.g. http://x.com/image.jpg)", "http://webcam.novy-jicin.cz/record/current.jpg", "", "", "");
			break;

		case 4:
			addCamera(db, "Tamariu Beach, Spain", " Generic URL (e.g. http://x.com/image.jpg)", "http://www.tamariu.eu/costabrava-tamariu.jpg", "", "", "");
			break;

		case 5:
			addCamera(db, "Naxos Harbor, Greece", " Generic URL (e.g. http://x.com/image.jpg)", "http://www.naxosisland.eu/webcam/port.jpg", "", "", "");
			break;

		case 6:
			addCamera(db, "Tauranga Harbour, New Zealand", " Generic URL (e.g. http://x.com/image.jpg)", "http://203.0.113.2/-wvhttp-01-/getoneshot?camera_id=1&frame_count=no_limit&image_size=640x480", "", "", "");
			break;

		case 7:
			addCamera(db, "Kaupvangsstræti, Iceland", " Generic URL (e.g. http://x.com/image.jpg)", "http://vefmyndavel.akureyri.is/mjpg/video.mjpg", "", "", "");
			break;

		case 8:
			addCamera(db, "Saint Petersburg, Russia", " Generic URL (e.g. http://x.com/image.jpg)", "http://203.0.113.3/mjpg/video.mjpg", "", "", "");
			break;

		case 9:
			addCamera(db, "Qatar construction", " Generic URL (e.g. http://x.com/image.jpg)", "http://camera1.example/cgi-bin/faststream.jpg?stream=full&fps=0", "", "", "");
			break;

		case 10:
			addCamera(db, "Place Centrale Monthey", " Generic URL (e.g. http://x.com/image.jpg)", "http://203.0.113.4/cgi-bin/faststream.jpg?stream=full&fps=0", "", "", "");
			break;

		default:
		case 11:
			addCamera(db, "Saint-Maurice, France", " Generic URL (e.g. http://x.com/image.jpg)", "http://camera2.example:16251/mjpg/video.mjpg", "", "", "");
			break;
		}

		// Yields 0 to 6; default falls into case 6.
		switch ((int)(Math.random() * 7))
		{
		case 0:
			addCamera(db, "Piazza del Popolo, Italy", " Generic URL (e.g. http://x.com/image.jpg)", "http://webcam1.comune.ra.it/cgi-bin/faststream.jpg?stream=full&fps=0", "", "", "");
			break;

		case 1:
			addCamera(db, "Mount Rose, NV", " Generic URL (e.g. http://x.com/image.jpg)", "http://203.0.113.6:8080/mjpg/video.mjpg", "", "", "");
			break;

		case 2:
			addCamera(db, "Sirevåg Harbour, Norway", " Generic URL (e.g. http://x.com/image.jpg)", "http://camera3.example:8080/mjpg/video.mjpg", "", "", "");
			break;

		case 3:
			addCamera(db, "Volgsjövägen, Sweden", " Generic URL (e.g. http://x.com/image.jpg)", "http://webcam3.vilhelmina.se/mjpg/video.mjpg", "", "", "");
			break;

		case 4:
			addCamera(db, "Wachau Valley, Austria", " Generic URL (e.g. http://x.com/image.jpg)", "http://203.0.113.5/cgi-bin/faststream.jpg?stream=full&fps=24", "", "", "");
			break;

		case 5:
			addCamera(db, "Miyanoura Harbour, Japan", " Generic URL (e.g. http://x.com/image.jpg)", "http://miyanoura.miemasu.net:60001/nphMotionJpeg?resolution=640x480", "", "", "");
			break;

		default:
		case 6:
			addCamera(db, "King-Albert-Tower, Germany", " Generic URL (e.g. http://x.com/image.jpg)", "http://cam.spiegelwald.de/axis-cgi/mjpg/video.cgi", "", "", "");
			break;
		}

		// Runs full validation on every row in the database, not only the rows just added.
		deleteInvalidCameras(context, db);
	}

	/**
	 * With no provider, a row is valid only if the factory maps its type to a compatible one and
	 * IP cameras are allowed. A provider with capability 2048 needs a created camera with a
	 * non-null URL root. Any other provider needs g_bAllowIpCameras. Any exception returns false.
	 */
	public static boolean isValidCameraRow(Context context, CameraRow row, boolean bValidateTypesOnly)
	{
		boolean bRc = false;
		try
		{
			CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(row.type);
			if (provider == null)
			{
				// the provider for the cam type may not be compiled in
				// see if there is a compatible cam type for it
				CameraFactory.getSingleton().getSortedMakeModelsWithCompatibles();
				Map<String, String> compatibleTypeToTypes = CameraFactory.getSingleton().getMapTypeToCompatibleType();
				String compatibleType = null;
				if (compatibleTypeToTypes != null)
					compatibleType = compatibleTypeToTypes.get(row.type);

				if (compatibleType != null && g_bAllowIpCameras)
				{
					// The caller's row object always gets the new type, but it is saved only for
					// stored rows (_id > 0), using a separate database connection that is closed
					// afterwards.
					row.type = compatibleType;

					if (row._id > 0)
					{
						// valid cam, mutate type
						WebCamCamerasDb db = new WebCamCamerasDb(context);
						try
						{
							db.open();

							db.updateRow(row);
						}
						finally
						{
							db.close();
						}
					}

					bRc = true;
				}
				else
				{
					bRc = false;
				}
			}
			else if (provider.hasCapability(2048))
			{
				CameraInterface cam = CameraFactory.getSingleton().createCamera(context, row.type, row.url, row.username, row.password, row.camInstance);
				if (cam == null || cam.getUrlRoot() == null)
				{
					bRc = false;
				}
				else
				{
					bRc = true;
				}
			}
			else
			{
				if (g_bAllowIpCameras)
					bRc = true;
			}

			// Example: in types-only mode, a row rescued through a compatible type still has its
			// type rewritten, and saved if stored, but the result is false.
			if (bRc)
			{
				// a type without a provider is never valid when validating types only
				if (bValidateTypesOnly && (provider == null || !provider.hasCapability(32)))
					bRc = false;
			}
		}
		catch (Exception err)
		{
		}

		return bRc;
	}

	public static boolean isValidCameraRow(Context context, CameraRow row)
	{
		return isValidCameraRow(context, row, false);
	}

	/**
	 * Deletes each row that fails isValidCameraRow and returns how many were deleted.
	 */
	public static int deleteInvalidCameras(Context context, WebCamCamerasDb db, boolean bValidateTypesOnly)
	{
		int numDeleted = 0;
		for (CameraRow row : db.fetchAllRows(false))
		{
			boolean bDelete = false;
			if (!isValidCameraRow(context, row, bValidateTypesOnly))
			{
				bDelete = true;
			}
			if (bDelete)
			{
				db.deleteRow(row._id);
				numDeleted++;
			}
		}
		return numDeleted;
	}

	/**
	 * Uses full validation, not types-only.
	 */
	public static int deleteInvalidCameras(Context context, WebCamCamerasDb db)
	{
		return deleteInvalidCameras(context, db, false);
	}
}
