package com.obmetra.inappbilling;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OneTimeUpgradeTrackerTest {
	@Test
	public void freshInstallIsNotUpgraded() {
		OneTimeUpgradeTracker.g_singleton = null;
		assertFalse(OneTimeUpgradeTracker.getSingleton(RuntimeEnvironment.getApplication()).isUpgraded());
	}
}
