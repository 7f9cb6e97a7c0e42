package org.drademex.briscados2;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: `mvn -q -B test-compile exec:java` runs the launcher under Robolectric (Arranque) with the
 * game-server stand-in on this machine, and writes a PNG of each screen to target/screenshots/.
 * -Dusuario=NAME first makes an account NAME on the stand-in and stores its login, so the start
 * goes to the main screen instead of the login screen.
 */
public class LaunchMain {

	public static void main(String[] args) {
		// Runs Arranque's tests directly through JUnit and prints the trace of each failure.
		Result r = JUnitCore.runClasses(Arranque.class);
		for (Failure f : r.getFailures())
			System.err.println(f.getTrace());
		// The exit code is 0 only when every test passed; System.exit also ends any threads still
		// running.
		System.exit(r.wasSuccessful() ? 0 : 1);
	}
}
