package com.obmetra.webcamdrivers.cameras;

import android.content.Context;
import android.util.Log;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.impl.CameraAonWbc9001;
import com.obmetra.webcamdrivers.cameras.impl.CameraApexisApmH804Ws;
import com.obmetra.webcamdrivers.cameras.impl.CameraBlueIris3H264;
import com.obmetra.webcamdrivers.cameras.impl.CameraEtrovisionEvXx5xH264;
import com.obmetra.webcamdrivers.cameras.impl.CameraFlexWatch1150;
import com.obmetra.webcamdrivers.cameras.impl.CameraFoscam9805;
import com.obmetra.webcamdrivers.cameras.impl.CameraGenericUrlImage;
import com.obmetra.webcamdrivers.cameras.impl.CameraInternetEyeIpCamera;
import com.obmetra.webcamdrivers.cameras.impl.CameraLinksysWvc54GSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraOritePt300;
import com.obmetra.webcamdrivers.cameras.impl.CameraRaspberryRPiMotion;
import com.obmetra.webcamdrivers.cameras.impl.CameraShixin109;
import com.obmetra.webcamdrivers.cameras.impl.CameraTenvisMini;
import com.obmetra.webcamdrivers.cameras.impl.CameraTibetsystemH264Dvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsAustralia;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsBelgium;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsGeneric;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsHongKong;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsIndonesia;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsPoland;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsSingapore;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsUsAk;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsUsIn;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsUsMa;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsUsMs;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsUsMt;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsUsNy;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsUsOk;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsUsTn;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsUsTx;
import com.obmetra.webcamdrivers.cameras.impl.CameraTsmCctvDvrH800;
import com.obmetra.webcamdrivers.cameras.impl.CameraUnknownDvr9108Bweb;
import com.obmetra.webcamdrivers.cameras.impl.CameraVilarOpticamIpSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraVivotekPz71x1;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The registry of camera types: one provider per type string, the make it is listed under, and
 * the other makes and models that each driver declares compatible. Screens and drivers reach
 * every driver through it.
 */
public class CameraFactory {

	static final String TAG = "CameraFactory";

	/**
	 * Leaves the public traffic cameras out while set (Settings: public TL cameras disabled).
	 */
	public static boolean g_bIgnoreTL = true;

	static CameraFactory g_singleton;

	final Map<String, ClassStub> _mapProviders = new LinkedHashMap<String, ClassStub>();
	Map<String, String> _mapTypeToCompatibleType;

	public static synchronized CameraFactory getSingleton() {
		if (g_singleton == null) {
			g_singleton = new CameraFactory();
		}
		return g_singleton;
	}

	/**
	 * One line per type, in the order of the driver classes. The category is the make the type is
	 * listed under.
	 */
	CameraFactory() {
		add(new CameraAonWbc9001.CameraProvider("AON", CameraAonWbc9001.CAMERA_AON_WBC9001));
		add(new CameraApexisApmH804Ws.CameraProvider("Apexis", CameraApexisApmH804Ws.CAMERA_APEXIS_APM_H804_WS));
		add(new CameraApexisApmH804Ws.CameraProvider("Apexis", CameraApexisApmH804Ws.CAMERA_APEXIS_H_SERIES));
		add(new CameraApexisApmH804Ws.CameraProvider("HooToo", CameraApexisApmH804Ws.CAMERA_HOOTOO_HT_IP306));
		add(new CameraApexisApmH804Ws.CameraProvider("X10", CameraApexisApmH804Ws.CAMERA_X10_AIRSIGHT_XX39));
		add(new CameraBlueIris3H264.CameraProvider("Blue Iris", CameraBlueIris3H264.CAMERA_BLUEIRIS_3_H264));
		add(new CameraBlueIris3H264.CameraProvider("Blue Iris", CameraBlueIris3H264.CAMERA_BLUEIRIS_5_H264));
		add(new CameraEtrovisionEvXx5xH264.CameraProvider("Etrovision", CameraEtrovisionEvXx5xH264.CAMERA_ETROVISION_EV6250A));
		add(new CameraFlexWatch1150.CameraProvider("FlexWatch", CameraFlexWatch1150.CAMERA_FLEXWATCH_1150));
		add(new CameraFlexWatch1150.CameraProvider("FlexWatch", CameraFlexWatch1150.CAMERA_FLEXWATCH_117x));
		add(new CameraFlexWatch1150.CameraProvider("FlexWatch", CameraFlexWatch1150.CAMERA_FLEXWATCH_500A));
		add(new CameraFoscam9805.CameraProvider("Foscam", CameraFoscam9805.CAMERA_FOSCAM_C1));
		add(new CameraFoscam9805.CameraProvider("Foscam", CameraFoscam9805.CAMERA_FOSCAM_FI990X));
		add(new CameraGenericUrlImage.CameraProvider(" Generic", CameraGenericUrlImage.CAMERA_GENERIC_URL_IMAGE));
		add(new CameraInternetEyeIpCamera.CameraProvider("BlueJay", CameraInternetEyeIpCamera.CAMERA_BLUEJAY_BCN501));
		add(new CameraInternetEyeIpCamera.CameraProvider("Internet EYE", CameraInternetEyeIpCamera.CAMERA_INTERNET_EYE_MPEG4_CAMERA));
		add(new CameraInternetEyeIpCamera.CameraProvider("Laser", CameraInternetEyeIpCamera.CAMERA_LASER_IPC360W));
		add(new CameraInternetEyeIpCamera.CameraProvider(" Unknown Brand", CameraInternetEyeIpCamera.CAMERA_M6830M));
		add(new CameraLinksysWvc54GSeries.CameraProvider("Linksys", CameraLinksysWvc54GSeries.CAMERA_LINKSYS_WVC54G));
		add(new CameraLinksysWvc54GSeries.CameraProvider("Planet", CameraLinksysWvc54GSeries.CAMERA_PLANET_ICA150));
		add(new CameraOritePt300.CameraProvider("Orite", CameraOritePt300.CAMERA_ORITE_PT300));
		add(new CameraRaspberryRPiMotion.CameraProvider("Raspberry", CameraRaspberryRPiMotion.CAMERA_RASPBERRY_RPI_MOTION));
		add(new CameraShixin109.CameraProvider("Shixin", CameraShixin109.CAMERA_SHIXIN_IP109));
		add(new CameraTenvisMini.CameraProvider("Tenvis", CameraTenvisMini.CAMERA_TENVIS_MINI_IP));
		add(new CameraTenvisMini.CameraProvider("Celius", CameraTenvisMini.CAMERA_CELIUS_IP18W));
		add(new CameraTenvisMini.CameraProvider("Celius", CameraTenvisMini.CAMERA_CELIUS_IP61W));
		add(new CameraTibetsystemH264Dvr.CameraProvider("Tibetsystem", CameraTibetsystemH264Dvr.CAMERA_HR_DVR));
		add(new CameraTibetsystemH264Dvr.CameraProvider("LG", CameraTibetsystemH264Dvr.CAMERA_LG_LE1004));
		add(new CameraTibetsystemH264Dvr.CameraProvider("EYEMAX", CameraTibetsystemH264Dvr.CAMERA_EYEMAX_HX16));
		add(new CameraTibetsystemH264Dvr.CameraProvider("Swann", CameraTibetsystemH264Dvr.CAMERA_SWANN_DVR16_8900));
		add(new CameraTrafficCamsAustralia.CameraProvider("Traffic Cams Australia", "traffic_cams_australia"));
		add(new CameraTrafficCamsBelgium.CameraProvider("Traffic Cams Belgium", "traffic_cams_belgium"));
		add(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,OH", "traffic_cams_us_oh"));
		add(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,VA", "traffic_cams_us_va"));
		add(new CameraTrafficCamsHongKong.CameraProvider(CameraTrafficCamsHongKong.CAMERA_MAKE_MODEL, "traffic_cams_hong_kong"));
		add(new CameraTrafficCamsIndonesia.CameraProvider("Traffic Cams Indonesia", "traffic_cams_indonesia"));
		add(new CameraTrafficCamsPoland.CameraProvider("Traffic Cams Poland", "traffic_cams_poland"));
		add(new CameraTrafficCamsSingapore.CameraProvider("Traffic Cams Singapore", "traffic_cams_singapore"));
		add(new CameraTrafficCamsUsAk.CameraProvider("Traffic Cams US,AK", "traffic_cams_us_ak"));
		add(new CameraTrafficCamsUsIn.CameraProvider("Traffic Cams US,IN", "traffic_cams_us_in"));
		add(new CameraTrafficCamsUsMa.CameraProvider("Traffic Cams US,MA", "traffic_cams_us_ma"));
		add(new CameraTrafficCamsUsMs.CameraProvider("Traffic Cams US,MS", "traffic_cams_us_ms"));
		add(new CameraTrafficCamsUsMt.CameraProvider("Traffic Cams US,MT", "traffic_cams_us_mt"));
		add(new CameraTrafficCamsUsNy.CameraProvider("Traffic Cams US,NY", "traffic_cams_us_ny"));
		add(new CameraTrafficCamsUsOk.CameraProvider("Traffic Cams US,OK", "traffic_cams_us_ok"));
		add(new CameraTrafficCamsUsTn.CameraProvider("Traffic Cams US,TN", "traffic_cams_us_tn"));
		add(new CameraTrafficCamsUsTx.CameraProvider("Traffic Cams US,TX", "traffic_cams_us_tx"));
		add(new CameraTsmCctvDvrH800.CameraProvider("TSM", CameraTsmCctvDvrH800.CAMERA_TSM_DVRH800));
		add(new CameraTsmCctvDvrH800.CameraProvider("iCatch", CameraTsmCctvDvrH800.CAMERA_ICATCH_SDVR_411S));
		add(new CameraTsmCctvDvrH800.CameraProvider("GTEC", CameraTsmCctvDvrH800.CAMERA_GTEC_GT904H));
		add(new CameraTsmCctvDvrH800.CameraProvider("DVRUSA", CameraTsmCctvDvrH800.CAMERA_DVRUSA_VIEWMASTER));
		add(new CameraTsmCctvDvrH800.CameraProvider("ADT", CameraTsmCctvDvrH800.CAMERA_ADT_DYK4500));
		add(new CameraTsmCctvDvrH800.CameraProvider("Aposonic", CameraTsmCctvDvrH800.CAMERA_A_H264_WEB));
		add(new CameraTsmCctvDvrH800.CameraProvider("Topica", CameraTsmCctvDvrH800.CAMERA_TOPICA_TP_S26404DR));
		add(new CameraTsmCctvDvrH800.CameraProvider("Security Labs", CameraTsmCctvDvrH800.CAMERA_SECURITY_LABS_SLD264));
		add(new CameraTsmCctvDvrH800.CameraProvider("Yoko Tech", CameraTsmCctvDvrH800.CAMERA_YOKO_IVR0422));
		add(new CameraTsmCctvDvrH800.CameraProvider("Rayvision", CameraTsmCctvDvrH800.CAMERA_RAYVISION_RVH));
		add(new CameraTsmCctvDvrH800.CameraProvider("ArcVision", CameraTsmCctvDvrH800.CAMERA_ARCVISION_ARC19220));
		add(new CameraTsmCctvDvrH800.CameraProvider("GKB", CameraTsmCctvDvrH800.CAMERA_GKB_R_DVR));
		add(new CameraTsmCctvDvrH800.CameraProvider("Gadspot", CameraTsmCctvDvrH800.CAMERA_GADSPOT_GS2102));
		add(new CameraUnknownDvr9108Bweb.CameraProvider(" Unknown Brand", CameraUnknownDvr9108Bweb.CAMERA_DVR9108B_WEB));
		add(new CameraVilarOpticamIpSeries.CameraProvider("Vilar", CameraVilarOpticamIpSeries.CAMERA_VILAR_IPC1002));
		add(new CameraVilarOpticamIpSeries.CameraProvider("Eminent", CameraVilarOpticamIpSeries.CAMERA_EMINENT_4482));
		add(new CameraVilarOpticamIpSeries.CameraProvider("Opticam", CameraVilarOpticamIpSeries.CAMERA_OPTICAM_IP));
		add(new CameraVivotekPz71x1.CameraProvider("Vivotek", CameraVivotekPz71x1.CAMERA_VIVOTEK_PT8133));
		add(new CameraVivotekPz71x1.CameraProvider("LevelOne", CameraVivotekPz71x1.LEVEL1_FCS1040));
		add(new CameraVivotekPz71x1.CameraProvider("Vivotek", CameraVivotekPz71x1.CAMERA_VIVOTEK_PZ71X1));
		add(new CameraVivotekPz71x1.CameraProvider("Vivotek", CameraVivotekPz71x1.CAMERA_VIVOTEK_PZ7122));
		add(new CameraVivotekPz71x1.CameraProvider("Vivotek", CameraVivotekPz71x1.CAMERA_VIVOTEK_SD7313));
		add(new CameraVivotekPz71x1.CameraProvider("Toshiba", CameraVivotekPz71x1.CAMERA_TOSHIBA_IK_WR14A));
	}

	void add(ClassStub provider) {
		_mapProviders.put(provider.getCameraMakeModel(), provider);
	}

	/**
	 * Whether the type is offered now: public traffic cameras (web cam capability 2048) are not
	 * while g_bIgnoreTL is set.
	 */
	static boolean isListed(ClassStub provider) {
		return !(g_bIgnoreTL && provider.hasCapability(2048));
	}

	ClassStub getClassStub(String strType) {
		ClassStub provider = strType == null ? null : _mapProviders.get(strType);
		return provider != null && isListed(provider) ? provider : null;
	}

	/**
	 * The shared provider of the type, or null for a type that isn't registered.
	 */
	public CameraProviderInterface getProvider(String strType) {
		return getClassStub(strType);
	}

	/**
	 * A new driver for the camera, with its camera instance set; null for an unknown type.
	 */
	public CameraInterface createCamera(Context context, String strType, String strUrl, String strUsername,
			String strPassword, String strCamInstance) {
		ClassStub provider = getClassStub(strType);
		if (provider == null) {
			return null;
		}
		CameraInterface cam = provider.createCamera(context, strType, strUrl, strUsername, strPassword,
				strCamInstance);
		if (cam != null) {
			cam.setCamInstance(strCamInstance);
		}
		return cam;
	}

	/**
	 * Every type offered, as (make, type, type), and every compatible make and model, as (make,
	 * model, type), sorted by make and model. Also fills getMapTypeToCompatibleType().
	 */
	public synchronized List<CompatibleMakeModel> getSortedMakeModelsWithCompatibles() {
		List<CompatibleMakeModel> list = new ArrayList<CompatibleMakeModel>();
		Map<String, String> mapTypeToCompatibleType = new HashMap<String, String>();
		Set<Class<?>> driversDone = new HashSet<Class<?>>();
		for (ClassStub provider : _mapProviders.values()) {
			if (!isListed(provider)) {
				continue;
			}
			list.add(new CompatibleMakeModel(provider.getCategory(), provider.getCameraMakeModel(),
					provider.getCameraMakeModel()));
			Class<?> driver = provider.getClass().getEnclosingClass();
			if (driversDone.add(driver)) {
				for (CompatibleMakeModel compatible : getCompatibleMakeModels(driver)) {
					if (getClassStub(compatible._strCameraType) == null) {
						continue;
					}
					list.add(compatible);
					// A model that is a type of its own keeps it; one listed for two types goes to
					// the first.
					if (!_mapProviders.containsKey(compatible._strModel)
							&& !mapTypeToCompatibleType.containsKey(compatible._strModel)) {
						mapTypeToCompatibleType.put(compatible._strModel, compatible._strCameraType);
					}
				}
			}
		}
		Collections.sort(list, new Comparator<CompatibleMakeModel>() {
			@Override
			public int compare(CompatibleMakeModel a, CompatibleMakeModel b) {
				int iCompare = a._strMake.compareToIgnoreCase(b._strMake);
				return iCompare != 0 ? iCompare : a._strModel.compareToIgnoreCase(b._strModel);
			}
		});
		_mapTypeToCompatibleType = mapTypeToCompatibleType;
		return list;
	}

	/**
	 * Compatible model -> the registered type it works as; null until
	 * getSortedMakeModelsWithCompatibles has run.
	 */
	public synchronized Map<String, String> getMapTypeToCompatibleType() {
		return _mapTypeToCompatibleType;
	}

	/**
	 * The driver's own static getCompatibleMakeModels(), if it declares one.
	 */
	static CompatibleMakeModel[] getCompatibleMakeModels(Class<?> driver) {
		try {
			Method method = driver.getDeclaredMethod("getCompatibleMakeModels");
			CompatibleMakeModel[] compatibles = (CompatibleMakeModel[]) method.invoke(null);
			if (compatibles != null) {
				return compatibles;
			}
		} catch (NoSuchMethodException e) {
			// the driver lists no other makes
		} catch (ReflectiveOperationException e) {
			Log.e(TAG, "getCompatibleMakeModels of " + driver.getName(), e);
		}
		return new CompatibleMakeModel[0];
	}
}
