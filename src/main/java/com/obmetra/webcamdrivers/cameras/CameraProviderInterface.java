package com.obmetra.webcamdrivers.cameras;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;

/**
 * Describes one camera type: the make/model string it is registered under in CameraFactory, the
 * category (make) that groups it in the type list, its capability bits and how its address is
 * entered. Every driver has a nested provider class built on ClassStub.
 *
 * Capability bits as the code tests them: 1 video, 2 home position, 4 presets, 8 pan/tilt, 16 DVR
 * (several cameras behind one address, chosen by the camera instance), 32 allowed when types are
 * validated, 256 zoom, 512 relay, 2048 public web cam, 4096 listen to audio, 16384 talk, 32768 set
 * presets, 65536 wake-on-LAN.
 */
public interface CameraProviderInterface {

	/**
	 * How the address of the camera is entered: host and a custom port, a web host with an
	 * optional port, or a complete URL.
	 */
	public enum PROTOCOL {
		CUSTOM_PORT, WEB_HOST_PORT, GENERIC_URL
	}

	/**
	 * The make/model string that is the camera's type.
	 */
	public String getCameraMakeModel();

	public boolean hasCapability(int iCapability);

	public boolean isDvr();

	public int getDefaultPort();

	public String getPortLabel();

	/**
	 * Number of extra per-camera ports; their names are the keys of Stub.getPortOverrides().
	 */
	public int getPortOverrideCount();

	public String getPortOverrideName(int iIndex);

	public PROTOCOL getProtocol();

	/**
	 * Help text shown with the type; null when there is none.
	 */
	public String getComment();

	/**
	 * Known problem of the driver, shown to the user; null when there is none.
	 */
	public String getDriverProblemString();

	/**
	 * Base of every provider. The driver it creates is the class that encloses the provider,
	 * built through its (CameraProviderInterface, String, String, String) constructor.
	 */
	public abstract static class ClassStub implements CameraProviderInterface {
		protected final String _strCategory;
		protected final String _strModel;
		protected int _iCapabilities;

		public ClassStub(String strCategory, String strModel, int iCapabilities) {
			_strCategory = strCategory;
			_strModel = strModel;
			_iCapabilities = iCapabilities;
		}

		/**
		 * The make the type is listed under.
		 */
		public String getCategory() {
			return _strCategory;
		}

		@Override
		public String getCameraMakeModel() {
			return _strModel;
		}

		@Override
		public boolean hasCapability(int iCapability) {
			return (_iCapabilities & iCapability) != 0;
		}

		@Override
		public boolean isDvr() {
			return hasCapability(16);
		}

		@Override
		public int getDefaultPort() {
			return 80;
		}

		@Override
		public String getPortLabel() {
			return null;
		}

		@Override
		public int getPortOverrideCount() {
			return 0;
		}

		@Override
		public String getPortOverrideName(int iIndex) {
			return null;
		}

		@Override
		public PROTOCOL getProtocol() {
			return PROTOCOL.WEB_HOST_PORT;
		}

		@Override
		public String getComment() {
			return null;
		}

		@Override
		public String getDriverProblemString() {
			return null;
		}

		public boolean supportsCamera(String strCameraMakeModel) {
			return _strModel.equals(strCameraMakeModel);
		}

		/**
		 * Builds the driver; the factory hands it the camera instance afterwards.
		 */
		public CameraInterface createCamera(Context context, String strCameraMakeModel, String strUrlRoot,
				String strUsername, String strPassword, String strCamInstance) {
			return createDriver(new Class<?>[] { CameraProviderInterface.class, String.class, String.class, String.class },
					this, strUrlRoot, strUsername, strPassword);
		}

		/**
		 * Builds the enclosing driver through its constructor of these parameter types.
		 */
		protected CameraInterface createDriver(Class<?>[] parameterTypes, Object... args) {
			try {
				return (CameraInterface) getClass().getEnclosingClass().getConstructor(parameterTypes).newInstance(args);
			} catch (InvocationTargetException e) {
				if (e.getCause() instanceof RuntimeException) {
					throw (RuntimeException) e.getCause();
				}
				throw new IllegalStateException("cannot create the driver of " + _strModel, e.getCause());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cannot create the driver of " + _strModel, e);
			}
		}
	}

	/**
	 * Another make and model that works with one of the driver's own types. The factory lists it
	 * and maps it to that type.
	 */
	public static class CompatibleMakeModel {
		public final String _strMake;
		public final String _strModel;
		public final String _strCameraType;

		public CompatibleMakeModel(String strMake, String strModel, String strCameraType) {
			_strMake = strMake;
			_strModel = strModel;
			_strCameraType = strCameraType;
		}
	}
}
