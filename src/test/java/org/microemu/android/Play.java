package org.microemu.android;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: launches the app, plays the keys given in -Dkeys (UP, DOWN, LEFT,
 * RIGHT, FIRE, SOFT_LEFT, SOFT_RIGHT, separated by commas or spaces) with -Dwait milliseconds
 * after each, and writes the screen to -Dout/step-N.png after each step. Not part of the test run.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {

	@Test
	public void play() throws Exception {
		String[] keys = System.getProperty("keys", "").trim().split("[,\\s]+");
		long wait = Long.parseLong(System.getProperty("wait", "1000"));
		File out = new File(System.getProperty("out", "target/screens"));
		AppHost host = AppHost.start();
		host.waitMs(Long.parseLong(System.getProperty("startWait", "3000")));
		host.savePng(new File(out, "step-0.png"));
		int step = 1;
		for (String key : keys) {
			if (key.isEmpty()) {
				continue;
			}
			host.play(wait, key);
			host.savePng(new File(out, "step-" + step++ + ".png"));
			System.out.println("step " + (step - 1) + ": " + key);
		}
	}
}
