/*
 * Registers the Zmodo mobile-port DVR as a CameraQseeDvr variant whose only change is default port
 * 18004, applied both by its provider and to the instance field. It also maps one compatible make
 * and model to it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraZmodoH9116UvdhMobilePort extends CameraQseeDvr {
	final static String TAG = CameraZmodoH9116UvdhMobilePort.class.getSimpleName();
	
	public static final String CAMERA_ZMODO_H9116UVDH_MOBILE = "Zmodo H9116UVDH w/ Mobile Port";

	static final int DEFAULT_PORT = 18004;
    
    static public class CameraProvider extends CameraQseeDvr.CameraProvider {
    	public CameraProvider(String strCategory, String strModel) {
    		super(strCategory, strModel);
    	}
    	
    	@Override
    	public int getDefaultPort() {
    		return DEFAULT_PORT;
    	}
    }
    
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        CameraProviderInterface.CompatibleMakeModel oCompatibleMakeModels[] = {
        		new CameraProviderInterface.CompatibleMakeModel("KGuard", "KGuard OT801", CAMERA_ZMODO_H9116UVDH_MOBILE),        		
        };

        return oCompatibleMakeModels;
    }

	public CameraZmodoH9116UvdhMobilePort(CameraProviderInterface oProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(oProvider, strUrlRoot, strUsername, strPassword);
		
		// Replaces the default port inherited from CameraQseeDvr so the instance matches its
		// provider's 18004.
		_iDefaultPort = DEFAULT_PORT;
	}
}
