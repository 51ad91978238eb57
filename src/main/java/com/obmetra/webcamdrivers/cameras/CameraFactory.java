package com.obmetra.webcamdrivers.cameras;

import android.content.Context;
import android.util.Log;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.impl.Camera1KingH361;
import com.obmetra.webcamdrivers.cameras.impl.CameraAlinkingAl9211;
import com.obmetra.webcamdrivers.cameras.impl.CameraAlinkingAlcSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraAnnkeSpi;
import com.obmetra.webcamdrivers.cameras.impl.CameraAnxinRtsp3;
import com.obmetra.webcamdrivers.cameras.impl.CameraAnxinRtsp4;
import com.obmetra.webcamdrivers.cameras.impl.CameraAnxinRtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraAonWbc9001;
import com.obmetra.webcamdrivers.cameras.impl.CameraApexisApmH804Ws;
import com.obmetra.webcamdrivers.cameras.impl.CameraAstakMole;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvTechAvSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvTechAvc791;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvTechAvi201z;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvTechAvm2451;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvTechAvn80x;
import com.obmetra.webcamdrivers.cameras.impl.CameraAverFb2027;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvigilonHdH264;
import com.obmetra.webcamdrivers.cameras.impl.CameraBrickComIpCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraCentrixBvr8Xl;
import com.obmetra.webcamdrivers.cameras.impl.CameraCiscoCivsIpc2611;
import com.obmetra.webcamdrivers.cameras.impl.CameraCiscoVc240;
import com.obmetra.webcamdrivers.cameras.impl.CameraCompro;
import com.obmetra.webcamdrivers.cameras.impl.CameraDahuaDvrRtsp2;
import com.obmetra.webcamdrivers.cameras.impl.CameraDahuaDvrWs;
import com.obmetra.webcamdrivers.cameras.impl.CameraDahuaIpHttp;
import com.obmetra.webcamdrivers.cameras.impl.CameraDahuaIpRtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraDallmeierPanomeraRtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraDigitalWatchdogCp16;
import com.obmetra.webcamdrivers.cameras.impl.CameraDigitalWatchdogDwcBv;
import com.obmetra.webcamdrivers.cameras.impl.CameraDigitalWatchdogEnhd16;
import com.obmetra.webcamdrivers.cameras.impl.CameraDigitalWatchdogVmaxIpPlusNvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraDlinkDcs2121Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraDlinkDcs2kTo5kSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraEdimaxIc9000Rtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraEneoNld1401;
import com.obmetra.webcamdrivers.cameras.impl.CameraFlexWatch1150;
import com.obmetra.webcamdrivers.cameras.impl.CameraFlexWatch11xxRtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraFoscamFiSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraGadspotN1000;
import com.obmetra.webcamdrivers.cameras.impl.CameraGeDigia2;
import com.obmetra.webcamdrivers.cameras.impl.CameraGenericUrlFfmpeg;
import com.obmetra.webcamdrivers.cameras.impl.CameraGenericUrlImage;
import com.obmetra.webcamdrivers.cameras.impl.CameraGenericUrlRtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraGenericUrlRtspHttp;
import com.obmetra.webcamdrivers.cameras.impl.CameraGenericUrlRtspTcp;
import com.obmetra.webcamdrivers.cameras.impl.CameraGeovisionGvAdr2702;
import com.obmetra.webcamdrivers.cameras.impl.CameraGeovisionGvCamera;
import com.obmetra.webcamdrivers.cameras.impl.CameraGeovisionGvRtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraHikvisionDs2Cd8153Fe;
import com.obmetra.webcamdrivers.cameras.impl.CameraHikvisionSdkPlay;
import com.obmetra.webcamdrivers.cameras.impl.CameraHisung3016B;
import com.obmetra.webcamdrivers.cameras.impl.CameraHisung3016BRtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraIpCamLive;
import com.obmetra.webcamdrivers.cameras.impl.CameraIps9xx;
import com.obmetra.webcamdrivers.cameras.impl.CameraIvcVideoServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraIzonStem;
import com.obmetra.webcamdrivers.cameras.impl.CameraLevelOne0030;
import com.obmetra.webcamdrivers.cameras.impl.CameraLevelOne0030Rtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraLevelOneFcs3091;
import com.obmetra.webcamdrivers.cameras.impl.CameraLevelOneType5;
import com.obmetra.webcamdrivers.cameras.impl.CameraLinksysWvc54GSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraLinksysWvcSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraLorexLnz4001;
import com.obmetra.webcamdrivers.cameras.impl.CameraMicronetSp5523W;
import com.obmetra.webcamdrivers.cameras.impl.CameraMicronetSp55xxHtm;
import com.obmetra.webcamdrivers.cameras.impl.CameraOnvif;
import com.obmetra.webcamdrivers.cameras.impl.CameraPanasonicBlKxSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraPanasonicWvNp240;
import com.obmetra.webcamdrivers.cameras.impl.CameraRaspberryRPiMotion;
import com.obmetra.webcamdrivers.cameras.impl.CameraSamsungIpolisWsRtspCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraSamsungSdr5102;
import com.obmetra.webcamdrivers.cameras.impl.CameraSamsungSnb6004;
import com.obmetra.webcamdrivers.cameras.impl.CameraSharx;
import com.obmetra.webcamdrivers.cameras.impl.CameraShixin109H;
import com.obmetra.webcamdrivers.cameras.impl.CameraShixin109HRtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraShixin109HRtspOld;
import com.obmetra.webcamdrivers.cameras.impl.CameraStubRtspManualOverHttp;
import com.obmetra.webcamdrivers.cameras.impl.CameraStubRtspManualOverTcp;
import com.obmetra.webcamdrivers.cameras.impl.CameraSwannDvr83000Rtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraSwannDvr84575;
import com.obmetra.webcamdrivers.cameras.impl.CameraSynologySurveillanceStation;
import com.obmetra.webcamdrivers.cameras.impl.CameraTalosIPCameraH264;
import com.obmetra.webcamdrivers.cameras.impl.CameraTenvisIpRobot3;
import com.obmetra.webcamdrivers.cameras.impl.CameraTenvisMini;
import com.obmetra.webcamdrivers.cameras.impl.CameraToshibaWb15a21a;
import com.obmetra.webcamdrivers.cameras.impl.CameraTpLinkNc200;
import com.obmetra.webcamdrivers.cameras.impl.CameraTpLinkNc450Rtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrendNetIp410n422Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraTsmCctvDvrH800;
import com.obmetra.webcamdrivers.cameras.impl.CameraUbiquitiAirCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraUbiquitiUniFiMicroRtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraUnknownDvr9108Bweb;
import com.obmetra.webcamdrivers.cameras.impl.CameraUnknownIpq1658X;
import com.obmetra.webcamdrivers.cameras.impl.CameraUnknownJa7216nc;
import com.obmetra.webcamdrivers.cameras.impl.CameraUnknownPtcam18;
import com.obmetra.webcamdrivers.cameras.impl.CameraVilarOpticamIpSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraVivotekCc9381;
import com.obmetra.webcamdrivers.cameras.impl.CameraVivotekVt2000n3000n6000Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraVstarcamH6837;
import com.obmetra.webcamdrivers.cameras.impl.CameraVstarcamH6837v2;
import com.obmetra.webcamdrivers.cameras.impl.CameraWodseeWip200Rtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraWowWeeRovio;
import com.obmetra.webcamdrivers.cameras.impl.CameraWtiViper;
import com.obmetra.webcamdrivers.cameras.impl.CameraWyzeV2Rtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraXiaomiYiHacks;
import com.obmetra.webcamdrivers.cameras.impl.CameraYCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraYcamBulletHd1080;
import com.obmetra.webcamdrivers.cameras.impl.CameraYcamBulletHd;
import com.obmetra.webcamdrivers.cameras.impl.CameraZmodoH9106;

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
		add(new CameraAlinkingAl9211.CameraProvider("Alinking", CameraAlinkingAl9211.CAMERA_ALINKING_AL9211));
		add(new CameraAlinkingAlcSeries.CameraProvider("VISIONxIP", CameraAlinkingAlcSeries.CAMERA_VISIONXIP_9852W));
		add(new CameraAlinkingAlcSeries.CameraProvider("TELCA", CameraAlinkingAlcSeries.CAMERA_TELCA_TC9852));
		add(new CameraAlinkingAlcSeries.CameraProvider("TELCA", CameraAlinkingAlcSeries.CAMERA_TELCA_TC9751));
		add(new CameraAlinkingAlcSeries.CameraProvider("Asante", CameraAlinkingAlcSeries.CAMERA_ASANTE_VOYAGER));
		add(new CameraAlinkingAlcSeries.CameraProvider("3svision", CameraAlinkingAlcSeries.CAMERA_3SVISION_N_SERIES));
		add(new CameraAlinkingAlcSeries.CameraProvider("Alinking", CameraAlinkingAlcSeries.CAMERA_ALC_SERIES));
		add(new CameraAnnkeSpi.CameraProvider("Annke", CameraAnnkeSpi.CAMERA_ANNKE_API));
		add(new CameraAnnkeSpi.CameraProviderV2("Android", CameraAnnkeSpi.CAMERA_MIPC_APP));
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
		add(new CameraAstakMole.CameraProvider("Astak", CameraAstakMole.CAMERA_ASTAK_MOLE));
		add(new CameraAvTechAvSeries.CameraProvider("AVTECH", CameraAvTechAvSeries.CAMERA_AVTECH_322));
		add(new CameraAvTechAvSeries.CameraProvider("AVTECH", CameraAvTechAvSeries.CAMERA_AVTECH_252));
		add(new CameraAvTechAvSeries.CameraProvider("AVTECH", CameraAvTechAvSeries.CAMERA_AVTECH_AVN812));
		add(new CameraAvTechAvSeries.CameraProvider("Allnet", CameraAvTechAvSeries.CAMERA_ALLNET_2297));
		add(new CameraAvTechAvSeries.CameraProvider("Logilink", CameraAvTechAvSeries.CAMERA_LOGILINK_WC0016));
		add(new CameraAvTechAvc791.CameraProvider("AVTECH", CameraAvTechAvc791.CAMERA_AVTECH_AVC791));
		add(new CameraAvTechAvi201z.CameraProvider("AVTECH", CameraAvTechAvi201z.CAMERA_AVTECH_AVI201Z));
		add(new CameraAvTechAvi201z.CameraProvider("Digitus", CameraAvTechAvi201z.CAMERA_DIGITUS_DN16050));
		add(new CameraAvTechAvm2451.CameraProvider("AVTECH", CameraAvTechAvm2451.CAMERA_AVTECH_AVM2451));
		add(new CameraAvTechAvn80x.CameraProvider("Logilink", CameraAvTechAvn80x.CAMERA_LOGILINK_WC0022));
		add(new CameraAvTechAvn80x.CameraProvider("AVTECH", CameraAvTechAvn80x.CAMERA_AVTECH_AVN80X));
		add(new CameraAvTechAvn80x.CameraProvider("AVTECH", CameraAvTechAvn80x.CAMERA_AVTECH_AVN362));
		add(new CameraAverFb2027.CameraProvider("AVer", CameraAverFb2027.CAMERA_AVER_FB2027));
		add(new CameraAvigilonHdH264.CameraProvider("Avigilon", CameraAvigilonHdH264.CAMERA_AVIGILON_HD_H264_CAM));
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
		add(new CameraDahuaDvrRtsp2.CameraProvider("Dahua", CameraDahuaDvrRtsp2.CAMERA_DAHUA_DVR_RTSP_3));
		add(new CameraDahuaDvrRtsp2.CameraProvider("Amcrest", CameraDahuaDvrRtsp2.CAMERA_AMCREST_AMDV10814));
		add(new CameraDahuaDvrRtsp2.CameraProvider("Amcrest", CameraDahuaDvrRtsp2.CAMERA_AMCREST_NV4116));
		add(new CameraDahuaDvrWs.CameraProvider("Dahua", CameraDahuaDvrWs.CAMERA_DAHUA_DVR_WS));
		add(new CameraDahuaIpHttp.CameraProvider("Dahua", CameraDahuaIpHttp.CAMERA_DAHUA_IP_CAM_HTTP));
		add(new CameraDahuaIpRtsp.CameraProvider("Dahua", CameraDahuaIpRtsp.CAMERA_DAHUA_CAMERA_RTSP));
		add(new CameraDahuaIpRtsp.CameraProvider("Q-See", CameraDahuaIpRtsp.CAMERA_QSEE_CAMERA_RTSP));
		add(new CameraDallmeierPanomeraRtsp.CameraProvider("Dallmeier", CameraDallmeierPanomeraRtsp.CAMERA_DALLMEIER_DDZ30IM));
		add(new CameraDigitalWatchdogCp16.CameraProvider("Digital Watchdog", CameraDigitalWatchdogCp16.CAMERA_DIGITAL_WATCHDOG_CP16));
		add(new CameraDigitalWatchdogDwcBv.CameraProvider("Digital Watchdog", CameraDigitalWatchdogDwcBv.CAMERA_DIGITAL_WATCHDOG_DWCBV));
		add(new CameraDigitalWatchdogEnhd16.CameraProvider("Digital Watchdog", CameraDigitalWatchdogEnhd16.CAMERA_DIGITAL_WATCHDOG_ENHD16));
		add(new CameraDigitalWatchdogVmaxIpPlusNvr.CameraProvider("Digital Watchdog", CameraDigitalWatchdogVmaxIpPlusNvr.CAMERA_DIGITAL_WATCHDOG_VMAX_IP_PLUS_NVR_RTSP));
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
		add(new CameraEdimaxIc9000Rtsp.CameraProvider("Edimax", CameraEdimaxIc9000Rtsp.CAMERA_EDIMAX_IC9000_RTSP));
		add(new CameraEneoNld1401.CameraProvider("eneo", CameraEneoNld1401.CAMERA_ENEO_N_SERIES));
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
		add(new CameraGadspotN1000.CameraProvider("Gadspot", CameraGadspotN1000.CAMERA_GADSPOT_N1000));
		add(new CameraGadspotN1000.CameraProvider("TP-Link", CameraGadspotN1000.CAMERA_TPLINK_SC3130));
		add(new CameraGadspotN1000.CameraProvider("TP-Link", CameraGadspotN1000.CAMERA_TPLINK_SC3171));
		add(new CameraGeDigia2.CameraProvider("GE", CameraGeDigia2.CAMERA_GE_DIGIA_2));
		add(new CameraGenericUrlFfmpeg.CameraProvider(" Generic", CameraGenericUrlFfmpeg.CAMERA_GENERIC_FFMPEG));
		add(new CameraGenericUrlImage.CameraProvider(" Generic", CameraGenericUrlImage.CAMERA_GENERIC_URL_IMAGE));
		add(new CameraGenericUrlRtsp.CameraProvider(" Generic", CameraGenericUrlRtsp.CAMERA_GENERIC_RTSP));
		add(new CameraGenericUrlRtspHttp.CameraProvider(" Generic", CameraGenericUrlRtspHttp.CAMERA_GENERIC_RTSP_HTTP));
		add(new CameraGenericUrlRtspTcp.CameraProvider(" Generic", CameraGenericUrlRtspTcp.CAMERA_GENERIC_RTSP_TCP));
		add(new CameraGeovisionGvAdr2702.CameraProvider("Geovision", CameraGeovisionGvAdr2702.CAMERA_GEOVISION_GV_ADR2702));
		add(new CameraGeovisionGvCamera.CameraProvider("Geovision", CameraGeovisionGvCamera.CAMERA_GEOVISION_GV));
		add(new CameraGeovisionGvCamera.CameraProviderDvr("Geovision", CameraGeovisionGvCamera.CAMERA_GEOVISION_GV_VS));
		add(new CameraGeovisionGvCamera.CameraProvider("Celius", CameraGeovisionGvCamera.CAMERA_CELIUS_IN_B));
		add(new CameraGeovisionGvRtsp.CameraProvider("Geovision", CameraGeovisionGvRtsp.CAMERA_GEOVISION_GV_RTSP));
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
		add(new CameraMicronetSp5523W.CameraProvider("Micronet", CameraMicronetSp5523W.CAMERA_MICRONET_SP5523W));
		add(new CameraMicronetSp55xxHtm.CameraProvider("Micronet", CameraMicronetSp55xxHtm.CAMERA_MICRONET_SP55XXHTM));
		add(new CameraMicronetSp55xxHtm.CameraProvider("Micronet", CameraMicronetSp55xxHtm.CAMERA_MICRONET_SP5923));
		add(new CameraMicronetSp55xxHtm.CameraProvider("eneo", CameraMicronetSp55xxHtm.CAMERA_ENEO_PXD_2018PTZ1080));
		add(new CameraOnvif.CameraProvider(" Generic", CameraOnvif.CAMERA_ONVIF_CAMERA));
		add(new CameraOnvif.CameraProvider(" Generic", CameraOnvif.CAMERA_ONVIF_CAMERA2));
		add(new CameraPanasonicBlKxSeries.CameraProvider("Panasonic", CameraPanasonicBlKxSeries.CAMERA_BL));
		add(new CameraPanasonicBlKxSeries.CameraProvider("Panasonic", CameraPanasonicBlKxSeries.CAMERA_KX));
		add(new CameraPanasonicBlKxSeries.CameraProvider("Panasonic", CameraPanasonicBlKxSeries.CAMERA_BB));
		add(new CameraPanasonicBlKxSeries.CameraProvider("Panasonic", CameraPanasonicBlKxSeries.CAMERA_BB_HCM547));
		add(new CameraPanasonicWvNp240.CameraProvider("Panasonic", CameraPanasonicWvNp240.CAMERA_WV_NM100));
		add(new CameraPanasonicWvNp240.CameraProvider("Panasonic", CameraPanasonicWvNp240.CAMERA_WV_NP1000));
		add(new CameraPanasonicWvNp240.CameraProvider("Panasonic", CameraPanasonicWvNp240.CAMERA_WV_NP240));
		add(new CameraPanasonicWvNp240.CameraProvider("Panasonic", CameraPanasonicWvNp240.CAMERA_WV_NP244));
		add(new CameraPanasonicWvNp240.CameraProvider("Panasonic", CameraPanasonicWvNp240.CAMERA_WV_NS324));
		add(new CameraPanasonicWvNp240.CameraProvider("Panasonic", CameraPanasonicWvNp240.CAMERA_WV_NW484));
		add(new CameraRaspberryRPiMotion.CameraProvider("Raspberry", CameraRaspberryRPiMotion.CAMERA_RASPBERRY_RPI_MOTION));
		add(new CameraSamsungIpolisWsRtspCam.CameraProvider("Samsung", CameraSamsungIpolisWsRtspCam.CAMERA_SAMSUNG_QNO8080R));
		add(new CameraSamsungIpolisWsRtspCam.CameraProvider("Hanwha", CameraSamsungIpolisWsRtspCam.CAMERA_HANWHA_XNV8080));
		add(new CameraSamsungSdr5102.CameraProvider("Samsung", CameraSamsungSdr5102.CAMERA_SAMSUNG_SDR5102));
		add(new CameraSamsungSdr5102.CameraProvider("Samsung", CameraSamsungSdr5102.CAMERA_SAMSUNG_SDR_ALT));
		add(new CameraSamsungSdr5102.CameraProvider("Samsung", CameraSamsungSdr5102.CAMERA_SAMSUNG_SDS_SERIES));
		add(new CameraSamsungSdr5102.CameraProvider("Samsung", CameraSamsungSdr5102.CAMERA_SAMSUNG_SDR3100));
		add(new CameraSamsungSnb6004.CameraProvider("Samsung", CameraSamsungSnb6004.CAMERA_SAMSUNG_SNB6004));
		add(new CameraSamsungSnb6004.CameraProvider("Samsung", CameraSamsungSnb6004.CAMERA_SAMSUNG_SNH_E6440BN));
		add(new CameraSamsungSnb6004.CameraProvider("Hanwha", CameraSamsungSnb6004.CAMERA_HANWHA_QNO_6012R));
		add(new CameraSamsungSnb6004.CameraProvider("GOLDfunk", CameraSamsungSnb6004.CAMERA_GOLDFUNK_GOLDCAM1));
		add(new CameraSamsungSnb6004.CameraProvider("Samsung", CameraSamsungSnb6004.CAMERA_SAMSUNG2_RTSP));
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
		add(new CameraStubRtspManualOverHttp.CameraProvider(" Generic", CameraStubRtspManualOverHttp.CAMERA_GENERIC_RTSP_HTTP_MANUAL));
		add(new CameraStubRtspManualOverTcp.CameraProvider(" Generic", CameraStubRtspManualOverTcp.CAMERA_GENERIC_RTSP_TCP_MANUAL));
		add(new CameraSwannDvr83000Rtsp.CameraProvider("Reolink", CameraSwannDvr83000Rtsp.CAMERA_REOLINK_RC410_RTSP));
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
		add(new CameraTenvisIpRobot3.CameraProvider("Tenvis", CameraTenvisIpRobot3.CAMERA_TENVIS_IPROBOT3));
		add(new CameraTenvisMini.CameraProvider("Tenvis", CameraTenvisMini.CAMERA_TENVIS_MINI_IP));
		add(new CameraTenvisMini.CameraProvider("Celius", CameraTenvisMini.CAMERA_CELIUS_IP18W));
		add(new CameraTenvisMini.CameraProvider("Celius", CameraTenvisMini.CAMERA_CELIUS_IP61W));
		add(new CameraToshibaWb15a21a.CameraProvider("Toshiba", CameraToshibaWb15a21a.CAMERA_WB15A));
		add(new CameraToshibaWb15a21a.CameraProvider("Toshiba", CameraToshibaWb15a21a.CAMERA_WB21A));
		add(new CameraTpLinkNc200.CameraProvider("TP-Link", CameraTpLinkNc200.CAMERA_TPLINK_NC200));
		add(new CameraTpLinkNc450Rtsp.CameraProvider("TP-Link", CameraTpLinkNc450Rtsp.CAMERA_TPLINK_NC450_RTSP));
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
		add(new CameraUnknownDvr9108Bweb.CameraProvider(" Unknown Brand", CameraUnknownDvr9108Bweb.CAMERA_DVR9108B_WEB));
		add(new CameraUnknownIpq1658X.CameraProvider(" Unknown Brand", CameraUnknownIpq1658X.CAMERA_UNKNOWN_IPQ1658X));
		add(new CameraUnknownJa7216nc.CameraProvider(" Unknown Brand", CameraUnknownJa7216nc.CAMERA_UNKNOWN_JA7216NC));
		add(new CameraUnknownPtcam18.CameraProvider(" Unknown Brand", CameraUnknownPtcam18.CAMERA_PTCAM18));
		add(new CameraUnknownPtcam18.CameraProvider("Ovislink", CameraUnknownPtcam18.CAMERA_OVISLINK_OC700));
		add(new CameraUnknownPtcam18.CameraProvider("TCLINK", CameraUnknownPtcam18.CAMERA_TCLINK_ADC3008_3018));
		add(new CameraUnknownPtcam18.CameraProvider("TCLINK", CameraUnknownPtcam18.CAMERA_TCLINK_ANC808_818));
		add(new CameraVilarOpticamIpSeries.CameraProvider("Vilar", CameraVilarOpticamIpSeries.CAMERA_VILAR_IPC1002));
		add(new CameraVilarOpticamIpSeries.CameraProvider("Eminent", CameraVilarOpticamIpSeries.CAMERA_EMINENT_4482));
		add(new CameraVilarOpticamIpSeries.CameraProvider("Opticam", CameraVilarOpticamIpSeries.CAMERA_OPTICAM_IP));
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
		add(new CameraVstarcamH6837.CameraProvider("EasySE", CameraVstarcamH6837.CAMERA_EASYSE_H3));
		add(new CameraVstarcamH6837.CameraProvider("Micronet", CameraVstarcamH6837.MICRONET_SP5220));
		add(new CameraVstarcamH6837.CameraProvider("Vstarcam", CameraVstarcamH6837.CAMERA_VSTARCAM_H6837));
		add(new CameraVstarcamH6837v2.CameraProvider("Vstarcam", CameraVstarcamH6837v2.CAMERA_VSTARCAM_H6837WI_V2));
		add(new CameraVstarcamH6837v2.CameraProvider("EasySE", CameraVstarcamH6837v2.CAMERA_EASYSE_H3E));
		add(new CameraVstarcamH6837v2.CameraProvider("EasyN", CameraVstarcamH6837v2.CAMERA_EASYN_H6_837));
		add(new CameraWodseeWip200Rtsp.CameraProvider(" Unknown Brand", CameraWodseeWip200Rtsp.CAMERA_IPCC_9610_RTSP));
		add(new CameraWodseeWip200Rtsp.CameraProvider("3S Security", CameraWodseeWip200Rtsp.CAMERA_3S_SECURITY_N5018_RTSP));
		add(new CameraWowWeeRovio.CameraProvider("WowWee", CameraWowWeeRovio.CAMERA_MAKE_MODEL));
		add(new CameraWtiViper.CameraProvider("WTI", CameraWtiViper.CAMERA_WTI_VIPER));
		add(new CameraWyzeV2Rtsp.CameraProvider("Wyzecam", CameraWyzeV2Rtsp.CAMERA_WYZECAM_V2_RTSP));
		add(new CameraXiaomiYiHacks.CameraProvider("Xiaomi", CameraXiaomiYiHacks.CAMERA_XIAOMI_YI_HACKS));
		add(new CameraYCam.CameraProvider("Y-Cam", CameraYCam.CAMERA_YCAM));
		add(new CameraYCam.CameraProvider("Y-Cam", CameraYCam.CAMERA_YCAM_AAC));
		add(new CameraYCam.CameraProvider("Y-Cam", CameraYCam.CAMERA_YCAM_BULLET_SD));
		add(new CameraYcamBulletHd.CameraProvider("Y-Cam", CameraYcamBulletHd.CAMERA_YCAM_BULLET_HD));
		add(new CameraYcamBulletHd1080.CameraProvider("Y-Cam", CameraYcamBulletHd1080.CAMERA_YCAM_BULLET_HD1080));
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
