package com.obmetra.webcamdrivers.cameras;

import android.content.Context;

import com.obmetra.webcamdrivers.R;

/**
 * The extra (non-PTZ) buttons that drivers offer under a camera view. A driver lists its buttons
 * in a table read through getExtraButtonLabel(table, index); a label ending in "..." opens the
 * list that the driver's getExtraButtonList(label) returns.
 */
public class ExtraButtons {

	public enum EXTRA_LABEL {
		AC_MODE("AC", R.string.extra_ac_mode),
		AC_MODE_OPTIONS("AC Mode...", R.string.extra_ac_mode_options),
		ALARM("Alarm", R.string.extra_alarm),
		AUTO_FOCUS("AF", R.string.extra_auto_focus),
		AUTO_IRIS("AI", R.string.extra_auto_iris),
		AUTO_SCAN("Scan", R.string.extra_auto_scan),
		AUTO_TRACK("Track", R.string.extra_auto_track),
		BRIGHTNESS_DECR("Bright-", R.string.extra_brightness_decr),
		BRIGHTNESS_INCR("Bright+", R.string.extra_brightness_incr),
		CONTRAST_DECR("Contr-", R.string.extra_contrast_decr),
		CONTRAST_INCR("Contr+", R.string.extra_contrast_incr),
		DAY_MODE("Day", R.string.extra_day_mode),
		FOCUS_DECR("Focus-", R.string.extra_focus_decr),
		FOCUS_INCR("Focus+", R.string.extra_focus_incr),
		INDOOR_50HZ_MODE("50Hz", R.string.extra_indoor_50hz_mode),
		INDOOR_60HZ_MODE("60Hz", R.string.extra_indoor_60hz_mode),
		INDOOR_MODE("Indoor", R.string.extra_indoor_mode),
		IRIS_DECR("Iris-", R.string.extra_iris_decr),
		IRIS_INCR("Iris+", R.string.extra_iris_incr),
		LIGHT_AUTO("Light A", R.string.extra_light_auto),
		LIGHT_OFF("Light Off", R.string.extra_light_off),
		LIGHT_ON("Light On", R.string.extra_light_on),
		LIGHT_OPTIONS("Light...", R.string.extra_light_options),
		MODE_DECR("Mode-", R.string.extra_mode_decr),
		MODE_DEFAULT("Mode 0", R.string.extra_mode_default),
		MODE_INCR("Mode+", R.string.extra_mode_incr),
		MORE_OPTIONS("More...", R.string.extra_more_options),
		MOTION_OFF("Motion Off", R.string.extra_motion_off),
		MOTION_ON("Motion On", R.string.extra_motion_on),
		MOTION_OPTIONS("Motion...", R.string.extra_motion_options),
		NIGHT_MODE("Night", R.string.extra_night_mode),
		OUTDOOR_MODE("Outdoor", R.string.extra_outdoor_mode),
		PAN_HORZ("Pan H", R.string.extra_pan_horz),
		PAN_VERT("Pan V", R.string.extra_pan_vert),
		PATROL("Patrol", R.string.extra_patrol),
		PATROL_OPTIONS("Patrol...", R.string.extra_patrol_options),
		PRIVACY_OFF("Privacy Off", R.string.extra_privacy_off),
		PRIVACY_ON("Privacy On", R.string.extra_privacy_on),
		REBOOT("Reboot", R.string.extra_reboot),
		SATURATION_DECR("Sat-", R.string.extra_saturation_decr),
		SATURATION_INCR("Sat+", R.string.extra_saturation_incr),
		SHARPNESS_DECR("Sharp-", R.string.extra_sharpness_decr),
		SHARPNESS_INCR("Sharp+", R.string.extra_sharpness_incr),
		SOUND1("S1", R.string.extra_sound1),
		SOUND2("S2", R.string.extra_sound2),
		SOUND3("S3", R.string.extra_sound3),
		SOUND4("S4", R.string.extra_sound4),
		SOUND5("S5", R.string.extra_sound5),
		SOUND6("S6", R.string.extra_sound6),
		SOUND7("S7", R.string.extra_sound7),
		SOUND8("S8", R.string.extra_sound8),
		SOUND9("S9", R.string.extra_sound9),
		SOUND_OPTIONS("Sound...", R.string.extra_sound_options),
		STOP("Stop", R.string.extra_stop),
		TRIGGER2_OFF("Out2 Off", R.string.extra_trigger2_off),
		TRIGGER2_ON("Out2 On", R.string.extra_trigger2_on),
		TRIGGER_OFF("Out Off", R.string.extra_trigger_off),
		TRIGGER_ON("Out On", R.string.extra_trigger_on),
		TRIGGER_OPTIONS("Out...", R.string.extra_trigger_options);

		final String _strLabel;
		final int _iDescriptionId;
		volatile String _strDescriptionOverride;

		EXTRA_LABEL(String strLabel, int iDescriptionId) {
			_strLabel = strLabel;
			_iDescriptionId = iDescriptionId;
		}

		/**
		 * Short button text; it also names the list that getExtraButtonList is asked for.
		 */
		public String getLabel() {
			return _strLabel;
		}

		/**
		 * Replaces the description of this constant for every camera (e.g. a sound clip name read
		 * from the camera); null restores the default.
		 */
		public void setDescriptionOverride(String strDescription) {
			_strDescriptionOverride = strDescription;
		}

		public String getDescription(Context context) {
			return getDescription(context, _strLabel);
		}

		/**
		 * The override if one is set, else the text of the string resource, else strDefault when
		 * there is no context.
		 */
		public String getDescription(Context context, String strDefault) {
			String strOverride = _strDescriptionOverride;
			if (strOverride != null) {
				return strOverride;
			}
			return context != null ? context.getString(_iDescriptionId) : strDefault;
		}
	}

	public static final EXTRA_LABEL[] g_extraLabelsLight = {
		EXTRA_LABEL.LIGHT_OFF, EXTRA_LABEL.LIGHT_ON,
	};

	public static final EXTRA_LABEL[] g_extraLabelsMotion = {
		EXTRA_LABEL.MOTION_OFF, EXTRA_LABEL.MOTION_ON,
	};

	public static final EXTRA_LABEL[] g_extraLabelsTriggers = {
		EXTRA_LABEL.TRIGGER_OFF, EXTRA_LABEL.TRIGGER_ON, EXTRA_LABEL.TRIGGER2_OFF, EXTRA_LABEL.TRIGGER2_ON,
	};

	/**
	 * Buttons that drivers name at run time through setDescriptionOverride.
	 */
	public static final EXTRA_LABEL[] g_extraLabelsSounds = {
		EXTRA_LABEL.SOUND1, EXTRA_LABEL.SOUND2, EXTRA_LABEL.SOUND3, EXTRA_LABEL.SOUND4, EXTRA_LABEL.SOUND5,
		EXTRA_LABEL.SOUND6, EXTRA_LABEL.SOUND7, EXTRA_LABEL.SOUND8, EXTRA_LABEL.SOUND9,
	};

	/**
	 * The button at iIndex of a driver's table, or null past its end.
	 */
	public static EXTRA_LABEL getExtraButtonLabel(EXTRA_LABEL[] table, int iIndex) {
		if (table == null || iIndex < 0 || iIndex >= table.length) {
			return null;
		}
		return table[iIndex];
	}
}
