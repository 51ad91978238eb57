package com.obmetra.webcamdrivers.cameras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraRegistryTest {
	@Test
	public void everyTypeOfTheRegistryCreatesItsDriver() {
		Context context = RuntimeEnvironment.getApplication();
		CameraFactory factory = CameraFactory.getSingleton();
		for (ClassStub provider : factory._mapProviders.values()) {
			String strType = provider.getCameraMakeModel();
			CameraInterface cam = factory.createCamera(context, strType, "http://127.0.0.1:1", "admin", "secret", "2");
			assertNotNull(strType, cam);
			// Providers are nested in their drivers, so the enclosing class is the expected driver
			// class.
			assertEquals(strType, provider.getClass().getEnclosingClass(), cam.getClass());
			assertSame(strType, provider, cam.getProvider());
		}
	}
}
