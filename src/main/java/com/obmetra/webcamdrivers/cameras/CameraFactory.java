package com.obmetra.webcamdrivers.cameras;

import android.content.Context;
import android.util.Log;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.impl.Camera1KingH361;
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
import com.obmetra.webcamdrivers.cameras.impl.CameraAlinkingAl9211;
import com.obmetra.webcamdrivers.cameras.impl.CameraAlinkingAlcSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraAlinkingSx071VideoServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraAndroidWebCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraAnnkeSpi;
import com.obmetra.webcamdrivers.cameras.impl.CameraAnxinH264;
import com.obmetra.webcamdrivers.cameras.impl.CameraAnxinH264Alternate;
import com.obmetra.webcamdrivers.cameras.impl.CameraAnxinMjpeg;
import com.obmetra.webcamdrivers.cameras.impl.CameraAnxinRtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraAnxinRtsp3;
import com.obmetra.webcamdrivers.cameras.impl.CameraAnxinRtsp4;
import com.obmetra.webcamdrivers.cameras.impl.CameraAonWbc9001;
import com.obmetra.webcamdrivers.cameras.impl.CameraApexisApmH804Ws;
import com.obmetra.webcamdrivers.cameras.impl.CameraAposonicADvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraAstakMole;
import com.obmetra.webcamdrivers.cameras.impl.CameraAverFb2027;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvermediaEbEhSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvermediaNvSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvermediaSebDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvermediaSebMobile;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvigilonHdH264;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvsSysMpix2;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvTechAvc732s;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvTechAvc791;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvTechAvi201z;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvTechAvm2451;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvTechAvn80x;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvTechAvSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvTechServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvTechServer2;
import com.obmetra.webcamdrivers.cameras.impl.CameraAxis2400Server;
import com.obmetra.webcamdrivers.cameras.impl.CameraAxis241Server;
import com.obmetra.webcamdrivers.cameras.impl.CameraBosch400DvrH264;
import com.obmetra.webcamdrivers.cameras.impl.CameraBrickComIpCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraCentrixBvr8Xl;
import com.obmetra.webcamdrivers.cameras.impl.CameraCiscoCivsIpc2611;
import com.obmetra.webcamdrivers.cameras.impl.CameraCiscoVc240;
import com.obmetra.webcamdrivers.cameras.impl.CameraCompro;
import com.obmetra.webcamdrivers.cameras.impl.CameraCTRingH264Dvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraDahuaDvrRtsp2;
import com.obmetra.webcamdrivers.cameras.impl.CameraDahuaDvrWs;
import com.obmetra.webcamdrivers.cameras.impl.CameraDahuaIpHttp;
import com.obmetra.webcamdrivers.cameras.impl.CameraDahuaIpRtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraDahuaIpTcp2;
import com.obmetra.webcamdrivers.cameras.impl.CameraDaliDvr404D;
import com.obmetra.webcamdrivers.cameras.impl.CameraDallmeierPanomeraRtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraDigieverDsDigistorNvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraDigitalWatchdogCp16;
import com.obmetra.webcamdrivers.cameras.impl.CameraDigitalWatchdogDwcBv;
import com.obmetra.webcamdrivers.cameras.impl.CameraDigitalWatchdogEnhd16;
import com.obmetra.webcamdrivers.cameras.impl.CameraDigitalWatchdogVmax480Dvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraDigitalWatchdogVmaxIpNvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraDigitalWatchdogVmaxIpPlusNvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraDivisDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraDlinkDcs2121Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraDlinkDcs2kTo5kSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraEasyNF2611B;
import com.obmetra.webcamdrivers.cameras.impl.CameraEdimaxIC3010;
import com.obmetra.webcamdrivers.cameras.impl.CameraEdimaxIc9000Rtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraElmoPtc200Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraElmoPtc400Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraEneoNld1401;
import com.obmetra.webcamdrivers.cameras.impl.CameraEtrovisionEv8580;
import com.obmetra.webcamdrivers.cameras.impl.CameraEverfocusEcorDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraEverfocusEdsrSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraFlexWatch;
import com.obmetra.webcamdrivers.cameras.impl.CameraFlexWatch1150;
import com.obmetra.webcamdrivers.cameras.impl.CameraFlexWatch11xxRtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraFoscamFiSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraFuhoHa1648;
import com.obmetra.webcamdrivers.cameras.impl.CameraGadspotN1000;
import com.obmetra.webcamdrivers.cameras.impl.CameraGadspotNc1200Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraGeDigia2;
import com.obmetra.webcamdrivers.cameras.impl.CameraGenericUrlFfmpeg;
import com.obmetra.webcamdrivers.cameras.impl.CameraGenericUrlImage;
import com.obmetra.webcamdrivers.cameras.impl.CameraGenericUrlRtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraGenericUrlRtspHttp;
import com.obmetra.webcamdrivers.cameras.impl.CameraGenericUrlRtspTcp;
import com.obmetra.webcamdrivers.cameras.impl.CameraGeovision702;
import com.obmetra.webcamdrivers.cameras.impl.CameraGeovisionGvAdr2702;
import com.obmetra.webcamdrivers.cameras.impl.CameraGeovisionGvCamera;
import com.obmetra.webcamdrivers.cameras.impl.CameraGeovisionGvRtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraGeovisionServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraGkbP6620;
import com.obmetra.webcamdrivers.cameras.impl.CameraGlobeTeckH264Dvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraGoscamDigitusSwann;
import com.obmetra.webcamdrivers.cameras.impl.CameraHamaEdimaxLogilink;
import com.obmetra.webcamdrivers.cameras.impl.CameraHeeToo;
import com.obmetra.webcamdrivers.cameras.impl.CameraHikvisionDs2Cd8153Fe;
import com.obmetra.webcamdrivers.cameras.impl.CameraHikvisionSdkPlay;
import com.obmetra.webcamdrivers.cameras.impl.CameraHisung3016B;
import com.obmetra.webcamdrivers.cameras.impl.CameraHisung3016BRtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraHtmlAnvViewDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraHungtek;
import com.obmetra.webcamdrivers.cameras.impl.CameraHuntDvr08CH;
import com.obmetra.webcamdrivers.cameras.impl.CameraHuntHlc81i;
import com.obmetra.webcamdrivers.cameras.impl.CameraIntellinet;
import com.obmetra.webcamdrivers.cameras.impl.CameraIntellinetMvw100;
import com.obmetra.webcamdrivers.cameras.impl.CameraIpCamForIos;
import com.obmetra.webcamdrivers.cameras.impl.CameraIpCamLive;
import com.obmetra.webcamdrivers.cameras.impl.CameraIps9xx;
import com.obmetra.webcamdrivers.cameras.impl.CameraIvcVideoServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraIzonStem;
import com.obmetra.webcamdrivers.cameras.impl.CameraLevelOne0030;
import com.obmetra.webcamdrivers.cameras.impl.CameraLevelOne0030Rtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraLevelOneCameraServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraLevelOneFcs3091;
import com.obmetra.webcamdrivers.cameras.impl.CameraLevelOneType5;
import com.obmetra.webcamdrivers.cameras.impl.CameraLinksysWvc54GSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraLinksysWvcSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraLorexLnz4001;
import com.obmetra.webcamdrivers.cameras.impl.CameraLumeneraIpCamera;
import com.obmetra.webcamdrivers.cameras.impl.CameraMantisH4BA;
import com.obmetra.webcamdrivers.cameras.impl.CameraMeritLilinPdr400;
import com.obmetra.webcamdrivers.cameras.impl.CameraMessoaNic836;
import com.obmetra.webcamdrivers.cameras.impl.CameraMicronetSp5523W;
import com.obmetra.webcamdrivers.cameras.impl.CameraMicronetSp55xxHtm;
import com.obmetra.webcamdrivers.cameras.impl.CameraMicrosevenM7Dvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraMobotixMSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraMonopriceH264Dvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraNestWebsite;
import com.obmetra.webcamdrivers.cameras.impl.CameraOnvif;
import com.obmetra.webcamdrivers.cameras.impl.CameraOptivision;
import com.obmetra.webcamdrivers.cameras.impl.CameraPanasonicBlKxSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraPanasonicWjHd500;
import com.obmetra.webcamdrivers.cameras.impl.CameraPanasonicWvNp240;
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
import com.obmetra.webcamdrivers.cameras.impl.CameraSamsungIpolisWsRtspCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraSamsungSdr5102;
import com.obmetra.webcamdrivers.cameras.impl.CameraSamsungSmeDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraSamsungSnb6004;
import com.obmetra.webcamdrivers.cameras.impl.CameraSamsungStw;
import com.obmetra.webcamdrivers.cameras.impl.CameraSecuritySpy;
import com.obmetra.webcamdrivers.cameras.impl.CameraSeteyeAnc818Ge;
import com.obmetra.webcamdrivers.cameras.impl.CameraSharx;
import com.obmetra.webcamdrivers.cameras.impl.CameraShixin109H;
import com.obmetra.webcamdrivers.cameras.impl.CameraShixin109HRtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraShixin109HRtspOld;
import com.obmetra.webcamdrivers.cameras.impl.CameraSony;
import com.obmetra.webcamdrivers.cameras.impl.CameraSonyRz30;
import com.obmetra.webcamdrivers.cameras.impl.CameraSonySncMSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraSparklanCas670Mpeg4;
import com.obmetra.webcamdrivers.cameras.impl.CameraSpecoThDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraSpecoThMpeg4;
import com.obmetra.webcamdrivers.cameras.impl.CameraStarDotExpressVideoServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraStarDotNetcamSCnXL;
import com.obmetra.webcamdrivers.cameras.impl.CameraStubRtspManualOverHttp;
import com.obmetra.webcamdrivers.cameras.impl.CameraStubRtspManualOverTcp;
import com.obmetra.webcamdrivers.cameras.impl.CameraSuperCircuitsBlkIps101;
import com.obmetra.webcamdrivers.cameras.impl.CameraSwannDvr83000Rtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraSwannDvr83000v2;
import com.obmetra.webcamdrivers.cameras.impl.CameraSwannDvr84575;
import com.obmetra.webcamdrivers.cameras.impl.CameraSynologySurveillanceStation;
import com.obmetra.webcamdrivers.cameras.impl.CameraTalosIPCameraH264;
import com.obmetra.webcamdrivers.cameras.impl.CameraTecVozJpegDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraTecVozMpeg4Dvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraTelesteMpxSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraTenvisIpRobot3;
import com.obmetra.webcamdrivers.cameras.impl.CameraTenvisMini;
import com.obmetra.webcamdrivers.cameras.impl.CameraToshibaWb01a11a;
import com.obmetra.webcamdrivers.cameras.impl.CameraToshibaWb15a21a;
import com.obmetra.webcamdrivers.cameras.impl.CameraTpLinkNc200;
import com.obmetra.webcamdrivers.cameras.impl.CameraTpLinkNc450Rtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrendNetIp100n200Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrendNetIp410n422Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraTsmCctvDvrH800;
import com.obmetra.webcamdrivers.cameras.impl.CameraUbiquitiAirCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraUbiquitiUniFiMicroRtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraUbiquitiUniVideo;
import com.obmetra.webcamdrivers.cameras.impl.CameraUnknownDvr9108Bweb;
import com.obmetra.webcamdrivers.cameras.impl.CameraUnknownFoscamLookalike1;
import com.obmetra.webcamdrivers.cameras.impl.CameraUnknownIpq1658X;
import com.obmetra.webcamdrivers.cameras.impl.CameraUnknownJa7216nc;
import com.obmetra.webcamdrivers.cameras.impl.CameraUnknownPtcam18;
import com.obmetra.webcamdrivers.cameras.impl.CameraVideoswitchViM;
import com.obmetra.webcamdrivers.cameras.impl.CameraVidiObserverXT;
import com.obmetra.webcamdrivers.cameras.impl.CameraVigilantRgsServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraVilarOpticamIpSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraVisionGs;
import com.obmetra.webcamdrivers.cameras.impl.CameraVivotekCc9381;
import com.obmetra.webcamdrivers.cameras.impl.CameraVivotekVt2000n3000n6000Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraVponDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraVstarcamH6837;
import com.obmetra.webcamdrivers.cameras.impl.CameraVstarcamH6837v2;
import com.obmetra.webcamdrivers.cameras.impl.CameraWebguard;
import com.obmetra.webcamdrivers.cameras.impl.CameraWebguard2;
import com.obmetra.webcamdrivers.cameras.impl.CameraWebguardPanasonicWjHl204;
import com.obmetra.webcamdrivers.cameras.impl.CameraWebguardRevoR4Dvr3;
import com.obmetra.webcamdrivers.cameras.impl.CameraWisonA5P201;
import com.obmetra.webcamdrivers.cameras.impl.CameraWodseeWip200Rtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraWowWeeRovio;
import com.obmetra.webcamdrivers.cameras.impl.CameraWtiViper;
import com.obmetra.webcamdrivers.cameras.impl.CameraWyzeV2Rtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraXiaomiYiHacks;
import com.obmetra.webcamdrivers.cameras.impl.CameraXtsNvr16;
import com.obmetra.webcamdrivers.cameras.impl.CameraYawCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraYCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraYcamBulletHd;
import com.obmetra.webcamdrivers.cameras.impl.CameraYcamBulletHd1080;
import com.obmetra.webcamdrivers.cameras.impl.CameraZmodo8104UV;
import com.obmetra.webcamdrivers.cameras.impl.CameraZmodo8104UVMobilePort;
import com.obmetra.webcamdrivers.cameras.impl.CameraZmodo8104UVMobilePort_3;
import com.obmetra.webcamdrivers.cameras.impl.CameraZmodoH9106;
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
		add(new Camera1KingH361.CameraProvider("1King", Camera1KingH361.CAMERA_1KING_H361));
		add(new Camera1KingH361.CameraProvider("3rd Eye", Camera1KingH361.CAMERA_3RDEYE_NC6200));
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
		add(new CameraAlinkingAl9211.CameraProvider("Alinking", CameraAlinkingAl9211.CAMERA_ALINKING_AL9211));
		add(new CameraAlinkingAlcSeries.CameraProvider("VISIONxIP", CameraAlinkingAlcSeries.CAMERA_VISIONXIP_9852W));
		add(new CameraAlinkingAlcSeries.CameraProvider("TELCA", CameraAlinkingAlcSeries.CAMERA_TELCA_TC9852));
		add(new CameraAlinkingAlcSeries.CameraProvider("TELCA", CameraAlinkingAlcSeries.CAMERA_TELCA_TC9751));
		add(new CameraAlinkingAlcSeries.CameraProvider("Asante", CameraAlinkingAlcSeries.CAMERA_ASANTE_VOYAGER));
		add(new CameraAlinkingAlcSeries.CameraProvider("3svision", CameraAlinkingAlcSeries.CAMERA_3SVISION_N_SERIES));
		add(new CameraAlinkingAlcSeries.CameraProvider("Alinking", CameraAlinkingAlcSeries.CAMERA_ALC_SERIES));
		add(new CameraAlinkingSx071VideoServer.CameraProvider("Alinking", CameraAlinkingSx071VideoServer.CAMERA_S2071_4071));
		add(new CameraAndroidWebCam.CameraProvider("Android", CameraAndroidWebCam.CAMERA_ANDROID_WEBCAM));
		add(new CameraAnnkeSpi.CameraProvider("Annke", CameraAnnkeSpi.CAMERA_ANNKE_API));
		add(new CameraAnnkeSpi.CameraProviderV2("Android", CameraAnnkeSpi.CAMERA_MIPC_APP));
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
		add(new CameraAnxinRtsp.DvrProvider("GOING", CameraAnxinRtsp.CAMERA_GT_DVS_WH900_RTSP));
		add(new CameraAnxinRtsp.CameraProvider("Histream", CameraAnxinRtsp.CAMERA_HISTREAM_RTSP_IP_CAM));
		add(new CameraAnxinRtsp.CameraProvider("Beward", CameraAnxinRtsp.CAMERA_BEWARD_B_SERIES_RTSP));
		add(new CameraAnxinRtsp3.CameraProviderDvr("Dahua", CameraAnxinRtsp3.CAMERA_DAHUA_NVR5200));
		add(new CameraAnxinRtsp3.CameraProvider("y3k", CameraAnxinRtsp3.Y3K_XVISION_X720));
		add(new CameraAnxinRtsp4.CameraProvider("Sunba", CameraAnxinRtsp4.CAMERA_SUNBA_405_D20X_ECO));
		add(new CameraAonWbc9001.CameraProvider("AON", CameraAonWbc9001.CAMERA_AON_WBC9001));
		add(new CameraApexisApmH804Ws.CameraProvider("Apexis", CameraApexisApmH804Ws.CAMERA_APEXIS_APM_H804_WS));
		add(new CameraApexisApmH804Ws.CameraProvider("Apexis", CameraApexisApmH804Ws.CAMERA_APEXIS_H_SERIES));
		add(new CameraApexisApmH804Ws.CameraProvider("HooToo", CameraApexisApmH804Ws.CAMERA_HOOTOO_HT_IP306));
		add(new CameraApexisApmH804Ws.CameraProvider("X10", CameraApexisApmH804Ws.CAMERA_X10_AIRSIGHT_XX39));
		add(new CameraAposonicADvr.CameraProvider("Tigersecu", CameraAposonicADvr.CAMERA_TIGERSECU_TS_2MP_302));
		add(new CameraAstakMole.CameraProvider("Astak", CameraAstakMole.CAMERA_ASTAK_MOLE));
		add(new CameraAverFb2027.CameraProvider("AVer", CameraAverFb2027.CAMERA_AVER_FB2027));
		add(new CameraAvermediaEbEhSeries.CameraProvider("Avermedia", CameraAvermediaEbEhSeries.CAMERA_AVERMEDIA_EB_EH));
		add(new CameraAvermediaNvSeries.CameraProvider("Avermedia", CameraAvermediaNvSeries.CAMERA_AVERMEDIA_NV));
		add(new CameraAvermediaNvSeries.CameraProvider("Speco Tech", CameraAvermediaNvSeries.CAMERA_SPECO_TECH_PCPRO));
		add(new CameraAvermediaSebDvr.CameraProvider("Avermedia", CameraAvermediaSebDvr.CAMERA_AVERMEDIA_SEB_DVR));
		add(new CameraAvermediaSebMobile.CameraProvider("Avermedia", CameraAvermediaSebMobile.CAMERA_AVERMEDIA_SEB_MOBILE));
		add(new CameraAvigilonHdH264.CameraProvider("Avigilon", CameraAvigilonHdH264.CAMERA_AVIGILON_HD_H264_CAM));
		add(new CameraAvsSysMpix2.CameraProvider("AVS Systems", CameraAvsSysMpix2.CAMERA_AVS_MPIX2));
		add(new CameraAvsSysMpix2.CameraProvider("CNB", CameraAvsSysMpix2.CAMERA_CNB_NETWORK_CAMERA));
		add(new CameraAvTechAvc732s.CameraProvider("AVTECH", CameraAvTechAvc732s.CAMERA_AVTECH_AVC732S));
		add(new CameraAvTechAvc791.CameraProvider("AVTECH", CameraAvTechAvc791.CAMERA_AVTECH_AVC791));
		add(new CameraAvTechAvi201z.CameraProvider("AVTECH", CameraAvTechAvi201z.CAMERA_AVTECH_AVI201Z));
		add(new CameraAvTechAvi201z.CameraProvider("Digitus", CameraAvTechAvi201z.CAMERA_DIGITUS_DN16050));
		add(new CameraAvTechAvm2451.CameraProvider("AVTECH", CameraAvTechAvm2451.CAMERA_AVTECH_AVM2451));
		add(new CameraAvTechAvn80x.CameraProvider("Logilink", CameraAvTechAvn80x.CAMERA_LOGILINK_WC0022));
		add(new CameraAvTechAvn80x.CameraProvider("AVTECH", CameraAvTechAvn80x.CAMERA_AVTECH_AVN80X));
		add(new CameraAvTechAvn80x.CameraProvider("AVTECH", CameraAvTechAvn80x.CAMERA_AVTECH_AVN362));
		add(new CameraAvTechAvSeries.CameraProvider("AVTECH", CameraAvTechAvSeries.CAMERA_AVTECH_322));
		add(new CameraAvTechAvSeries.CameraProvider("AVTECH", CameraAvTechAvSeries.CAMERA_AVTECH_252));
		add(new CameraAvTechAvSeries.CameraProvider("AVTECH", CameraAvTechAvSeries.CAMERA_AVTECH_AVN812));
		add(new CameraAvTechAvSeries.CameraProvider("Allnet", CameraAvTechAvSeries.CAMERA_ALLNET_2297));
		add(new CameraAvTechAvSeries.CameraProvider("Logilink", CameraAvTechAvSeries.CAMERA_LOGILINK_WC0016));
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
		add(new CameraBrickComIpCam.CameraProvider("BrickCom", CameraBrickComIpCam.CAMERA_BRICKCOM_IPCAM));
		add(new CameraBrickComIpCam.CameraProvider("Topica", CameraBrickComIpCam.CAMERA_TOPICA_311HMP));
		add(new CameraBrickComIpCam.CameraProvider("Topica", CameraBrickComIpCam.CAMERA_TOPICA_767HMP));
		add(new CameraBrickComIpCam.CameraProvider("LevelOne", CameraBrickComIpCam.CAMERA_LEVELONE_FCS6010));
		add(new CameraCentrixBvr8Xl.CameraProvider("Centrix", CameraCentrixBvr8Xl.CAMERA_CENTRIX_BVR8XL));
		add(new CameraCiscoCivsIpc2611.CameraProvider("Cisco", CameraCiscoCivsIpc2611.CAMERA_CISCO_CIVS_IPC_2611));
		add(new CameraCiscoVc240.CameraProvider("Cisco", CameraCiscoVc240.CAMERA_CISCO_VC220));
		add(new CameraCiscoVc240.CameraProvider("Cisco", CameraCiscoVc240.CAMERA_CISCO_VC240));
		add(new CameraCompro.CameraProvider("PROCCTV", CameraCompro.CAMERA_PROCCTV_P_SERIES));
		add(new CameraCompro.CameraProvider("Compro", CameraCompro.CAMERA_COMPRO_IP350));
		add(new CameraCompro.CameraProvider("Compro", CameraCompro.CAMERA_COMPRO_IP50_70));
		add(new CameraCompro.CameraProvider("Compro", CameraCompro.CAMERA_COMPRO_IP55_60));
		add(new CameraCompro.CameraProvider("Compro", CameraCompro.CAMERA_COMPRO_IP530));
		add(new CameraCompro.CameraProvider("Compro", CameraCompro.CAMERA_COMPRO_IP540));
		add(new CameraCompro.CameraProvider("Compro", CameraCompro.CAMERA_COMPRO_IP570));
		add(new CameraCompro.CameraProvider("Compro", CameraCompro.CAMERA_COMPRO_NC150_420_500));
		add(new CameraCompro.CameraProvider("ZyXEL", CameraCompro.CAMERA_ZYXEL_IPC36XX_46XX));
		add(new CameraCTRingH264Dvr.CameraProvider("CTRing", CameraCTRingH264Dvr.CAMERA_CTRING_H264_DVR));
		add(new CameraDahuaDvrRtsp2.CameraProvider("Dahua", CameraDahuaDvrRtsp2.CAMERA_DAHUA_DVR_RTSP_3));
		add(new CameraDahuaDvrRtsp2.CameraProvider("Amcrest", CameraDahuaDvrRtsp2.CAMERA_AMCREST_AMDV10814));
		add(new CameraDahuaDvrRtsp2.CameraProvider("Amcrest", CameraDahuaDvrRtsp2.CAMERA_AMCREST_NV4116));
		add(new CameraDahuaDvrWs.CameraProvider("Dahua", CameraDahuaDvrWs.CAMERA_DAHUA_DVR_WS));
		add(new CameraDahuaIpHttp.CameraProvider("Dahua", CameraDahuaIpHttp.CAMERA_DAHUA_IP_CAM_HTTP));
		add(new CameraDahuaIpRtsp.CameraProvider("Dahua", CameraDahuaIpRtsp.CAMERA_DAHUA_CAMERA_RTSP));
		add(new CameraDahuaIpRtsp.CameraProvider("Q-See", CameraDahuaIpRtsp.CAMERA_QSEE_CAMERA_RTSP));
		add(new CameraDahuaIpTcp2.CameraProvider(" Unknown Brand", CameraDahuaIpTcp2.CAMERA_D7116_TCP));
		add(new CameraDaliDvr404D.CameraProvider("Dali", CameraDaliDvr404D.CAMERA_DALI_DVR404D));
		add(new CameraDallmeierPanomeraRtsp.CameraProvider("Dallmeier", CameraDallmeierPanomeraRtsp.CAMERA_DALLMEIER_DDZ30IM));
		add(new CameraDigieverDsDigistorNvr.CameraProvider("Digiever", CameraDigieverDsDigistorNvr.CAMERA_DIGIEVER_DS_DIGISTOR_NVR));
		add(new CameraDigitalWatchdogCp16.CameraProvider("Digital Watchdog", CameraDigitalWatchdogCp16.CAMERA_DIGITAL_WATCHDOG_CP16));
		add(new CameraDigitalWatchdogDwcBv.CameraProvider("Digital Watchdog", CameraDigitalWatchdogDwcBv.CAMERA_DIGITAL_WATCHDOG_DWCBV));
		add(new CameraDigitalWatchdogEnhd16.CameraProvider("Digital Watchdog", CameraDigitalWatchdogEnhd16.CAMERA_DIGITAL_WATCHDOG_ENHD16));
		add(new CameraDigitalWatchdogVmax480Dvr.CameraProvider("Digital Watchdog", CameraDigitalWatchdogVmax480Dvr.CAMERA_DIGITAL_WATCHDOG_VMAX480));
		add(new CameraDigitalWatchdogVmaxIpNvr.CameraProvider("Digital Watchdog", CameraDigitalWatchdogVmaxIpNvr.CAMERA_DIGITAL_WATCHDOG_VMAX_IP_NVR));
		add(new CameraDigitalWatchdogVmaxIpPlusNvr.CameraProvider("Digital Watchdog", CameraDigitalWatchdogVmaxIpPlusNvr.CAMERA_DIGITAL_WATCHDOG_VMAX_IP_PLUS_NVR_RTSP));
		add(new CameraDivisDvr.CameraProvider("DiVis", CameraDivisDvr.CAMERA_DIVIS_DVR));
		add(new CameraDivisDvr.CameraProvider("Talon", CameraDivisDvr.CAMERA_TALON_DVR));
		add(new CameraDivisDvr.CameraProvider("HDS", CameraDivisDvr.CAMERA_HDS_DVR));
		add(new CameraDlinkDcs2121Series.CameraProvider("DLink", CameraDlinkDcs2121Series.CAMERA_DLINK_1130));
		add(new CameraDlinkDcs2121Series.CameraProvider("DLink", CameraDlinkDcs2121Series.CAMERA_DLINK_5230));
		add(new CameraDlinkDcs2121Series.CameraProvider("DLink", CameraDlinkDcs2121Series.CAMERA_DLINK_5222L));
		add(new CameraDlinkDcs2121Series.CameraProvider("DLink", CameraDlinkDcs2121Series.CAMERA_DLINK_5605));
		add(new CameraDlinkDcs2121Series.CameraProvider("DLink", CameraDlinkDcs2121Series.CAMERA_DLINK_2121));
		add(new CameraDlinkDcs2121Series.CameraProvider("DLink", CameraDlinkDcs2121Series.CAMERA_DLINK_2102));
		add(new CameraDlinkDcs2121Series.CameraProvider("DLink", CameraDlinkDcs2121Series.CAMERA_DLINK_3410));
		add(new CameraDlinkDcs2121Series.CameraProvider("DLink", CameraDlinkDcs2121Series.CAMERA_DLINK_3430));
		add(new CameraDlinkDcs2121Series.CameraProvider("DLink", CameraDlinkDcs2121Series.CAMERA_DLINK_942));
		add(new CameraDlinkDcs2121Series.CameraProvider("TRENDnet", CameraDlinkDcs2121Series.CAMERA_TRENDNET_TVIP672));
		add(new CameraDlinkDcs2121Series.CameraProvider("TRENDnet", CameraDlinkDcs2121Series.CAMERA_TRENDNET_512));
		add(new CameraDlinkDcs2121Series.CameraProvider("TRENDnet", CameraDlinkDcs2121Series.CAMERA_TRENDNET_602));
		add(new CameraDlinkDcs2121Series.CameraProvider("TRENDnet", CameraDlinkDcs2121Series.CAMERA_TRENDNET_612));
		add(new CameraDlinkDcs2121Series.CameraProvider("SparkLan", CameraDlinkDcs2121Series.CAMERA_SPARKLAN_673));
		add(new CameraDlinkDcs2kTo5kSeries.CameraProvider("DLink", CameraDlinkDcs2kTo5kSeries.CAMERA_2000));
		add(new CameraDlinkDcs2kTo5kSeries.CameraProvider("DLink", CameraDlinkDcs2kTo5kSeries.CAMERA_2100));
		add(new CameraDlinkDcs2kTo5kSeries.CameraProvider("DLink", CameraDlinkDcs2kTo5kSeries.CAMERA_3220));
		add(new CameraDlinkDcs2kTo5kSeries.CameraProvider("DLink", CameraDlinkDcs2kTo5kSeries.CAMERA_3420));
		add(new CameraDlinkDcs2kTo5kSeries.CameraProvider("DLink", CameraDlinkDcs2kTo5kSeries.CAMERA_5300));
		add(new CameraDlinkDcs2kTo5kSeries.CameraProvider("DLink", CameraDlinkDcs2kTo5kSeries.CAMERA_2120));
		add(new CameraDlinkDcs2kTo5kSeries.CameraProvider("DLink", CameraDlinkDcs2kTo5kSeries.CAMERA_5220_V2));
		add(new CameraDlinkDcs2kTo5kSeries.CameraProvider("DLink", CameraDlinkDcs2kTo5kSeries.CAMERA_6620));
		add(new CameraDlinkDcs2kTo5kSeries.CameraProvider("LevelOne", CameraDlinkDcs2kTo5kSeries.CAMERA_LEVELONE_1010_2010));
		add(new CameraDlinkDcs2kTo5kSeries.CameraProvider("DLink", CameraDlinkDcs2kTo5kSeries.CAMERA_301));
		add(new CameraDlinkDcs2kTo5kSeries.CameraProvider("Vivotek", CameraDlinkDcs2kTo5kSeries.CAMERA_VIVOTEK_PT3122));
		add(new CameraDlinkDcs2kTo5kSeries.CameraProvider("Vivotek", CameraDlinkDcs2kTo5kSeries.CAMERA_VIVOTEK_FD6122V));
		add(new CameraDlinkDcs2kTo5kSeries.CameraProvider("Hawking", CameraDlinkDcs2kTo5kSeries.CAMERA_HAWKING_HNC720G));
		add(new CameraEasyNF2611B.CameraProvider("EasyN", CameraEasyNF2611B.CAMERA_EASYN_F2_611B));
		add(new CameraEdimaxIC3010.CameraProvider("Edimax", CameraEdimaxIC3010.CAMERA_EDIMAX_3010));
		add(new CameraEdimaxIC3010.CameraProvider("Savitmicro", CameraEdimaxIC3010.CAMERA_SAVIMICRO_IP350W));
		add(new CameraEdimaxIC3010.CameraProvider("Hawking Tech", CameraEdimaxIC3010.CAMERA_HAWKING_TECH_HNC290));
		add(new CameraEdimaxIC3010.CameraProvider("Airlink", CameraEdimaxIC3010.CAMERA_AIRLINK_AIC600W));
		add(new CameraEdimaxIC3010.CameraProvider("Sitecom", CameraEdimaxIC3010.CAMERA_SITECOM_WL405));
		add(new CameraEdimaxIC3010.CameraProvider("Rosewill", CameraEdimaxIC3010.CAMERA_ROSEWILL_RXS3211));
		add(new CameraEdimaxIc9000Rtsp.CameraProvider("Edimax", CameraEdimaxIc9000Rtsp.CAMERA_EDIMAX_IC9000_RTSP));
		add(new CameraElmoPtc200Series.CameraProvider("Elmo", CameraElmoPtc200Series.CAMERA_MAKE_MODEL));
		add(new CameraElmoPtc400Series.CameraProvider("Elmo", CameraElmoPtc400Series.CAMERA_MAKE_MODEL));
		add(new CameraEneoNld1401.CameraProvider("eneo", CameraEneoNld1401.CAMERA_ENEO_N_SERIES));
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
		add(new CameraFlexWatch11xxRtsp.CameraProvider("FlexWatch", CameraFlexWatch11xxRtsp.CAMERA_FLEXWATCH_FW11XX_RTSP));
		add(new CameraFlexWatch11xxRtsp.CameraProvider("eneo", CameraFlexWatch11xxRtsp.CAMERA_ENEO_PXBD_20202080));
		add(new CameraFlexWatch11xxRtsp.CameraProvider("eneo", CameraFlexWatch11xxRtsp.CAMERA_ENEO_PTB_SERIES));
		add(new CameraFoscamFiSeries.CameraProvider("Foscam", CameraFoscamFiSeries.CAMERA_FOSCAM_FI8904W));
		add(new CameraFoscamFiSeries.CameraProvider("Foscam", CameraFoscamFiSeries.CAMERA_FOSCAM_FI8905W));
		add(new CameraFoscamFiSeries.CameraProvider("Foscam", CameraFoscamFiSeries.CAMERA_FOSCAM_FI8908W));
		add(new CameraFoscamFiSeries.CameraProvider("Foscam", CameraFoscamFiSeries.CAMERA_FOSCAM_FI8910W));
		add(new CameraFoscamFiSeries.CameraProvider("Foscam", CameraFoscamFiSeries.CAMERA_FOSCAM_FI8918W));
		add(new CameraFoscamFiSeries.CameraProvider("Elro", CameraFoscamFiSeries.CAMERA_ELRO_C903IP));
		add(new CameraFoscamFiSeries.CameraProvider("Acromedia", CameraFoscamFiSeries.CAMERA_ACROMEDIA_INEX));
		add(new CameraFoscamFiSeries.CameraProvider("EasySE", CameraFoscamFiSeries.CAMERA_EASYSE_FBNI));
		add(new CameraFoscamFiSeries.CameraProvider("Dericam", CameraFoscamFiSeries.CAMERA_DERICAM_M_SERIES));
		add(new CameraFoscamFiSeries.CameraProvider("Eminent", CameraFoscamFiSeries.CAMERA_EMINENT_EM6564));
		add(new CameraFoscamFiSeries.CameraProvider("Vonnic", CameraFoscamFiSeries.CAMERA_VONNIC_C907IP));
		add(new CameraFoscamFiSeries.CameraProvider("Tenvis", CameraFoscamFiSeries.CAMERA_TENVIS_IP602W));
		add(new CameraFoscamFiSeries.CameraProvider("Tenvis", CameraFoscamFiSeries.CAMERA_TENVIS_MINI319));
		add(new CameraFoscamFiSeries.CameraProvider("Tenvis", CameraFoscamFiSeries.CAMERA_TENVIS_PT7131W));
		add(new CameraFoscamFiSeries.CameraProvider("Tenvis", CameraFoscamFiSeries.CAMERA_TENVIS_JPT3815));
		add(new CameraFoscamFiSeries.CameraProvider("Smarthome", CameraFoscamFiSeries.CAMERA_SMARTHOME_75790));
		add(new CameraFoscamFiSeries.CameraProvider("Apexis", CameraFoscamFiSeries.CAMERA_APEXIS_J_SERIES));
		add(new CameraFoscamFiSeries.CameraProvider("INSTAR", CameraFoscamFiSeries.CAMERA_INSTAR_IN3010));
		add(new CameraFoscamFiSeries.CameraProvider("INSTAR", CameraFoscamFiSeries.CAMERA_INSTAR_IN_SERIES));
		add(new CameraFoscamFiSeries.CameraProvider("PROCCTV", CameraFoscamFiSeries.CAMERA_PROCCTV_CAMVIEW_J002));
		add(new CameraFoscamFiSeries.CameraProvider("PROCCTV", CameraFoscamFiSeries.CAMERA_PROCCTV_PETZVIEW));
		add(new CameraFoscamFiSeries.CameraProvider("Zmodo", CameraFoscamFiSeries.CAMERA_ZMODO_CM_I11123BK));
		add(new CameraFoscamFiSeries.CameraProvider("ICam", CameraFoscamFiSeries.CAMERA_ICAM_I908W));
		add(new CameraFoscamFiSeries.CameraProvider("EZCam", CameraFoscamFiSeries.CAMERA_EZCAM_PT_V1));
		add(new CameraFoscamFiSeries.CameraProvider("Storage Options", CameraFoscamFiSeries.CAMERA_STORAGE_OPTIONS_SON_IPC1));
		add(new CameraFoscamFiSeries.CameraProvider("ICam+", CameraFoscamFiSeries.CAMERA_ICAM_I918W));
		add(new CameraFoscamFiSeries.CameraProvider("X10", CameraFoscamFiSeries.CAMERA_X10_AIRSIGHT));
		add(new CameraFoscamFiSeries.CameraProvider("Loftek", CameraFoscamFiSeries.CAMERA_LOFTEK_CXS_3200));
		add(new CameraFoscamFiSeries.CameraProvider("Loftek", CameraFoscamFiSeries.CAMERA_LOFTEK_CXS_2200));
		add(new CameraFoscamFiSeries.CameraProvider("Loftek", CameraFoscamFiSeries.CAMERA_LOFTEK_SENTINEL_D2_D3));
		add(new CameraFoscamFiSeries.CameraProvider("7Links", CameraFoscamFiSeries.CAMERA_7LINKS_PX3615));
		add(new CameraFoscamFiSeries.CameraProvider("Wansview", CameraFoscamFiSeries.CAMERA_WANSVIEW_NC541));
		add(new CameraFoscamFiSeries.CameraProvider("MyiHome", CameraFoscamFiSeries.CAMERA_AIRLINKWIFI_FOSCAM));
		add(new CameraFoscamFiSeries.CameraProvider("Apexis", CameraFoscamFiSeries.CAMERA_APEXIS_APM_J011));
		add(new CameraFoscamFiSeries.CameraProvider("BiQu", CameraFoscamFiSeries.CAMERA_BIQU_F));
		add(new CameraFoscamFiSeries.CameraProvider("CVLM", CameraFoscamFiSeries.CAMERA_CVLM_133));
		add(new CameraFoscamFiSeries.CameraProvider("Dericam", CameraFoscamFiSeries.CAMERA_DERICAM_M801W));
		add(new CameraFoscamFiSeries.CameraProvider("EasyN", CameraFoscamFiSeries.CAMERA_EASYN_FS613));
		add(new CameraFoscamFiSeries.CameraProvider("Heden", CameraFoscamFiSeries.CAMERA_HEDEN_CAMHED04IP));
		add(new CameraFoscamFiSeries.CameraProvider("HooToo", CameraFoscamFiSeries.CAMERA_HOOTOO_IPCAM));
		add(new CameraFoscamFiSeries.CameraProvider(" Unknown Brand", CameraFoscamFiSeries.CAMERA_IPCAM1_2));
		add(new CameraFoscamFiSeries.CameraProvider("Solwise", CameraFoscamFiSeries.CAMERA_SOLWISE_SEC_C1062));
		add(new CameraFuhoHa1648.CameraProvider("Fuho", CameraFuhoHa1648.CAMERA_FUHO_HA1648));
		add(new CameraFuhoHa1648.CameraProvider(" Unknown Brand", CameraFuhoHa1648.CAMERA_UNKNOWN_HD128S));
		add(new CameraGadspotN1000.CameraProvider("Gadspot", CameraGadspotN1000.CAMERA_GADSPOT_N1000));
		add(new CameraGadspotN1000.CameraProvider("TP-Link", CameraGadspotN1000.CAMERA_TPLINK_SC3130));
		add(new CameraGadspotN1000.CameraProvider("TP-Link", CameraGadspotN1000.CAMERA_TPLINK_SC3171));
		add(new CameraGadspotNc1200Series.CameraProvider("Gadspot", CameraGadspotNc1200Series.CAMERA_MAKE_MODEL));
		add(new CameraGeDigia2.CameraProvider("GE", CameraGeDigia2.CAMERA_GE_DIGIA_2));
		add(new CameraGenericUrlFfmpeg.CameraProvider(" Generic", CameraGenericUrlFfmpeg.CAMERA_GENERIC_FFMPEG));
		add(new CameraGenericUrlImage.CameraProvider(" Generic", CameraGenericUrlImage.CAMERA_GENERIC_URL_IMAGE));
		add(new CameraGenericUrlRtsp.CameraProvider(" Generic", CameraGenericUrlRtsp.CAMERA_GENERIC_RTSP));
		add(new CameraGenericUrlRtspHttp.CameraProvider(" Generic", CameraGenericUrlRtspHttp.CAMERA_GENERIC_RTSP_HTTP));
		add(new CameraGenericUrlRtspTcp.CameraProvider(" Generic", CameraGenericUrlRtspTcp.CAMERA_GENERIC_RTSP_TCP));
		add(new CameraGeovision702.CameraProvider("Geovision", CameraGeovision702.CAMERA_GEOVISION_7));
		add(new CameraGeovision702.CameraProvider("Geovision", CameraGeovision702.CAMERA_GEOVISION_6));
		add(new CameraGeovisionGvAdr2702.CameraProvider("Geovision", CameraGeovisionGvAdr2702.CAMERA_GEOVISION_GV_ADR2702));
		add(new CameraGeovisionGvCamera.CameraProvider("Geovision", CameraGeovisionGvCamera.CAMERA_GEOVISION_GV));
		add(new CameraGeovisionGvCamera.CameraProviderDvr("Geovision", CameraGeovisionGvCamera.CAMERA_GEOVISION_GV_VS));
		add(new CameraGeovisionGvCamera.CameraProvider("Celius", CameraGeovisionGvCamera.CAMERA_CELIUS_IN_B));
		add(new CameraGeovisionGvRtsp.CameraProvider("Geovision", CameraGeovisionGvRtsp.CAMERA_GEOVISION_GV_RTSP));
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
		add(new CameraHikvisionDs2Cd8153Fe.CameraProvider("Hikvision", CameraHikvisionDs2Cd8153Fe.CAMERA_HIKVISION_DS2CD8153FE));
		add(new CameraHikvisionDs2Cd8153Fe.CameraProvider("Hikvision", CameraHikvisionDs2Cd8153Fe.CAMERA_HIKVISION_DS2CD2432FI));
		add(new CameraHikvisionDs2Cd8153Fe.CameraProvider("Hikvision", CameraHikvisionDs2Cd8153Fe.CAMERA_HIKVISION_RTSP_CAM));
		add(new CameraHikvisionDs2Cd8153Fe.CameraProvider("TRENDnet", CameraHikvisionDs2Cd8153Fe.CAMERA_TRENDNET_TVIP310_RTSP));
		add(new CameraHikvisionDs2Cd8153Fe.CameraProvider("TRENDnet", CameraHikvisionDs2Cd8153Fe.CAMERA_TRENDNET_TVIP262_RTSP));
		add(new CameraHikvisionDs2Cd8153Fe.CameraProvider("TRENDnet", CameraHikvisionDs2Cd8153Fe.CAMERA_TRENDNET_TVIP312_RTSP));
		add(new CameraHikvisionDs2Cd8153Fe.CameraProvider("TRENDnet", CameraHikvisionDs2Cd8153Fe.CAMERA_TRENDNET_TVIP326_RTSP));
		add(new CameraHikvisionDs2Cd8153Fe.CameraProvider("TRENDnet", CameraHikvisionDs2Cd8153Fe.CAMERA_TRENDNET_TVIP450_RTSP));
		add(new CameraHikvisionDs2Cd8153Fe.CameraProvider("LTS", CameraHikvisionDs2Cd8153Fe.CAMERA_LTS_PLATINUM_IP_CAMERA));
		add(new CameraHikvisionSdkPlay.CameraProvider("Hikvision", CameraHikvisionSdkPlay.CAMERA_HIKVISION_SDKPLAY_CAM));
		add(new CameraHikvisionSdkPlay.CameraProviderDvr("Hikvision", CameraHikvisionSdkPlay.CAMERA_HIKVISION_SDKPLAY_NVR));
		add(new CameraHikvisionSdkPlay.CameraProviderDvr("LTS", CameraHikvisionSdkPlay.CAMERA_LTS_LTD8516));
		add(new CameraHikvisionSdkPlay.CameraProvider("KT&C", CameraHikvisionSdkPlay.CAMERA_KTC_OMNI960));
		add(new CameraHikvisionSdkPlay.CameraProvider("Celius", CameraHikvisionSdkPlay.CAMERA_CELIUS_IN1_SERIES));
		add(new CameraHikvisionSdkPlay.CameraProvider("ABUS", CameraHikvisionSdkPlay.CAMERA_ABUS_IPCB72500));
		add(new CameraHikvisionSdkPlay.CameraProvider("ABUS", CameraHikvisionSdkPlay.CAMERA_ABUS_TVIP61560));
		add(new CameraHikvisionSdkPlay.CameraProvider("ABUS", CameraHikvisionSdkPlay.CAMERA_ABUS_TVIP82900));
		add(new CameraHikvisionSdkPlay.CameraProviderDvr("Annke", CameraHikvisionSdkPlay.CAMERA_ANNKE_DU_L81A));
		add(new CameraHikvisionSdkPlay.CameraProvider("TRENDnet", CameraHikvisionSdkPlay.CAMERA_TRENDNET_TVIP410PI));
		add(new CameraHisung3016B.CameraProvider("HISUNG", CameraHisung3016B.CAMERA_HISUNG_DVR));
		add(new CameraHisung3016B.CameraProvider("Zmodo", CameraHisung3016B.CAMERA_ZMODO_DVRH8008));
		add(new CameraHisung3016B.CameraProvider("A.V. Sistemi", CameraHisung3016B.CAMERA_AVSISTEMI_61XX));
		add(new CameraHisung3016B.CameraProvider2("Android", CameraHisung3016B.CAMERA_ICSEE_APP));
		add(new CameraHisung3016B.CameraProvider("Android", CameraHisung3016B.CAMERA_XMEYE_APP));
		add(new CameraHisung3016B.CameraProvider2("HISUNG", CameraHisung3016B.CAMERA_HISUNG_R5003));
		add(new CameraHisung3016B.CameraProvider("Annke", CameraHisung3016B.CAMERA_ANNKE_AU_N81NB1));
		add(new CameraHisung3016B.CameraProvider("Defeway", CameraHisung3016B.CAMERA_DEFEWAY_D3104H));
		add(new CameraHisung3016B.CameraProvider(" Unknown Brand", CameraHisung3016B.CAMERA_DVR9008HV));
		add(new CameraHisung3016BRtsp.CameraProvider("HISUNG", CameraHisung3016BRtsp.CAMERA_HISUNG_DVR_RTSP));
		add(new CameraHisung3016BRtsp.CameraProvider2("Android", CameraHisung3016BRtsp.CAMERA_ICSEE_APP_RTSP));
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
		add(new CameraIpCamLive.CameraProvider("ipcamlive.com", CameraIpCamLive.CAMERA_IPCAMLIVE));
		add(new CameraIps9xx.CameraProvider("IPS", CameraIps9xx.CAMERA_IPS_9XX));
		add(new CameraIps9xx.CameraProvider("IPS", CameraIps9xx.CAMERA_IPS_EYE01W));
		add(new CameraIvcVideoServer.CameraProvider("IVC", CameraIvcVideoServer.CAMERA_IVC_VIDEO_SERVER));
		add(new CameraIvcVideoServer.CameraProviderRtsp("IVC", CameraIvcVideoServer.CAMERA_IVC_VIDEO_SERVER_RTSP));
		add(new CameraIzonStem.CameraProvider("Izon", CameraIzonStem.CAMERA_IZON_STEM));
		add(new CameraLevelOne0030.CameraProvider("LevelOne", CameraLevelOne0030.CAMERA_LEVELONE_0030));
		add(new CameraLevelOne0030.CameraProvider("LevelOne", CameraLevelOne0030.CAMERA_LEVELONE_0050));
		add(new CameraLevelOne0030.CameraProvider("BrickCom", CameraLevelOne0030.CAMERA_BRICKCOM_CB100));
		add(new CameraLevelOne0030.CameraProvider("LevelOne", CameraLevelOne0030.CAMERA_LEVELONE_TYPE4));
		add(new CameraLevelOne0030Rtsp.CameraProvider("BrickCom", CameraLevelOne0030Rtsp.CAMERA_BRICKCOM_100_RTSP));
		add(new CameraLevelOneCameraServer.CameraProvider("LevelOne", CameraLevelOneCameraServer.CAMERA_MAKE_MODEL));
		add(new CameraLevelOneFcs3091.CameraProvider("AirLive", CameraLevelOneFcs3091.CAMERA_AIRLIVE_FE200));
		add(new CameraLevelOneFcs3091.CameraProvider("LevelOne", CameraLevelOneFcs3091.CAMERA_LEVELONE_FCS0071));
		add(new CameraLevelOneFcs3091.CameraProvider("LevelOne", CameraLevelOneFcs3091.CAMERA_LEVELONE_FCS3091));
		add(new CameraLevelOneFcs3091.CameraProvider("Planet", CameraLevelOneFcs3091.CAMERA_PLANET_ICAHM830));
		add(new CameraLevelOneType5.CameraProvider("LevelOne", CameraLevelOneType5.CAMERA_LEVELONE_TYPE5));
		add(new CameraLevelOneType5.CameraProvider("Beward", CameraLevelOneType5.CAMERA_BEWARD_BD_SERIES));
		add(new CameraLevelOneType5.CameraProvider("Planet", CameraLevelOneType5.CAMERA_PLANET_ICA_HM620));
		add(new CameraLevelOneType5.CameraProvider("Allnet", CameraLevelOneType5.CAMERA_ALLNET_2295));
		add(new CameraLinksysWvc54GSeries.CameraProvider("Linksys", CameraLinksysWvc54GSeries.CAMERA_LINKSYS_WVC54G));
		add(new CameraLinksysWvc54GSeries.CameraProvider("Planet", CameraLinksysWvc54GSeries.CAMERA_PLANET_ICA150));
		add(new CameraLinksysWvcSeries.CameraProvider("Linksys", CameraLinksysWvcSeries.CAMERA_LINKSYS_WVC));
		add(new CameraLinksysWvcSeries.CameraProvider("Sercomm", CameraLinksysWvcSeries.CAMERA_SERCOMM_RC8030));
		add(new CameraLinksysWvcSeries.CameraProvider("LevelOne", CameraLinksysWvcSeries.CAMERA_LEVELONE_FCS3031));
		add(new CameraLinksysWvcSeries.CameraProvider("Clas Ohlson", CameraLinksysWvcSeries.CAMERA_CLAS_OHLSON_NC802APT));
		add(new CameraLinksysWvcSeries.CameraProvider("EyeSpy247PTZ", CameraLinksysWvcSeries.CAMERA_EYESPY247PTZ));
		add(new CameraLinksysWvcSeries.CameraProvider("Cisco", CameraLinksysWvcSeries.CAMERA_CISCO_WVC));
		add(new CameraLinksysWvcSeries.CameraProvider("Allnet", CameraLinksysWvcSeries.CAMERA_ALLNET_2250));
		add(new CameraLinksysWvcSeries.CameraProvider("LevelOne", CameraLinksysWvcSeries.CAMERA_LEVELONE_0010));
		add(new CameraLinksysWvcSeries.CameraProvider("LevelOne", CameraLinksysWvcSeries.CAMERA_LEVELONE_WCS0040));
		add(new CameraLorexLnz4001.CameraProvider("Lorex", CameraLorexLnz4001.CAMERA_LOREX_LNZ4001));
		add(new CameraLorexLnz4001.CameraProvider("TSM", CameraLorexLnz4001.CAMERA_TSM_IPZW400));
		add(new CameraLorexLnz4001.CameraProvider("AirLive", CameraLorexLnz4001.CAMERA_AIRLIVE_WL260));
		add(new CameraLorexLnz4001.CameraProvider("AirLive", CameraLorexLnz4001.CAMERA_AIRLIVE_WL2600));
		add(new CameraLorexLnz4001.CameraProvider("Lorex", CameraLorexLnz4001.CAMERA_LOREX_LNE3003));
		add(new CameraLorexLnz4001.CameraProvider("Zavio", CameraLorexLnz4001.CAMERA_ZAVIO_P5110_5115));
		add(new CameraLorexLnz4001.CameraProvider("AirLive", CameraLorexLnz4001.CAMERA_AIRLIVE_POE280HD));
		add(new CameraLorexLnz4001.CameraProvider("TP-Link", CameraLorexLnz4001.CAMERA_TPLINK_TLSC3430));
		add(new CameraLorexLnz4001.CameraProvider("TP-Link", CameraLorexLnz4001.CAMERA_TPLINK_TLSC4171));
		add(new CameraLumeneraIpCamera.CameraProvider("Lumenera", CameraLumeneraIpCamera.CAMERA_MAKE_MODEL));
		add(new CameraMantisH4BA.CameraProvider("Mantis", CameraMantisH4BA.CAMERA_MANTIS_H4BA));
		add(new CameraMeritLilinPdr400.CameraProvider("Merit Lilin", CameraMeritLilinPdr400.CAMERA_MERIT_LILIN_PDR400));
		add(new CameraMessoaNic836.CameraProvider("Messoa", CameraMessoaNic836.CAMERA_MESSOA_NIC836));
		add(new CameraMicronetSp5523W.CameraProvider("Micronet", CameraMicronetSp5523W.CAMERA_MICRONET_SP5523W));
		add(new CameraMicronetSp55xxHtm.CameraProvider("Micronet", CameraMicronetSp55xxHtm.CAMERA_MICRONET_SP55XXHTM));
		add(new CameraMicronetSp55xxHtm.CameraProvider("Micronet", CameraMicronetSp55xxHtm.CAMERA_MICRONET_SP5923));
		add(new CameraMicronetSp55xxHtm.CameraProvider("eneo", CameraMicronetSp55xxHtm.CAMERA_ENEO_PXD_2018PTZ1080));
		add(new CameraMicrosevenM7Dvr.CameraProvider("Microseven", CameraMicrosevenM7Dvr.CAMERA_MAKE_MODEL));
		add(new CameraMobotixMSeries.CameraProvider("Mobotix", CameraMobotixMSeries.CAMERA_MOBOTIX_M_SERIES));
		add(new CameraMobotixMSeries.CameraProvider("Mobotix", CameraMobotixMSeries.CAMERA_MOBOTIX_Q_SERIES));
		add(new CameraMonopriceH264Dvr.CameraProvider("MonoPrice", CameraMonopriceH264Dvr.CAMERA_MONOPRICE_H264));
		add(new CameraNestWebsite.CameraProvider("Nest", CameraNestWebsite.CAMERA_NEST_WEBSITE));
		add(new CameraOnvif.CameraProvider(" Generic", CameraOnvif.CAMERA_ONVIF_CAMERA));
		add(new CameraOnvif.CameraProvider(" Generic", CameraOnvif.CAMERA_ONVIF_CAMERA2));
		add(new CameraOptivision.CameraProvider("Optivision", CameraOptivision.CAMERA_MAKE_MODEL));
		add(new CameraPanasonicBlKxSeries.CameraProvider("Panasonic", CameraPanasonicBlKxSeries.CAMERA_BL));
		add(new CameraPanasonicBlKxSeries.CameraProvider("Panasonic", CameraPanasonicBlKxSeries.CAMERA_KX));
		add(new CameraPanasonicBlKxSeries.CameraProvider("Panasonic", CameraPanasonicBlKxSeries.CAMERA_BB));
		add(new CameraPanasonicBlKxSeries.CameraProvider("Panasonic", CameraPanasonicBlKxSeries.CAMERA_BB_HCM547));
		add(new CameraPanasonicWjHd500.CameraProvider("Panasonic", CameraPanasonicWjHd500.CAMERA_WJ_HD500));
		add(new CameraPanasonicWvNp240.CameraProvider("Panasonic", CameraPanasonicWvNp240.CAMERA_WV_NM100));
		add(new CameraPanasonicWvNp240.CameraProvider("Panasonic", CameraPanasonicWvNp240.CAMERA_WV_NP1000));
		add(new CameraPanasonicWvNp240.CameraProvider("Panasonic", CameraPanasonicWvNp240.CAMERA_WV_NP240));
		add(new CameraPanasonicWvNp240.CameraProvider("Panasonic", CameraPanasonicWvNp240.CAMERA_WV_NP244));
		add(new CameraPanasonicWvNp240.CameraProvider("Panasonic", CameraPanasonicWvNp240.CAMERA_WV_NS324));
		add(new CameraPanasonicWvNp240.CameraProvider("Panasonic", CameraPanasonicWvNp240.CAMERA_WV_NW484));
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
		add(new CameraSamsungIpolisWsRtspCam.CameraProvider("Samsung", CameraSamsungIpolisWsRtspCam.CAMERA_SAMSUNG_QNO8080R));
		add(new CameraSamsungIpolisWsRtspCam.CameraProvider("Hanwha", CameraSamsungIpolisWsRtspCam.CAMERA_HANWHA_XNV8080));
		add(new CameraSamsungSdr5102.CameraProvider("Samsung", CameraSamsungSdr5102.CAMERA_SAMSUNG_SDR5102));
		add(new CameraSamsungSdr5102.CameraProvider("Samsung", CameraSamsungSdr5102.CAMERA_SAMSUNG_SDR_ALT));
		add(new CameraSamsungSdr5102.CameraProvider("Samsung", CameraSamsungSdr5102.CAMERA_SAMSUNG_SDS_SERIES));
		add(new CameraSamsungSdr5102.CameraProvider("Samsung", CameraSamsungSdr5102.CAMERA_SAMSUNG_SDR3100));
		add(new CameraSamsungSmeDvr.CameraProvider("Samsung", CameraSamsungSmeDvr.CAMERA_SAMSUNG_DVR));
		add(new CameraSamsungSmeDvr.CameraProvider("Lorex", CameraSamsungSmeDvr.CAMERA_LOREX_L23WD));
		add(new CameraSamsungSmeDvr.CameraProvider("Vitek", CameraSamsungSmeDvr.CAMERA_VITEK_VT_EH8));
		add(new CameraSamsungSmeDvr.CameraProvider("Avs", CameraSamsungSmeDvr.CAMERA_AVS_TITANAPOLLOATOM));
		add(new CameraSamsungSmeDvr.CameraProvider("USAG", CameraSamsungSmeDvr.CAMERA_USAG_DVR_E216480));
		add(new CameraSamsungSmeDvr.CameraProvider("Digimerge", CameraSamsungSmeDvr.CAMERA_DIGIMERGE_DHU616));
		add(new CameraSamsungSmeDvr.CameraProvider("Honeywell", CameraSamsungSmeDvr.CAMERA_HONEYWELL_HREP));
		add(new CameraSamsungSmeDvr.CameraProvider("GANZ", CameraSamsungSmeDvr.CAMERA_GANZ_DRNR));
		add(new CameraSamsungSmeDvr.CameraProvider("KMW", CameraSamsungSmeDvr.CAMERA_KMW_SPES_NVR_IPXL));
		add(new CameraSamsungSnb6004.CameraProvider("Samsung", CameraSamsungSnb6004.CAMERA_SAMSUNG_SNB6004));
		add(new CameraSamsungSnb6004.CameraProvider("Samsung", CameraSamsungSnb6004.CAMERA_SAMSUNG_SNH_E6440BN));
		add(new CameraSamsungSnb6004.CameraProvider("Hanwha", CameraSamsungSnb6004.CAMERA_HANWHA_QNO_6012R));
		add(new CameraSamsungSnb6004.CameraProvider("GOLDfunk", CameraSamsungSnb6004.CAMERA_GOLDFUNK_GOLDCAM1));
		add(new CameraSamsungSnb6004.CameraProvider("Samsung", CameraSamsungSnb6004.CAMERA_SAMSUNG2_RTSP));
		add(new CameraSamsungStw.CameraProvider("Samsung", CameraSamsungStw.CAMERA_SAMSUNG_CAMERA_STW));
		add(new CameraSamsungStw.CameraProvider("Samsung", CameraSamsungStw.CAMERA_SAMSUNG_SNP3301));
		add(new CameraSecuritySpy.CameraProvider("SecuritySpy", CameraSecuritySpy.CAMERA_MAKE_MODEL));
		add(new CameraSeteyeAnc818Ge.CameraProvider("Seteye", CameraSeteyeAnc818Ge.CAMERA_SETEYE));
		add(new CameraSeteyeAnc818Ge.CameraProvider("TCLINK", CameraSeteyeAnc818Ge.CAMERA_TCLINK_ANC818GER));
		add(new CameraSharx.CameraProvider("Sharx", CameraSharx.CAMERA_SHARX));
		add(new CameraSharx.CameraProvider("LTS", CameraSharx.CAMERA_LTS_830));
		add(new CameraShixin109H.CameraProvider("Shixin", CameraShixin109H.CAMERA_SHIXIN_IP109H));
		add(new CameraShixin109H.CameraProvider("SmartIndustry", CameraShixin109H.CAMERA_SMARTINDUSTRY_DOZ27));
		add(new CameraShixin109H.CameraProvider("Shixin", CameraShixin109H.CAMERA_SHIXIN_IP150H));
		add(new CameraShixin109H.CameraProvider("Shixin", CameraShixin109H.CAMERA_SHIXIN_IP510H));
		add(new CameraShixin109HRtsp.CameraProvider("Shixin", CameraShixin109HRtsp.CAMERA_SHIXIN_IP129H));
		add(new CameraShixin109HRtsp.CameraProvider("EasyN", CameraShixin109HRtsp.CAMERA_EASYN_H7_SERIES));
		add(new CameraShixin109HRtsp.CameraProvider("SmartIndustry", CameraShixin109HRtsp.CAMERA_SMARTINDUSTRY_DOZ27_RTSP));
		add(new CameraShixin109HRtspOld.CameraProvider("Shixin", CameraShixin109HRtspOld.CAMERA_SHIXIN_IP109H_RTSP));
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
		add(new CameraStubRtspManualOverHttp.CameraProvider(" Generic", CameraStubRtspManualOverHttp.CAMERA_GENERIC_RTSP_HTTP_MANUAL));
		add(new CameraStubRtspManualOverTcp.CameraProvider(" Generic", CameraStubRtspManualOverTcp.CAMERA_GENERIC_RTSP_TCP_MANUAL));
		add(new CameraSuperCircuitsBlkIps101.CameraProvider("SuperCircuits", CameraSuperCircuitsBlkIps101.CAMERA_SC_BLK_IPS101));
		add(new CameraSwannDvr83000Rtsp.CameraProvider("Reolink", CameraSwannDvr83000Rtsp.CAMERA_REOLINK_RC410_RTSP));
		add(new CameraSwannDvr83000v2.CameraProvider("Reolink", CameraSwannDvr83000v2.CAMERA_REOLINK_RLC410));
		add(new CameraSwannDvr83000v2.CameraProviderDvr("Swann", CameraSwannDvr83000v2.CAMERA_SWANN_DVR8_4600));
		add(new CameraSwannDvr83000v2.CameraProviderDvr("Swann", CameraSwannDvr83000v2.CAMERA_SWANN_NVR8_7300));
		add(new CameraSwannDvr84575.CameraProvider("Swann", CameraSwannDvr84575.CAMERA_SWANN_DVR8_4575));
		add(new CameraSynologySurveillanceStation.CameraProvider("Synology", CameraSynologySurveillanceStation.CAMERA_SYNOLOGY_SURVEILLANCE_STATION));
		add(new CameraTalosIPCameraH264.CameraProvider("Foscam", CameraTalosIPCameraH264.CAMERA_FOSCAM_FI9820));
		add(new CameraTalosIPCameraH264.CameraProvider("Foscam", CameraTalosIPCameraH264.CAMERA_FOSCAM_FI8608));
		add(new CameraTalosIPCameraH264.CameraProvider("Foscam", CameraTalosIPCameraH264.CAMERA_FOSCAM_FI8602));
		add(new CameraTalosIPCameraH264.CameraProvider("Foscam", CameraTalosIPCameraH264.CAMERA_FOSCAM_FI8620));
		add(new CameraTalosIPCameraH264.CameraProvider("SmartEye", CameraTalosIPCameraH264.CAMERA_SMARTEYE_NC530));
		add(new CameraTalosIPCameraH264.CameraProvider("Vonnic", CameraTalosIPCameraH264.CAMERA_VONNIC_C909IP));
		add(new CameraTalosIPCameraH264.CameraProvider("Loftek", CameraTalosIPCameraH264.CAMERA_LOFTEK_HDX2640));
		add(new CameraTalosIPCameraH264.CameraProvider("Wansview", CameraTalosIPCameraH264.CAMERA_WANSVIEW_NC530));
		add(new CameraTalosIPCameraH264.CameraProvider("Timhillone", CameraTalosIPCameraH264.CAMERA_TIMHILLONE_UC7008WH));
		add(new CameraTalosIPCameraH264.CameraProvider("EasyN", CameraTalosIPCameraH264.CAMERA_EASYN_HS691));
		add(new CameraTalosIPCameraH264.CameraProvider("Talos", CameraTalosIPCameraH264.CAMERA_TALOS_IPCAM_H264));
		add(new CameraTalosIPCameraH264.CameraProvider("ICam+", CameraTalosIPCameraH264.CAMERA_ICAM_H264));
		add(new CameraTalosIPCameraH264.CameraProvider("EasySE", CameraTalosIPCameraH264.CAMERA_EASYSE_H2));
		add(new CameraTalosIPCameraH264.CameraProvider("PROCCTV", CameraTalosIPCameraH264.CAMERA_PROCCTV_H5523W));
		add(new CameraTalosIPCameraH264.CameraProvider("Dericam", CameraTalosIPCameraH264.CAMERA_DERICAM_H501));
		add(new CameraTecVozJpegDvr.CameraProvider("TECVOZ", CameraTecVozJpegDvr.CAMERA_TECVOZ_JPEG_DVR));
		add(new CameraTecVozMpeg4Dvr.CameraProvider("TECVOZ", CameraTecVozMpeg4Dvr.CAMERA_TECVOZ_MPEG4_DVR));
		add(new CameraTecVozMpeg4Dvr.CameraProvider("Talon", CameraTecVozMpeg4Dvr.CAMERA_TALON_MPEG4_NVR));
		add(new CameraTecVozMpeg4Dvr.CameraProvider("DiVis", CameraTecVozMpeg4Dvr.CAMERA_DIVIS_DVR_2));
		add(new CameraTelesteMpxSeries.CameraProvider("Teleste", CameraTelesteMpxSeries.CAMERA_TELESTE_MPX_SERIES));
		add(new CameraTenvisIpRobot3.CameraProvider("Tenvis", CameraTenvisIpRobot3.CAMERA_TENVIS_IPROBOT3));
		add(new CameraTenvisMini.CameraProvider("Tenvis", CameraTenvisMini.CAMERA_TENVIS_MINI_IP));
		add(new CameraTenvisMini.CameraProvider("Celius", CameraTenvisMini.CAMERA_CELIUS_IP18W));
		add(new CameraTenvisMini.CameraProvider("Celius", CameraTenvisMini.CAMERA_CELIUS_IP61W));
		add(new CameraToshibaWb01a11a.CameraProvider("Toshiba", CameraToshibaWb01a11a.CAMERA_WB01A));
		add(new CameraToshibaWb01a11a.CameraProvider("Toshiba", CameraToshibaWb01a11a.CAMERA_WB11A));
		add(new CameraToshibaWb15a21a.CameraProvider("Toshiba", CameraToshibaWb15a21a.CAMERA_WB15A));
		add(new CameraToshibaWb15a21a.CameraProvider("Toshiba", CameraToshibaWb15a21a.CAMERA_WB21A));
		add(new CameraTpLinkNc200.CameraProvider("TP-Link", CameraTpLinkNc200.CAMERA_TPLINK_NC200));
		add(new CameraTpLinkNc450Rtsp.CameraProvider("TP-Link", CameraTpLinkNc450Rtsp.CAMERA_TPLINK_NC450_RTSP));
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
		add(new CameraTrendNetIp410n422Series.CameraProvider("TRENDnet", CameraTrendNetIp410n422Series.CAMERA_TRENDNET_410));
		add(new CameraTrendNetIp410n422Series.CameraProvider("TRENDnet", CameraTrendNetIp410n422Series.CAMERA_TRENDNET_422));
		add(new CameraTrendNetIp410n422Series.CameraProvider("TRENDnet", CameraTrendNetIp410n422Series.CAMERA_TRENDNET_312));
		add(new CameraTrendNetIp410n422Series.CameraProvider("TRENDnet", CameraTrendNetIp410n422Series.CAMERA_TRENDNET_212));
		add(new CameraTrendNetIp410n422Series.CameraProvider("TRENDnet", CameraTrendNetIp410n422Series.CAMERA_TRENDNET_252));
		add(new CameraTrendNetIp410n422Series.CameraProvider("TRENDnet", CameraTrendNetIp410n422Series.CAMERA_TRENDNET_121));
		add(new CameraTrendNetIp410n422Series.CameraProvider("IPUX", CameraTrendNetIp410n422Series.CAMERA_IPUX1310));
		add(new CameraTrendNetIp410n422Series.CameraProvider("IPUX", CameraTrendNetIp410n422Series.CAMERA_IPUX2330));
		add(new CameraTrendNetIp410n422Series.CameraProvider("QNAP", CameraTrendNetIp410n422Series.CAMERA_QNAP1013));
		add(new CameraTrendNetIp410n422Series.CameraProvider("Activa", CameraTrendNetIp410n422Series.CAMERA_ICAM_ACTIVA_2800_3100));
		add(new CameraTrendNetIp410n422Series.CameraProvider("Airlink", CameraTrendNetIp410n422Series.CAMERA_AIRLINK_777));
		add(new CameraTrendNetIp410n422Series.CameraProvider("Encore", CameraTrendNetIp410n422Series.CAMERA_ENCORE_ENVCWI_G_PTG));
		add(new CameraTrendNetIp410n422Series.CameraProvider("7Links", CameraTrendNetIp410n422Series.CAMERA_7LINKS_ROBOCAMIII));
		add(new CameraTrendNetIp410n422Series.CameraProvider("Digitus", CameraTrendNetIp410n422Series.CAMERA_DIGITUS_DN16025));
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
		add(new CameraUbiquitiAirCam.CameraProvider("Ubiquiti", CameraUbiquitiAirCam.CAMERA_UBIQUITI_AIRCAM));
		add(new CameraUbiquitiUniFiMicroRtsp.CameraProvider("Ubiquiti", CameraUbiquitiUniFiMicroRtsp.CAMERA_UBIQUITI_UNIFI_V32_RTSP));
		add(new CameraUbiquitiUniVideo.CameraProvider("Ubiquiti", CameraUbiquitiUniVideo.CAMERA_UBIQUITI_UNIFI));
		add(new CameraUnknownDvr9108Bweb.CameraProvider(" Unknown Brand", CameraUnknownDvr9108Bweb.CAMERA_DVR9108B_WEB));
		add(new CameraUnknownFoscamLookalike1.CameraProvider(" Unknown Brand", CameraUnknownFoscamLookalike1.CAMERA_UNKNOWN_FOSCAM_LOOKALIKE1));
		add(new CameraUnknownIpq1658X.CameraProvider(" Unknown Brand", CameraUnknownIpq1658X.CAMERA_UNKNOWN_IPQ1658X));
		add(new CameraUnknownJa7216nc.CameraProvider(" Unknown Brand", CameraUnknownJa7216nc.CAMERA_UNKNOWN_JA7216NC));
		add(new CameraUnknownPtcam18.CameraProvider(" Unknown Brand", CameraUnknownPtcam18.CAMERA_PTCAM18));
		add(new CameraUnknownPtcam18.CameraProvider("Ovislink", CameraUnknownPtcam18.CAMERA_OVISLINK_OC700));
		add(new CameraUnknownPtcam18.CameraProvider("TCLINK", CameraUnknownPtcam18.CAMERA_TCLINK_ADC3008_3018));
		add(new CameraUnknownPtcam18.CameraProvider("TCLINK", CameraUnknownPtcam18.CAMERA_TCLINK_ANC808_818));
		add(new CameraVideoswitchViM.CameraProvider("Videoswitch", CameraVideoswitchViM.CAMERA_VIDEOSWITCH_VIM));
		add(new CameraVidiObserverXT.CameraProvider("Vidi", CameraVidiObserverXT.CAMERA_MAKE_MODEL));
		add(new CameraVigilantRgsServer.CameraProvider("Vigilant", CameraVigilantRgsServer.CAMERA_RGS_SERVER));
		add(new CameraVilarOpticamIpSeries.CameraProvider("Vilar", CameraVilarOpticamIpSeries.CAMERA_VILAR_IPC1002));
		add(new CameraVilarOpticamIpSeries.CameraProvider("Eminent", CameraVilarOpticamIpSeries.CAMERA_EMINENT_4482));
		add(new CameraVilarOpticamIpSeries.CameraProvider("Opticam", CameraVilarOpticamIpSeries.CAMERA_OPTICAM_IP));
		add(new CameraVisionGs.CameraProvider("VisionGS", CameraVisionGs.CAMERA_VISIONGS));
		add(new CameraVivotekCc9381.CameraProvider("Vivotek", CameraVivotekCc9381.CAMERA_VIVOTEK_CC9xxx));
		add(new CameraVivotekVt2000n3000n6000Series.CameraProvider("Vivotek", CameraVivotekVt2000n3000n6000Series.CAMERA_VIVOTEK_713x));
		add(new CameraVivotekVt2000n3000n6000Series.CameraProvider("Vivotek", CameraVivotekVt2000n3000n6000Series.CAMERA_VIVOTEK_236K));
		add(new CameraVivotekVt2000n3000n6000Series.CameraProvider("Planex", CameraVivotekVt2000n3000n6000Series.CAMERA_PLANEX_CS_WMV02));
		add(new CameraVivotekVt2000n3000n6000Series.CameraProvider("Eyseo", CameraVivotekVt2000n3000n6000Series.CAMERA_EYSEO_7k));
		add(new CameraVivotekVt2000n3000n6000Series.CameraProvider("LevelOne", CameraVivotekVt2000n3000n6000Series.CAMERA_LEVEL1_1060));
		add(new CameraVivotekVt2000n3000n6000Series.CameraProvider("LevelOne", CameraVivotekVt2000n3000n6000Series.CAMERA_LEVEL1_1040));
		add(new CameraVivotekVt2000n3000n6000Series.CameraProvider("LevelOne", CameraVivotekVt2000n3000n6000Series.CAMERA_LEVEL1_1030));
		add(new CameraVivotekVt2000n3000n6000Series.CameraProvider("LevelOne", CameraVivotekVt2000n3000n6000Series.CAMERA_LEVEL1_1070_2070));
		add(new CameraVivotekVt2000n3000n6000Series.CameraProvider("Telefonica", CameraVivotekVt2000n3000n6000Series.CAMERA_TELEFONICA_71x7));
		add(new CameraVivotekVt2000n3000n6000Series.CameraProvider("ABUS", CameraVivotekVt2000n3000n6000Series.CAMERA_ABUS_7204));
		add(new CameraVivotekVt2000n3000n6000Series.CameraProvider("ABUS", CameraVivotekVt2000n3000n6000Series.CAMERA_ABUS_7k));
		add(new CameraVivotekVt2000n3000n6000Series.CameraProvider("Ovislink", CameraVivotekVt2000n3000n6000Series.CAMERA_OVISLINK_OC));
		add(new CameraVivotekVt2000n3000n6000Series.CameraProvider("4XEM", CameraVivotekVt2000n3000n6000Series.CAMERA_4XEM_W_SERIES));
		add(new CameraVponDvr.CameraProvider("VPON", CameraVponDvr.CAMERA_VPON_DVR));
		add(new CameraVstarcamH6837.CameraProvider("EasySE", CameraVstarcamH6837.CAMERA_EASYSE_H3));
		add(new CameraVstarcamH6837.CameraProvider("Micronet", CameraVstarcamH6837.MICRONET_SP5220));
		add(new CameraVstarcamH6837.CameraProvider("Vstarcam", CameraVstarcamH6837.CAMERA_VSTARCAM_H6837));
		add(new CameraVstarcamH6837v2.CameraProvider("Vstarcam", CameraVstarcamH6837v2.CAMERA_VSTARCAM_H6837WI_V2));
		add(new CameraVstarcamH6837v2.CameraProvider("EasySE", CameraVstarcamH6837v2.CAMERA_EASYSE_H3E));
		add(new CameraVstarcamH6837v2.CameraProvider("EasyN", CameraVstarcamH6837v2.CAMERA_EASYN_H6_837));
		add(new CameraWebguard.CameraProvider("ADT", CameraWebguard.CAMERA_ADT_ADT4HS2));
		add(new CameraWebguard.CameraProvider("ADT", CameraWebguard.CAMERA_ADT_ADT8H));
		add(new CameraWebguard2.CameraProvider("SYSCOM", CameraWebguard2.CAMERA_SYSCOM_EDCDHDNC));
		add(new CameraWebguardPanasonicWjHl204.CameraProvider("Panasonic", CameraWebguardPanasonicWjHl204.CAMERA_PANASONIC_WJ_HL204));
		add(new CameraWebguardRevoR4Dvr3.CameraProvider("Revo", CameraWebguardRevoR4Dvr3.CAMERA_REVO_R4DVR3));
		add(new CameraWebguardRevoR4Dvr3.CameraProvider("Revo", CameraWebguardRevoR4Dvr3.CAMERA_REVO_R16DVR4));
		add(new CameraWisonA5P201.CameraProvider("Wision", CameraWisonA5P201.CAMERA_WISON_A5P201));
		add(new CameraWodseeWip200Rtsp.CameraProvider(" Unknown Brand", CameraWodseeWip200Rtsp.CAMERA_IPCC_9610_RTSP));
		add(new CameraWodseeWip200Rtsp.CameraProvider("3S Security", CameraWodseeWip200Rtsp.CAMERA_3S_SECURITY_N5018_RTSP));
		add(new CameraWowWeeRovio.CameraProvider("WowWee", CameraWowWeeRovio.CAMERA_MAKE_MODEL));
		add(new CameraWtiViper.CameraProvider("WTI", CameraWtiViper.CAMERA_WTI_VIPER));
		add(new CameraWyzeV2Rtsp.CameraProvider("Wyzecam", CameraWyzeV2Rtsp.CAMERA_WYZECAM_V2_RTSP));
		add(new CameraXiaomiYiHacks.CameraProvider("Xiaomi", CameraXiaomiYiHacks.CAMERA_XIAOMI_YI_HACKS));
		add(new CameraXtsNvr16.CameraProvider("XTS", CameraXtsNvr16.CAMERA_XTS_NVR16));
		add(new CameraYawCam.CameraProvider("Yawcam", CameraYawCam.CAMERA_MAKE_MODEL));
		add(new CameraYCam.CameraProvider("Y-Cam", CameraYCam.CAMERA_YCAM));
		add(new CameraYCam.CameraProvider("Y-Cam", CameraYCam.CAMERA_YCAM_AAC));
		add(new CameraYCam.CameraProvider("Y-Cam", CameraYCam.CAMERA_YCAM_BULLET_SD));
		add(new CameraYcamBulletHd.CameraProvider("Y-Cam", CameraYcamBulletHd.CAMERA_YCAM_BULLET_HD));
		add(new CameraYcamBulletHd1080.CameraProvider("Y-Cam", CameraYcamBulletHd1080.CAMERA_YCAM_BULLET_HD1080));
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
		add(new CameraZmodoH9106.CameraProvider("Defender", CameraZmodoH9106.CAMERA_DEFENDER_SN502_002_MEDIA));
		add(new CameraZmodoH9106.CameraProvider("SVAT", CameraZmodoH9106.CAMERA_SVAT_DVR_MEDIA_2));
		add(new CameraZmodoH9106.CameraProvider("Q-See", CameraZmodoH9106.CAMERA_QSEE_DVR_MEDIA_2));
		add(new CameraZmodoH9106.CameraProvider("Zmodo", CameraZmodoH9106.CAMERA_ZMODO_H9106_MEDIA));
		add(new CameraZmodoH9106.CameraProvider("Night Owl", CameraZmodoH9106.CAMERA_NIGHTOWL_POSEIDON_MEDIA));
		add(new CameraZmodoH9106.CameraProvider("Night Owl", CameraZmodoH9106.CAMERA_NIGHTOWL_ZEUS_MEDIA));
		add(new CameraZmodoH9106.CameraProvider("KGuard", CameraZmodoH9106.CAMERA_KGUARD_KG_V2_MEDIA));
		add(new CameraZmodoH9106.CameraProvider("Swann", CameraZmodoH9106.CAMERA_SWANN_DVR4_2500));
		add(new CameraZmodoH9106.CameraProvider("Gadspot", CameraZmodoH9106.CAMERA_GADSPOT_GS2x06_MEDIA));
		add(new CameraZmodoH9106.CameraProvider("Lorex", CameraZmodoH9106.CAMERA_LOREX_ECO_LH116000_MEDIA));
		add(new CameraZmodoH9106.CameraProvider("Defender", CameraZmodoH9106.CAMERA_DEFENDER_SN300_MEDIA));
		add(new CameraZmodoH9106.CameraProvider("Raysharp", CameraZmodoH9106.CAMERA_RAYSHARP_D9104B));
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
