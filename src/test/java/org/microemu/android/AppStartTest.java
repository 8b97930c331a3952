/*
 * Checks that starting the host binds the activity to the service and creates the MIDlet.
 */
package org.microemu.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;

import current.RPGMIDlet;

@RunWith(AppTestRunner.class)
public class AppStartTest {

	@Test
	public void activityBindsServiceWhichCreatesTheMidlet() {
		AppHost host = AppHost.start();
		// The service must report the very activity the host built.
		assertSame(host.activity, host.service.getMicroEmulator());
		assertNotNull(RPGMIDlet.instance);
	}
}
