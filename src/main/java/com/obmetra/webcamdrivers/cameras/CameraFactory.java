package com.obmetra.webcamdrivers.cameras;

import android.content.Context;
import android.util.Log;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.impl.CameraActi;
import com.obmetra.webcamdrivers.cameras.impl.CameraActiAcm51x0;
import com.obmetra.webcamdrivers.cameras.impl.CameraActiNvrH264;
import com.obmetra.webcamdrivers.cameras.impl.CameraActiNvrV3;
import com.obmetra.webcamdrivers.cameras.impl.CameraActiveWebcam;
import com.obmetra.webcamdrivers.cameras.impl.CameraAgileMeshDvTcp;
import com.obmetra.webcamdrivers.cameras.impl.CameraAgileMeshDvUdp;
import com.obmetra.webcamdrivers.cameras.impl.CameraAgileMeshG2;
import com.obmetra.webcamdrivers.cameras.impl.CameraAirliveBu3025;
import com.obmetra.webcamdrivers.cameras.impl.CameraAirshipDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraAlinkingSx071VideoServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraAndroidWebCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraAnxinH264;
import com.obmetra.webcamdrivers.cameras.impl.CameraAnxinH264Alternate;
import com.obmetra.webcamdrivers.cameras.impl.CameraAnxinMjpeg;
import com.obmetra.webcamdrivers.cameras.impl.CameraAonWbc9001;
import com.obmetra.webcamdrivers.cameras.impl.CameraApexisApmH804Ws;
import com.obmetra.webcamdrivers.cameras.impl.CameraAposonicADvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvermediaEbEhSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvermediaNvSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvermediaSebDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvermediaSebMobile;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvsSysMpix2;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvTechAvc732s;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvTechServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvTechServer2;
import com.obmetra.webcamdrivers.cameras.impl.CameraAxis2400Server;
import com.obmetra.webcamdrivers.cameras.impl.CameraAxis241Server;
import com.obmetra.webcamdrivers.cameras.impl.CameraBosch400DvrH264;
import com.obmetra.webcamdrivers.cameras.impl.CameraCTRingH264Dvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraDahuaIpTcp2;
import com.obmetra.webcamdrivers.cameras.impl.CameraDaliDvr404D;
import com.obmetra.webcamdrivers.cameras.impl.CameraDigieverDsDigistorNvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraDigitalWatchdogVmax480Dvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraDigitalWatchdogVmaxIpNvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraDivisDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraEasyNF2611B;
import com.obmetra.webcamdrivers.cameras.impl.CameraEdimaxIC3010;
import com.obmetra.webcamdrivers.cameras.impl.CameraElmoPtc200Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraElmoPtc400Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraEtrovisionEv8580;
import com.obmetra.webcamdrivers.cameras.impl.CameraEverfocusEcorDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraEverfocusEdsrSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraFlexWatch;
import com.obmetra.webcamdrivers.cameras.impl.CameraFlexWatch1150;
import com.obmetra.webcamdrivers.cameras.impl.CameraFuhoHa1648;
import com.obmetra.webcamdrivers.cameras.impl.CameraGadspotNc1200Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraGenericUrlImage;
import com.obmetra.webcamdrivers.cameras.impl.CameraGeovision702;
import com.obmetra.webcamdrivers.cameras.impl.CameraGeovisionServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraGkbP6620;
import com.obmetra.webcamdrivers.cameras.impl.CameraGlobeTeckH264Dvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraGoscamDigitusSwann;
import com.obmetra.webcamdrivers.cameras.impl.CameraHamaEdimaxLogilink;
import com.obmetra.webcamdrivers.cameras.impl.CameraHeeToo;
import com.obmetra.webcamdrivers.cameras.impl.CameraHtmlAnvViewDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraHungtek;
import com.obmetra.webcamdrivers.cameras.impl.CameraHuntDvr08CH;
import com.obmetra.webcamdrivers.cameras.impl.CameraHuntHlc81i;
import com.obmetra.webcamdrivers.cameras.impl.CameraIntellinet;
import com.obmetra.webcamdrivers.cameras.impl.CameraIntellinetMvw100;
import com.obmetra.webcamdrivers.cameras.impl.CameraIpCamForIos;
import com.obmetra.webcamdrivers.cameras.impl.CameraLevelOneCameraServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraLinksysWvc54GSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraLumeneraIpCamera;
import com.obmetra.webcamdrivers.cameras.impl.CameraMantisH4BA;
import com.obmetra.webcamdrivers.cameras.impl.CameraMeritLilinPdr400;
import com.obmetra.webcamdrivers.cameras.impl.CameraMessoaNic836;
import com.obmetra.webcamdrivers.cameras.impl.CameraMicrosevenM7Dvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraMobotixMSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraMonopriceH264Dvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraNestWebsite;
import com.obmetra.webcamdrivers.cameras.impl.CameraOptivision;
import com.obmetra.webcamdrivers.cameras.impl.CameraPanasonicWjHd500;
import com.obmetra.webcamdrivers.cameras.impl.CameraPelcoOptera;
import com.obmetra.webcamdrivers.cameras.impl.CameraPelcoSpectraIvIpCamera;
import com.obmetra.webcamdrivers.cameras.impl.CameraPinetronPdrXmDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraQseeDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraQseeDvrMediaPort;
import com.obmetra.webcamdrivers.cameras.impl.CameraQseeQsu2Dvr04;
import com.obmetra.webcamdrivers.cameras.impl.CameraQseeQt426;
import com.obmetra.webcamdrivers.cameras.impl.CameraQseeQt426v3;
import com.obmetra.webcamdrivers.cameras.impl.CameraRaspberryRPiMotion;
import com.obmetra.webcamdrivers.cameras.impl.CameraRingDoorbell;
import com.obmetra.webcamdrivers.cameras.impl.CameraSamsungSmeDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraSamsungStw;
import com.obmetra.webcamdrivers.cameras.impl.CameraSecuritySpy;
import com.obmetra.webcamdrivers.cameras.impl.CameraSeteyeAnc818Ge;
import com.obmetra.webcamdrivers.cameras.impl.CameraSony;
import com.obmetra.webcamdrivers.cameras.impl.CameraSonyRz30;
import com.obmetra.webcamdrivers.cameras.impl.CameraSonySncMSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraSparklanCas670Mpeg4;
import com.obmetra.webcamdrivers.cameras.impl.CameraSpecoThDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraSpecoThMpeg4;
import com.obmetra.webcamdrivers.cameras.impl.CameraStarDotExpressVideoServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraStarDotNetcamSCnXL;
import com.obmetra.webcamdrivers.cameras.impl.CameraSuperCircuitsBlkIps101;
import com.obmetra.webcamdrivers.cameras.impl.CameraSwannDvr83000v2;
import com.obmetra.webcamdrivers.cameras.impl.CameraTecVozJpegDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraTecVozMpeg4Dvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraTelesteMpxSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraTenvisMini;
import com.obmetra.webcamdrivers.cameras.impl.CameraToshibaWb01a11a;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrendNetIp100n200Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraTsmCctvDvrH800;
import com.obmetra.webcamdrivers.cameras.impl.CameraUbiquitiUniVideo;
import com.obmetra.webcamdrivers.cameras.impl.CameraUnknownDvr9108Bweb;
import com.obmetra.webcamdrivers.cameras.impl.CameraUnknownFoscamLookalike1;
import com.obmetra.webcamdrivers.cameras.impl.CameraVideoswitchViM;
import com.obmetra.webcamdrivers.cameras.impl.CameraVidiObserverXT;
import com.obmetra.webcamdrivers.cameras.impl.CameraVigilantRgsServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraVilarOpticamIpSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraVisionGs;
import com.obmetra.webcamdrivers.cameras.impl.CameraVponDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraWebguard;
import com.obmetra.webcamdrivers.cameras.impl.CameraWebguard2;
import com.obmetra.webcamdrivers.cameras.impl.CameraWebguardPanasonicWjHl204;
import com.obmetra.webcamdrivers.cameras.impl.CameraWebguardRevoR4Dvr3;
import com.obmetra.webcamdrivers.cameras.impl.CameraWisonA5P201;
import com.obmetra.webcamdrivers.cameras.impl.CameraXtsNvr16;
import com.obmetra.webcamdrivers.cameras.impl.CameraYawCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraZmodo8104UV;
import com.obmetra.webcamdrivers.cameras.impl.CameraZmodo8104UVMobilePort;
import com.obmetra.webcamdrivers.cameras.impl.CameraZmodo8104UVMobilePort_3;
import com.obmetra.webcamdrivers.cameras.impl.CameraZmodoH9116UvdhMobilePort;
import com.obmetra.webcamdrivers.cameras.impl.CameraZoneminderApi;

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
		add(new CameraActi.CameraProvider("ACTi", CameraActi.CAMERA_ACTI_IP_CAMERA));
		add(new CameraActi.CameraProvider("Speco Tech", CameraActi.CAMERA_SPECO_TECH_IP_CAMERA));
		add(new CameraActiAcm51x0.CameraProvider("ACTi", CameraActiAcm51x0.CAMERA_ACTI_ACM51x0));
		add(new CameraActiNvrH264.CameraProvider("ACTi", CameraActiNvrH264.CAMERA_ACTI_NVR_H264));
		add(new CameraActiNvrV3.CameraProvider("ACTi", CameraActiNvrV3.CAMERA_ACTI_NVR_V30));
		add(new CameraActiveWebcam.CameraProvider("Active WebCam", CameraActiveWebcam.CAMERA_MAKE_MODEL));
		add(new CameraAgileMeshDvTcp.CameraProvider("AgileMesh", CameraAgileMeshDvTcp.CAMERA_AGILEMESH_DV_TCP));
		add(new CameraAgileMeshDvUdp.CameraProvider("AgileMesh", CameraAgileMeshDvUdp.CAMERA_AGILEMESH_DV_UDP));
		add(new CameraAgileMeshG2.CameraProvider("AgileMesh", CameraAgileMeshG2.CAMERA_AGILEMESH_G2));
		add(new CameraAirliveBu3025.CameraProvider("AirLive", CameraAirliveBu3025.CAMERA_AIRLIVE_BU3025));
		add(new CameraAirshipDvr.CameraProvider("Airship", CameraAirshipDvr.CAMERA_MAKE_MODEL));
		add(new CameraAlinkingSx071VideoServer.CameraProvider("Alinking", CameraAlinkingSx071VideoServer.CAMERA_S2071_4071));
		add(new CameraAndroidWebCam.CameraProvider("Android", CameraAndroidWebCam.CAMERA_ANDROID_WEBCAM));
		add(new CameraAnxinH264.CameraProvider("Beward", CameraAnxinH264.CAMERA_BEWARD_B_SERIES_H264));
		add(new CameraAnxinH264.CameraProvider("Goscam", CameraAnxinH264.CAMERA_GOSCAM_GD2807_H264));
		add(new CameraAnxinH264.DvrProvider("GOING", CameraAnxinH264.CAMERA_GT_DVS_WH900_H264));
		add(new CameraAnxinH264.CameraProvider("GOING", CameraAnxinH264.CAMERA_GT_NMS_D2W_H264));
		add(new CameraAnxinH264.CameraProvider("HiStream", CameraAnxinH264.CAMERA_HISTREAM_HH9802C));
		add(new CameraAnxinH264Alternate.CameraProvider("HiStream", CameraAnxinH264Alternate.CAMERA_HISTREAM_HH9802C_MOBILE));
		add(new CameraAnxinH264Alternate.CameraProvider("GOING", CameraAnxinH264Alternate.CAMERA_GT_NMS_D2W_ALTERNATE));
		add(new CameraAnxinMjpeg.DvrProvider("GOING", CameraAnxinMjpeg.CAMERA_GT_DVS_WH900));
		add(new CameraAnxinMjpeg.CameraProvider("GOING", CameraAnxinMjpeg.CAMERA_GT_NMS_D2W));
		add(new CameraAnxinMjpeg.CameraProvider("Beward", CameraAnxinMjpeg.CAMERA_BEWARD_B_SERIES_MJPEG));
		add(new CameraAonWbc9001.CameraProvider("AON", CameraAonWbc9001.CAMERA_AON_WBC9001));
		add(new CameraApexisApmH804Ws.CameraProvider("Apexis", CameraApexisApmH804Ws.CAMERA_APEXIS_APM_H804_WS));
		add(new CameraApexisApmH804Ws.CameraProvider("Apexis", CameraApexisApmH804Ws.CAMERA_APEXIS_H_SERIES));
		add(new CameraApexisApmH804Ws.CameraProvider("HooToo", CameraApexisApmH804Ws.CAMERA_HOOTOO_HT_IP306));
		add(new CameraApexisApmH804Ws.CameraProvider("X10", CameraApexisApmH804Ws.CAMERA_X10_AIRSIGHT_XX39));
		add(new CameraAposonicADvr.CameraProvider("Tigersecu", CameraAposonicADvr.CAMERA_TIGERSECU_TS_2MP_302));
		add(new CameraAvermediaEbEhSeries.CameraProvider("Avermedia", CameraAvermediaEbEhSeries.CAMERA_AVERMEDIA_EB_EH));
		add(new CameraAvermediaNvSeries.CameraProvider("Avermedia", CameraAvermediaNvSeries.CAMERA_AVERMEDIA_NV));
		add(new CameraAvermediaNvSeries.CameraProvider("Speco Tech", CameraAvermediaNvSeries.CAMERA_SPECO_TECH_PCPRO));
		add(new CameraAvermediaSebDvr.CameraProvider("Avermedia", CameraAvermediaSebDvr.CAMERA_AVERMEDIA_SEB_DVR));
		add(new CameraAvermediaSebMobile.CameraProvider("Avermedia", CameraAvermediaSebMobile.CAMERA_AVERMEDIA_SEB_MOBILE));
		add(new CameraAvsSysMpix2.CameraProvider("AVS Systems", CameraAvsSysMpix2.CAMERA_AVS_MPIX2));
		add(new CameraAvsSysMpix2.CameraProvider("CNB", CameraAvsSysMpix2.CAMERA_CNB_NETWORK_CAMERA));
		add(new CameraAvTechAvc732s.CameraProvider("AVTECH", CameraAvTechAvc732s.CAMERA_AVTECH_AVC732S));
		add(new CameraAvTechServer.CameraProvider("AVTECH", CameraAvTechServer.CAMERA_AVTECH_DVR));
		add(new CameraAvTechServer.CameraProvider("Monacor", CameraAvTechServer.CAMERA_MONACOR_DMR524));
		add(new CameraAvTechServer.CameraProvider("CPCAM", CameraAvTechServer.CAMERA_CPCAM_CPD541D));
		add(new CameraAvTechServer2.CameraProvider("AVTECH", CameraAvTechServer2.CAMERA_AVTECH_DVR));
		add(new CameraAvTechServer2.CameraProvider("AVTECH", CameraAvTechServer2.CAMERA_IVS_DVR));
		add(new CameraAxis2400Server.CameraProvider("Axis", CameraAxis2400Server.CAMERA_AXIS_2401PLUS));
		add(new CameraAxis2400Server.CameraProvider("Hesa", CameraAxis2400Server.CAMERA_HESA_GALILEO));
		add(new CameraAxis2400Server.CameraProvider("Axis", CameraAxis2400Server.CAMERA_MAKE_MODEL));
		add(new CameraAxis241Server.CameraProvider("Axis", CameraAxis241Server.CAMERA_MAKE_MODEL));
		add(new CameraAxis241Server.CameraProvider("Axis", CameraAxis241Server.CAMERA_AXIS_Q7XXX));
		add(new CameraAxis241Server.CameraProvider("Axis", CameraAxis241Server.CAMERA_AXIS_M7014));
		add(new CameraAxis241Server.CameraProvider("Axis", CameraAxis241Server.CAMERA_AXIS_P7214));
		add(new CameraAxis241Server.CameraProvider("Axis", CameraAxis241Server.CAMERA_AXIS_VIDEO_ENCODER_RTSP_2));
		add(new CameraBosch400DvrH264.CameraProvider("Bosch", CameraBosch400DvrH264.CAMERA_BOSCH_400_600_H264));
		add(new CameraBosch400DvrH264.CameraProvider("Everfocus", CameraBosch400DvrH264.CAMERA_EVERFOCUS_EDRHD4H4_V2));
		add(new CameraBosch400DvrH264.CameraProvider("Everfocus", CameraBosch400DvrH264.CAMERA_EVERFOCUS_EPHD08));
		add(new CameraCTRingH264Dvr.CameraProvider("CTRing", CameraCTRingH264Dvr.CAMERA_CTRING_H264_DVR));
		add(new CameraDahuaIpTcp2.CameraProvider(" Unknown Brand", CameraDahuaIpTcp2.CAMERA_D7116_TCP));
		add(new CameraDaliDvr404D.CameraProvider("Dali", CameraDaliDvr404D.CAMERA_DALI_DVR404D));
		add(new CameraDigieverDsDigistorNvr.CameraProvider("Digiever", CameraDigieverDsDigistorNvr.CAMERA_DIGIEVER_DS_DIGISTOR_NVR));
		add(new CameraDigitalWatchdogVmax480Dvr.CameraProvider("Digital Watchdog", CameraDigitalWatchdogVmax480Dvr.CAMERA_DIGITAL_WATCHDOG_VMAX480));
		add(new CameraDigitalWatchdogVmaxIpNvr.CameraProvider("Digital Watchdog", CameraDigitalWatchdogVmaxIpNvr.CAMERA_DIGITAL_WATCHDOG_VMAX_IP_NVR));
		add(new CameraDivisDvr.CameraProvider("DiVis", CameraDivisDvr.CAMERA_DIVIS_DVR));
		add(new CameraDivisDvr.CameraProvider("Talon", CameraDivisDvr.CAMERA_TALON_DVR));
		add(new CameraDivisDvr.CameraProvider("HDS", CameraDivisDvr.CAMERA_HDS_DVR));
		add(new CameraEasyNF2611B.CameraProvider("EasyN", CameraEasyNF2611B.CAMERA_EASYN_F2_611B));
		add(new CameraEdimaxIC3010.CameraProvider("Edimax", CameraEdimaxIC3010.CAMERA_EDIMAX_3010));
		add(new CameraEdimaxIC3010.CameraProvider("Savitmicro", CameraEdimaxIC3010.CAMERA_SAVIMICRO_IP350W));
		add(new CameraEdimaxIC3010.CameraProvider("Hawking Tech", CameraEdimaxIC3010.CAMERA_HAWKING_TECH_HNC290));
		add(new CameraEdimaxIC3010.CameraProvider("Airlink", CameraEdimaxIC3010.CAMERA_AIRLINK_AIC600W));
		add(new CameraEdimaxIC3010.CameraProvider("Sitecom", CameraEdimaxIC3010.CAMERA_SITECOM_WL405));
		add(new CameraEdimaxIC3010.CameraProvider("Rosewill", CameraEdimaxIC3010.CAMERA_ROSEWILL_RXS3211));
		add(new CameraElmoPtc200Series.CameraProvider("Elmo", CameraElmoPtc200Series.CAMERA_MAKE_MODEL));
		add(new CameraElmoPtc400Series.CameraProvider("Elmo", CameraElmoPtc400Series.CAMERA_MAKE_MODEL));
		add(new CameraEtrovisionEv8580.CameraProvider("Etrovision", CameraEtrovisionEv8580.CAMERA_ETROVISION_EVxx8x));
		add(new CameraEtrovisionEv8580.CameraProvider("Etrovision", CameraEtrovisionEv8580.CAMERA_ETROVISION_EV8580));
		add(new CameraEtrovisionEv8580.CameraProvider("XTS", CameraEtrovisionEv8580.CAMERA_XTS_MDI_MDVP));
		add(new CameraEtrovisionEv8580.CameraProvider("XTS", CameraEtrovisionEv8580.CAMERA_XTS_BU123));
		add(new CameraEverfocusEcorDvr.CameraProvider("Everfocus", CameraEverfocusEcorDvr.CAMERA_EVERFOCUS_ECOR));
		add(new CameraEverfocusEcorDvr.CameraProvider("Everfocus", CameraEverfocusEcorDvr.CAMERA_EVERFOCUS_EPARA));
		add(new CameraEverfocusEdsrSeries.CameraProvider("Everfocus", CameraEverfocusEdsrSeries.CAMERA_EDSR));
		add(new CameraFlexWatch.CameraProvider("Samsung", CameraFlexWatch.CAMERA_SAMSUNG_SMT_DVR));
		add(new CameraFlexWatch.CameraProvider("FlexWatch", CameraFlexWatch.CAMERA_MAKE_MODEL));
		add(new CameraFlexWatch1150.CameraProvider("FlexWatch", CameraFlexWatch1150.CAMERA_FLEXWATCH_1150));
		add(new CameraFlexWatch1150.CameraProvider("FlexWatch", CameraFlexWatch1150.CAMERA_FLEXWATCH_117x));
		add(new CameraFlexWatch1150.CameraProvider("FlexWatch", CameraFlexWatch1150.CAMERA_FLEXWATCH_500A));
		add(new CameraFuhoHa1648.CameraProvider("Fuho", CameraFuhoHa1648.CAMERA_FUHO_HA1648));
		add(new CameraFuhoHa1648.CameraProvider(" Unknown Brand", CameraFuhoHa1648.CAMERA_UNKNOWN_HD128S));
		add(new CameraGadspotNc1200Series.CameraProvider("Gadspot", CameraGadspotNc1200Series.CAMERA_MAKE_MODEL));
		add(new CameraGenericUrlImage.CameraProvider(" Generic", CameraGenericUrlImage.CAMERA_GENERIC_URL_IMAGE));
		add(new CameraGeovision702.CameraProvider("Geovision", CameraGeovision702.CAMERA_GEOVISION_7));
		add(new CameraGeovision702.CameraProvider("Geovision", CameraGeovision702.CAMERA_GEOVISION_6));
		add(new CameraGeovisionServer.CameraProvider("Geovision", CameraGeovisionServer.CAMERA_GEOVISION));
		add(new CameraGeovisionServer.CameraProvider("Active Vision", CameraGeovisionServer.CAMERA_ACTIVE_VISION_SX500));
		add(new CameraGeovisionServer.CameraProvider("NetZeye", CameraGeovisionServer.CAMERA_NETZEYE));
		add(new CameraGeovisionServer.CameraProvider("Dtt", CameraGeovisionServer.CAMERA_DTT));
		add(new CameraGeovisionServer.CameraProvider("Geovision", CameraGeovisionServer.CAMERA_GEOVISION_8X));
		add(new CameraGkbP6620.CameraProvider("GKB", CameraGkbP6620.CAMERA_GKB_P6620));
		add(new CameraGlobeTeckH264Dvr.CameraProvider("GlobeTeck", CameraGlobeTeckH264Dvr.CAMERA_GLOBETECK_DVR4CH_INET));
		add(new CameraGlobeTeckH264Dvr.CameraProvider("Active Vision", CameraGlobeTeckH264Dvr.CAMERA_ACTIVE_VISION_SX360));
		add(new CameraGlobeTeckH264Dvr.CameraProvider("GrandSec", CameraGlobeTeckH264Dvr.CAMERA_GRANDSEC_8200));
		add(new CameraGoscamDigitusSwann.CameraProvider("BluePix", CameraGoscamDigitusSwann.CAMERA_BLUEPIX_BLUESTORK));
		add(new CameraGoscamDigitusSwann.CameraProvider("Digitus", CameraGoscamDigitusSwann.CAMERA_DIGITUS));
		add(new CameraGoscamDigitusSwann.CameraProvider("Edimax", CameraGoscamDigitusSwann.CAMERA_EDIMAX));
		add(new CameraGoscamDigitusSwann.CameraProvider("Gadspot", CameraGoscamDigitusSwann.CAMERA_GADSPOT_NC800));
		add(new CameraGoscamDigitusSwann.CameraProvider("Goscam", CameraGoscamDigitusSwann.CAMERA_GOSCAM));
		add(new CameraGoscamDigitusSwann.CameraProvider("Rimax", CameraGoscamDigitusSwann.CAMERA_RIMAX_7100));
		add(new CameraGoscamDigitusSwann.CameraProvider("Swann", CameraGoscamDigitusSwann.CAMERA_SWANN));
		add(new CameraHamaEdimaxLogilink.CameraProvider("Hama", CameraHamaEdimaxLogilink.CAMERA_HAMA_M360));
		add(new CameraHamaEdimaxLogilink.CameraProvider("Edimax", CameraHamaEdimaxLogilink.CAMERA_EDIMAX_IC7000));
		add(new CameraHamaEdimaxLogilink.CameraProvider("Edimax", CameraHamaEdimaxLogilink.CAMERA_EDIMAX_IC7010));
		add(new CameraHamaEdimaxLogilink.CameraProvider("Edimax", CameraHamaEdimaxLogilink.CAMERA_EDIMAX_IC1520));
		add(new CameraHamaEdimaxLogilink.CameraProvider("Planet", CameraHamaEdimaxLogilink.CAMERA_PLANET_ICA));
		add(new CameraHamaEdimaxLogilink.CameraProvider("Planex", CameraHamaEdimaxLogilink.CAMERA_PLANEX_CSWMV04));
		add(new CameraHamaEdimaxLogilink.CameraProvider("PROCCTV", CameraHamaEdimaxLogilink.CAMERA_PROCCTV_CAMVIEW_H));
		add(new CameraHamaEdimaxLogilink.CameraProvider("Intellinet", CameraHamaEdimaxLogilink.CAMERA_INTELLINET_NSC18));
		add(new CameraHamaEdimaxLogilink.CameraProvider("Logilink", CameraHamaEdimaxLogilink.CAMERA_LOGILINK_WC0004));
		add(new CameraHamaEdimaxLogilink.CameraProvider("Logilink", CameraHamaEdimaxLogilink.CAMERA_LOGILINK_WC0007));
		add(new CameraHamaEdimaxLogilink.CameraProvider("Micronet", CameraHamaEdimaxLogilink.CAMERA_MICRONET_SP5532SPSW));
		add(new CameraHeeToo.CameraProvider("HeeToo", CameraHeeToo.CAMERA_HEETOO_HT8260));
		add(new CameraHtmlAnvViewDvr.CameraProvider("SST", CameraHtmlAnvViewDvr.CAMERA_SST_JES_K8004));
		add(new CameraHtmlAnvViewDvr.CameraProvider("HtmlAnvView", CameraHtmlAnvViewDvr.CAMERA_HTMLADVVIEW_DVR));
		add(new CameraHungtek.CameraProvider("Hungtek", CameraHungtek.CAMERA_WIFI_CAM));
		add(new CameraHuntDvr08CH.CameraProvider("Hunt", CameraHuntDvr08CH.CAMERA_HUNT_DVR08CH));
		add(new CameraHuntDvr08CH.CameraProvider("Aposonic", CameraHuntDvr08CH.CAMERA_APOSONIC_DVR));
		add(new CameraHuntDvr08CH.CameraProvider("Merit Lilin", CameraHuntDvr08CH.CAMERA_MERIT_LILIN_DVR204));
		add(new CameraHuntDvr08CH.CameraProvider("SVAT", CameraHuntDvr08CH.CAMERA_SVAT_CV500));
		add(new CameraHuntDvr08CH.CameraProvider("Defender", CameraHuntDvr08CH.CAMERA_DEFENDER_SN500_old));
		add(new CameraHuntHlc81i.CameraProvider("Lupus", CameraHuntHlc81i.CAMERA_LUPUS_LE970));
		add(new CameraHuntHlc81i.CameraProvider("Hunt", CameraHuntHlc81i.CAMERA_HUNT_HLC81I));
		add(new CameraHuntHlc81i.CameraProvider("Asoni", CameraHuntHlc81i.CAMERA_4XX));
		add(new CameraHuntHlc81i.CameraProvider("Hunt", CameraHuntHlc81i.CAMERA_HUNT_HLT87Z));
		add(new CameraHuntHlc81i.CameraProvider("Hunt", CameraHuntHlc81i.CAMERA_HUNT_HLV1CI));
		add(new CameraHuntHlc81i.CameraProvider("INVID", CameraHuntHlc81i.CAMERA_INVID_VKS87));
		add(new CameraHuntHlc81i.CameraProvider("INVID", CameraHuntHlc81i.CAMERA_INVID_MK21));
		add(new CameraIntellinet.CameraProvider("Intellinet", CameraIntellinet.CAMERA_MAKE_MODEL));
		add(new CameraIntellinetMvw100.CameraProvider("Intellinet", CameraIntellinetMvw100.CAMERA_INTELLINET_MVW100));
		add(new CameraIpCamForIos.CameraProvider("iOS", CameraIpCamForIos.CAMERA_IOS_IPCAM));
		add(new CameraLevelOneCameraServer.CameraProvider("LevelOne", CameraLevelOneCameraServer.CAMERA_MAKE_MODEL));
		add(new CameraLinksysWvc54GSeries.CameraProvider("Linksys", CameraLinksysWvc54GSeries.CAMERA_LINKSYS_WVC54G));
		add(new CameraLinksysWvc54GSeries.CameraProvider("Planet", CameraLinksysWvc54GSeries.CAMERA_PLANET_ICA150));
		add(new CameraLumeneraIpCamera.CameraProvider("Lumenera", CameraLumeneraIpCamera.CAMERA_MAKE_MODEL));
		add(new CameraMantisH4BA.CameraProvider("Mantis", CameraMantisH4BA.CAMERA_MANTIS_H4BA));
		add(new CameraMeritLilinPdr400.CameraProvider("Merit Lilin", CameraMeritLilinPdr400.CAMERA_MERIT_LILIN_PDR400));
		add(new CameraMessoaNic836.CameraProvider("Messoa", CameraMessoaNic836.CAMERA_MESSOA_NIC836));
		add(new CameraMicrosevenM7Dvr.CameraProvider("Microseven", CameraMicrosevenM7Dvr.CAMERA_MAKE_MODEL));
		add(new CameraMobotixMSeries.CameraProvider("Mobotix", CameraMobotixMSeries.CAMERA_MOBOTIX_M_SERIES));
		add(new CameraMobotixMSeries.CameraProvider("Mobotix", CameraMobotixMSeries.CAMERA_MOBOTIX_Q_SERIES));
		add(new CameraMonopriceH264Dvr.CameraProvider("MonoPrice", CameraMonopriceH264Dvr.CAMERA_MONOPRICE_H264));
		add(new CameraNestWebsite.CameraProvider("Nest", CameraNestWebsite.CAMERA_NEST_WEBSITE));
		add(new CameraOptivision.CameraProvider("Optivision", CameraOptivision.CAMERA_MAKE_MODEL));
		add(new CameraPanasonicWjHd500.CameraProvider("Panasonic", CameraPanasonicWjHd500.CAMERA_WJ_HD500));
		add(new CameraPelcoOptera.CameraProvider("Pelco", CameraPelcoOptera.CAMERA_PELCO_OPTERA));
		add(new CameraPelcoSpectraIvIpCamera.CameraProvider("Pelco", CameraPelcoSpectraIvIpCamera.CAMERA_PELCO_SPECTRA_IV));
		add(new CameraPinetronPdrXmDvr.CameraProvider("Nuvico", CameraPinetronPdrXmDvr.CAMERA_NUVICO_EVL400N));
		add(new CameraPinetronPdrXmDvr.CameraProvider("Pinetron", CameraPinetronPdrXmDvr.CAMERA_PINETRON_PDR_XM_DVR));
		add(new CameraPinetronPdrXmDvr.CameraProvider("TelView", CameraPinetronPdrXmDvr.CAMERA_TELVIEW_SWB1612));
		add(new CameraPinetronPdrXmDvr.CameraProvider("Digimerge", CameraPinetronPdrXmDvr.CAMERA_DIGIMERGE_DH200));
		add(new CameraQseeDvr.CameraProvider("Q-See", CameraQseeDvr.CAMERA_QSEE_DVR_MOBILE));
		add(new CameraQseeDvr.CameraProvider("Swann", CameraQseeDvr.CAMERA_SWANN_DVR_MOBILE));
		add(new CameraQseeDvr.CameraProvider("Night Owl", CameraQseeDvr.CAMERA_NIGHTOWL_FS_MOBILE));
		add(new CameraQseeDvr.CameraProvider("Elro", CameraQseeDvr.CAMERA_ELRO_DVR74S_MOBILE));
		add(new CameraQseeDvr.CameraProvider("Zmodo", CameraQseeDvr.CAMERA_ZMODO_DVR_MOBILE));
		add(new CameraQseeDvrMediaPort.CameraProvider("Q-See", CameraQseeDvrMediaPort.CAMERA_QSEE_DVR_MEDIA));
		add(new CameraQseeDvrMediaPort.CameraProvider("Gadspot", CameraQseeDvrMediaPort.CAMERA_GADSPOT_GS2101_MEDIA));
		add(new CameraQseeDvrMediaPort.CameraProvider("Monacor", CameraQseeDvrMediaPort.CAMERA_MONACOR_DMR180SET_MEDIA));
		add(new CameraQseeDvrMediaPort.CameraProvider("Gadspot", CameraQseeDvrMediaPort.CAMERA_GADSPOT_DVR_MEDIA));
		add(new CameraQseeDvrMediaPort.CameraProvider("LTS", CameraQseeDvrMediaPort.CAMERA_LTS_HS04CH_MEDIA));
		add(new CameraQseeDvrMediaPort.CameraProvider("LTS", CameraQseeDvrMediaPort.CAMERA_LTS_LTD_MEDIA));
		add(new CameraQseeDvrMediaPort.CameraProvider("Fuho", CameraQseeDvrMediaPort.CAMERA_FUHO_HA842_MEDIA));
		add(new CameraQseeDvrMediaPort.CameraProvider("Swann", CameraQseeDvrMediaPort.CAMERA_SWANN_DVR_MEDIA));
		add(new CameraQseeDvrMediaPort.CameraProvider("SVAT", CameraQseeDvrMediaPort.CAMERA_SVAT_DVR_MEDIA));
		add(new CameraQseeDvrMediaPort.CameraProvider("CCTVHotDeals", CameraQseeDvrMediaPort.CAMERA_CCTVHOTDEALS_9008_MEDIA));
		add(new CameraQseeDvrMediaPort.CameraProvider("RaySharp", CameraQseeDvrMediaPort.CAMERA_RAYSHARP_DVR_MEDIA));
		add(new CameraQseeDvrMediaPort.CameraProvider("IKONIC", CameraQseeDvrMediaPort.CAMERA_IKONIC_IKE_D9004_MEDIA));
		add(new CameraQseeDvrMediaPort.CameraProvider("Night Owl", CameraQseeDvrMediaPort.CAMERA_NIGHTOWL_DVR_MEDIA));
		add(new CameraQseeDvrMediaPort.CameraProvider("KGuard", CameraQseeDvrMediaPort.CAMERA_KGUARD_KG_MEDIA));
		add(new CameraQseeDvrMediaPort.CameraProvider("Defender", CameraQseeDvrMediaPort.CAMERA_DEFENDER_DVR_MEDIA));
		add(new CameraQseeDvrMediaPort.CameraProvider("Defender", CameraQseeDvrMediaPort.CAMERA_DEFENDER_SN502_MEDIA));
		add(new CameraQseeDvrMediaPort.CameraProvider("Zmodo", CameraQseeDvrMediaPort.CAMERA_ZMODO_DVR_MEDIA));
		add(new CameraQseeDvrMediaPort.CameraProvider(" Unknown Brand", CameraQseeDvrMediaPort.CAMERA_UNKNOWN_DVR5068B_MEDIA));
		add(new CameraQseeQsu2Dvr04.CameraProvider("Q-See", CameraQseeQsu2Dvr04.CAMERA_QSEE_QSU2DVR04));
		add(new CameraQseeQt426.CameraProvider("Q-See", CameraQseeQt426.CAMERA_QSEE_QT426));
		add(new CameraQseeQt426.CameraProvider("Q-See", CameraQseeQt426.CAMERA_QSEE_QT528));
		add(new CameraQseeQt426.CameraProvider("Q-See", CameraQseeQt426.CAMERA_QSEE_QT504));
		add(new CameraQseeQt426.CameraProvider("LTS", CameraQseeQt426.CAMERA_LTS_LTD2516));
		add(new CameraQseeQt426.CameraProvider("LTS", CameraQseeQt426.CAMERA_LTS_LTD2308));
		add(new CameraQseeQt426.CameraProvider("TVT", CameraQseeQt426.CAMERA_TVT_TD2500HE));
		add(new CameraQseeQt426.CameraProvider("Active Vision", CameraQseeQt426.CAMERA_ACTIVE_VISION_SX414));
		add(new CameraQseeQt426.CameraProvider("Active Vision", CameraQseeQt426.CAMERA_ACTIVE_VISION_SX461_471));
		add(new CameraQseeQt426.CameraProvider("Appro", CameraQseeQt426.CAMERA_APPRO_DVR_8116M));
		add(new CameraQseeQt426.CameraProvider("COP", CameraQseeQt426.CAMERA_DVR_C264_16ME));
		add(new CameraQseeQt426v3.CameraProvider("INVID", CameraQseeQt426v3.CAMERA_INVID_PN1A_32X16));
		add(new CameraQseeQt426v3.CameraProvider("Q-See", CameraQseeQt426v3.CAMERA_QSEE_QTH85));
		add(new CameraQseeQt426v3.CameraProvider("Q-See", CameraQseeQt426v3.CAMERA_QSEE_QT878));
		add(new CameraRaspberryRPiMotion.CameraProvider("Raspberry", CameraRaspberryRPiMotion.CAMERA_RASPBERRY_RPI_MOTION));
		add(new CameraRingDoorbell.CameraProvider("Ring", CameraRingDoorbell.CAMERA_RING_CAMERA));
		add(new CameraSamsungSmeDvr.CameraProvider("Samsung", CameraSamsungSmeDvr.CAMERA_SAMSUNG_DVR));
		add(new CameraSamsungSmeDvr.CameraProvider("Lorex", CameraSamsungSmeDvr.CAMERA_LOREX_L23WD));
		add(new CameraSamsungSmeDvr.CameraProvider("Vitek", CameraSamsungSmeDvr.CAMERA_VITEK_VT_EH8));
		add(new CameraSamsungSmeDvr.CameraProvider("Avs", CameraSamsungSmeDvr.CAMERA_AVS_TITANAPOLLOATOM));
		add(new CameraSamsungSmeDvr.CameraProvider("USAG", CameraSamsungSmeDvr.CAMERA_USAG_DVR_E216480));
		add(new CameraSamsungSmeDvr.CameraProvider("Digimerge", CameraSamsungSmeDvr.CAMERA_DIGIMERGE_DHU616));
		add(new CameraSamsungSmeDvr.CameraProvider("Honeywell", CameraSamsungSmeDvr.CAMERA_HONEYWELL_HREP));
		add(new CameraSamsungSmeDvr.CameraProvider("GANZ", CameraSamsungSmeDvr.CAMERA_GANZ_DRNR));
		add(new CameraSamsungSmeDvr.CameraProvider("KMW", CameraSamsungSmeDvr.CAMERA_KMW_SPES_NVR_IPXL));
		add(new CameraSamsungStw.CameraProvider("Samsung", CameraSamsungStw.CAMERA_SAMSUNG_CAMERA_STW));
		add(new CameraSamsungStw.CameraProvider("Samsung", CameraSamsungStw.CAMERA_SAMSUNG_SNP3301));
		add(new CameraSecuritySpy.CameraProvider("SecuritySpy", CameraSecuritySpy.CAMERA_MAKE_MODEL));
		add(new CameraSeteyeAnc818Ge.CameraProvider("Seteye", CameraSeteyeAnc818Ge.CAMERA_SETEYE));
		add(new CameraSeteyeAnc818Ge.CameraProvider("TCLINK", CameraSeteyeAnc818Ge.CAMERA_TCLINK_ANC818GER));
		add(new CameraSony.CameraProvider("Sony", CameraSony.CAMERA_SONY_WEB_CAM));
		add(new CameraSony.CameraProvider("Sony", CameraSony.CAMERA_SONY_IP_CAM));
		add(new CameraSony.CameraProvider("Sony", CameraSony.CAMERA_SONY_SNC_RZ25));
		add(new CameraSonyRz30.CameraProvider("Sony", CameraSonyRz30.CAMERA_SONY_SNC_RZ30));
		add(new CameraSonyRz30.CameraProvider("Sony", CameraSonyRz30.CAMERA_SONY_SNC_RZ50));
		add(new CameraSonySncMSeries.CameraProvider("Sony", CameraSonySncMSeries.CAMERA_SONY_SNC_M1M3));
		add(new CameraSonySncMSeries.CameraProvider("Sony", CameraSonySncMSeries.CAMERA_SONY_SNC_P5));
		add(new CameraSparklanCas670Mpeg4.CameraProvider("SparkLan", CameraSparklanCas670Mpeg4.CAMERA_SPARKLAN_CAS670_MPEG4));
		add(new CameraSpecoThDvr.CameraProvider("Speco Tech", CameraSpecoThDvr.CAMERA_SPECO_TH_OLDER));
		add(new CameraSpecoThDvr.CameraProvider("GE", CameraSpecoThDvr.CAMERA_GE_TRUVISION_30));
		add(new CameraSpecoThDvr.CameraProvider("Dynamic CCTV", CameraSpecoThDvr.CAMERA_DYNAMIC_CCTV_EZH));
		add(new CameraSpecoThDvr.CameraProvider("Speco Tech", CameraSpecoThDvr.CAMERA_SPECO_DVR4TL250));
		add(new CameraSpecoThDvr.CameraProvider("y3k", CameraSpecoThDvr.CAMERA_Y3K_XVISION_X8D));
		add(new CameraSpecoThDvr.CameraProvider("Okina", CameraSpecoThDvr.CAMERA_OKINA_ECO));
		add(new CameraSpecoThMpeg4.CameraProvider("Speco Tech", CameraSpecoThMpeg4.CAMERA_SPECO_TN_MPEG4));
		add(new CameraSpecoThMpeg4.CameraProvider("DynaColor", CameraSpecoThMpeg4.CAMERA_DYNACOLOR_DYNAGUARD100));
		add(new CameraSpecoThMpeg4.CameraProvider("Arm Electronics", CameraSpecoThMpeg4.CAMERA_ARM_ELECTRONICS_DVR16640CD120));
		add(new CameraSpecoThMpeg4.CameraProvider("AvertX", CameraSpecoThMpeg4.CAMERA_AVERTX_HDIP_NVR));
		add(new CameraStarDotExpressVideoServer.CameraProvider("StarDot", CameraStarDotExpressVideoServer.CAMERA_MAKE_MODEL));
		add(new CameraStarDotNetcamSCnXL.CameraProvider("StarDot", CameraStarDotNetcamSCnXL.CAMERA_STARDOT_NETCAM_SC));
		add(new CameraStarDotNetcamSCnXL.CameraProvider("StarDot", CameraStarDotNetcamSCnXL.CAMERA_STARDOT_NETCAM_XL));
		add(new CameraSuperCircuitsBlkIps101.CameraProvider("SuperCircuits", CameraSuperCircuitsBlkIps101.CAMERA_SC_BLK_IPS101));
		add(new CameraSwannDvr83000v2.CameraProvider("Reolink", CameraSwannDvr83000v2.CAMERA_REOLINK_RLC410));
		add(new CameraSwannDvr83000v2.CameraProviderDvr("Swann", CameraSwannDvr83000v2.CAMERA_SWANN_DVR8_4600));
		add(new CameraSwannDvr83000v2.CameraProviderDvr("Swann", CameraSwannDvr83000v2.CAMERA_SWANN_NVR8_7300));
		add(new CameraTecVozJpegDvr.CameraProvider("TECVOZ", CameraTecVozJpegDvr.CAMERA_TECVOZ_JPEG_DVR));
		add(new CameraTecVozMpeg4Dvr.CameraProvider("TECVOZ", CameraTecVozMpeg4Dvr.CAMERA_TECVOZ_MPEG4_DVR));
		add(new CameraTecVozMpeg4Dvr.CameraProvider("Talon", CameraTecVozMpeg4Dvr.CAMERA_TALON_MPEG4_NVR));
		add(new CameraTecVozMpeg4Dvr.CameraProvider("DiVis", CameraTecVozMpeg4Dvr.CAMERA_DIVIS_DVR_2));
		add(new CameraTelesteMpxSeries.CameraProvider("Teleste", CameraTelesteMpxSeries.CAMERA_TELESTE_MPX_SERIES));
		add(new CameraTenvisMini.CameraProvider("Tenvis", CameraTenvisMini.CAMERA_TENVIS_MINI_IP));
		add(new CameraTenvisMini.CameraProvider("Celius", CameraTenvisMini.CAMERA_CELIUS_IP18W));
		add(new CameraTenvisMini.CameraProvider("Celius", CameraTenvisMini.CAMERA_CELIUS_IP61W));
		add(new CameraToshibaWb01a11a.CameraProvider("Toshiba", CameraToshibaWb01a11a.CAMERA_WB01A));
		add(new CameraToshibaWb01a11a.CameraProvider("Toshiba", CameraToshibaWb01a11a.CAMERA_WB11A));
		add(new CameraTrendNetIp100n200Series.CameraProvider("TRENDnet", CameraTrendNetIp100n200Series.CAMERA_TRENDNET_100_200_400));
		add(new CameraTrendNetIp100n200Series.CameraProvider("Marmitek", CameraTrendNetIp100n200Series.CAMERA_MARMITEK_ROBOCAM8));
		add(new CameraTrendNetIp100n200Series.CameraProvider("Airlink", CameraTrendNetIp100n200Series.CAMERA_AIRLINK_250));
		add(new CameraTrendNetIp100n200Series.CameraProvider("DLink", CameraTrendNetIp100n200Series.CAMERA_DLINK_930));
		add(new CameraTrendNetIp100n200Series.CameraProvider("DLink", CameraTrendNetIp100n200Series.CAMERA_DLINK_932));
		add(new CameraTrendNetIp100n200Series.CameraProvider("Repotec", CameraTrendNetIp100n200Series.CAMERA_REPOTEC_370));
		add(new CameraTrendNetIp100n200Series.CameraProvider("SparkLan", CameraTrendNetIp100n200Series.CAMERA_SPARKLAN_370));
		add(new CameraTrendNetIp100n200Series.CameraProvider("TRENDnet", CameraTrendNetIp100n200Series.CAMERA_TRENDNET_501));
		add(new CameraTrendNetIp100n200Series.CameraProvider("TRENDnet", CameraTrendNetIp100n200Series.CAMERA_TRENDNET_600));
		add(new CameraTrendNetIp100n200Series.CameraProvider("TRENDnet", CameraTrendNetIp100n200Series.CAMERA_TRENDNET_TVIP651));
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
		add(new CameraUbiquitiUniVideo.CameraProvider("Ubiquiti", CameraUbiquitiUniVideo.CAMERA_UBIQUITI_UNIFI));
		add(new CameraUnknownDvr9108Bweb.CameraProvider(" Unknown Brand", CameraUnknownDvr9108Bweb.CAMERA_DVR9108B_WEB));
		add(new CameraUnknownFoscamLookalike1.CameraProvider(" Unknown Brand", CameraUnknownFoscamLookalike1.CAMERA_UNKNOWN_FOSCAM_LOOKALIKE1));
		add(new CameraVideoswitchViM.CameraProvider("Videoswitch", CameraVideoswitchViM.CAMERA_VIDEOSWITCH_VIM));
		add(new CameraVidiObserverXT.CameraProvider("Vidi", CameraVidiObserverXT.CAMERA_MAKE_MODEL));
		add(new CameraVigilantRgsServer.CameraProvider("Vigilant", CameraVigilantRgsServer.CAMERA_RGS_SERVER));
		add(new CameraVilarOpticamIpSeries.CameraProvider("Vilar", CameraVilarOpticamIpSeries.CAMERA_VILAR_IPC1002));
		add(new CameraVilarOpticamIpSeries.CameraProvider("Eminent", CameraVilarOpticamIpSeries.CAMERA_EMINENT_4482));
		add(new CameraVilarOpticamIpSeries.CameraProvider("Opticam", CameraVilarOpticamIpSeries.CAMERA_OPTICAM_IP));
		add(new CameraVisionGs.CameraProvider("VisionGS", CameraVisionGs.CAMERA_VISIONGS));
		add(new CameraVponDvr.CameraProvider("VPON", CameraVponDvr.CAMERA_VPON_DVR));
		add(new CameraWebguard.CameraProvider("ADT", CameraWebguard.CAMERA_ADT_ADT4HS2));
		add(new CameraWebguard.CameraProvider("ADT", CameraWebguard.CAMERA_ADT_ADT8H));
		add(new CameraWebguard2.CameraProvider("SYSCOM", CameraWebguard2.CAMERA_SYSCOM_EDCDHDNC));
		add(new CameraWebguardPanasonicWjHl204.CameraProvider("Panasonic", CameraWebguardPanasonicWjHl204.CAMERA_PANASONIC_WJ_HL204));
		add(new CameraWebguardRevoR4Dvr3.CameraProvider("Revo", CameraWebguardRevoR4Dvr3.CAMERA_REVO_R4DVR3));
		add(new CameraWebguardRevoR4Dvr3.CameraProvider("Revo", CameraWebguardRevoR4Dvr3.CAMERA_REVO_R16DVR4));
		add(new CameraWisonA5P201.CameraProvider("Wision", CameraWisonA5P201.CAMERA_WISON_A5P201));
		add(new CameraXtsNvr16.CameraProvider("XTS", CameraXtsNvr16.CAMERA_XTS_NVR16));
		add(new CameraYawCam.CameraProvider("Yawcam", CameraYawCam.CAMERA_MAKE_MODEL));
		add(new CameraZmodo8104UV.CameraProvider("Zmodo", CameraZmodo8104UV.CAMERA_ZMODO_8104));
		add(new CameraZmodo8104UV.CameraProvider("VisorTech", CameraZmodo8104UV.CAMERA_VISORTECH_8008));
		add(new CameraZmodo8104UV.CameraProvider("CCTVHotDeals", CameraZmodo8104UV.CAMERA_CCTVHOTDEALS_8108UV));
		add(new CameraZmodo8104UV.CameraProvider("Talos", CameraZmodo8104UV.CAMERA_TALOS_H264));
		add(new CameraZmodo8104UV.CameraProvider(" Unknown Brand", CameraZmodo8104UV.CAMERA_EDR_H116_SERVER));
		add(new CameraZmodo8104UVMobilePort.CameraProvider("Zmodo", CameraZmodo8104UVMobilePort.CAMERA_ZMODO_8104_MOBILE));
		add(new CameraZmodo8104UVMobilePort.CameraProvider("Talos", CameraZmodo8104UVMobilePort.CAMERA_TALOS_H264_MOBILE));
		add(new CameraZmodo8104UVMobilePort.CameraProvider("CCTVFACTORY", CameraZmodo8104UVMobilePort.CAMERA_CCTVFACTORY_DVR96XX));
		add(new CameraZmodo8104UVMobilePort.CameraProvider(" Unknown Brand", CameraZmodo8104UVMobilePort.CAMERA_EDR_H116_MOBILE));
		add(new CameraZmodo8104UVMobilePort.CameraProvider("CCTVHotDeals", CameraZmodo8104UVMobilePort.CAMERA_CCTVHOTDEALS_8108UV_MOBILE));
		add(new CameraZmodo8104UVMobilePort.CameraProvider("Monacor", CameraZmodo8104UVMobilePort.CAMERA_MONACOR_DMR1840));
		add(new CameraZmodo8104UVMobilePort_3.CameraProvider("Zmodo", CameraZmodo8104UVMobilePort_3.CAMERA_ZMODO_ZMD_DT_SFN6));
		add(new CameraZmodo8104UVMobilePort_3.CameraProvider("ASC", CameraZmodo8104UVMobilePort_3.CAMERA_ASC_K9104));
		add(new CameraZmodoH9116UvdhMobilePort.CameraProvider("Zmodo", CameraZmodoH9116UvdhMobilePort.CAMERA_ZMODO_H9116UVDH_MOBILE));
		add(new CameraZoneminderApi.CameraProvider("Zoneminder", CameraZoneminderApi.CAMERA_ZONEMINDER_API));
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
