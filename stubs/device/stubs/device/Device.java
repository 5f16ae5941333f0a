/*
 * Stand-in for the phone: starts the app under Robolectric (which stands in for Android) and
 * carries out a script of a person's actions on it (see DeviceRun for the script language).
 * Usage: java -classpath <test classpath> stubs.device.Device [SCRIPT]
 * (mvn -B -q test-compile exec:exec -Dscript=SCRIPT). Screens go to -Dshots=DIR (default: the
 * working directory). Exit code 0 when the script ran, 1 on a failure or crash.
 */
package stubs.device;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Device {

	public static void main(String[] args) {
		String script = args.length > 0 ? args[0].trim() : "";
		System.setProperty("device.script", script);
		Result result = new JUnitCore().run(DeviceRun.class);
		for (Failure f : result.getFailures()) {
			System.out.println("!! " + f.getMessage());
			Throwable t = f.getException();
			// the sandbox loads its own DeviceRun, so the class is told by name
			if (!t.getClass().getName().equals(DeviceRun.ScriptError.class.getName())) {
				t.printStackTrace(System.out);
			}
		}
		System.out.flush();
		// the app's own threads may still be alive: the run is over either way
		System.exit(result.wasSuccessful() && result.getRunCount() == 1 ? 0 : 1);
	}
}
