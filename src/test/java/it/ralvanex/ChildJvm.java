package it.ralvanex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A program of the test class path run in its own JVM, as its users start it, on a display of its own (Xvfb). */
public final class ChildJvm {

	private ChildJvm() {
	}

	/**
	 * Runs java with the test class path and the args (JVM options, main class, its arguments) on a new Xvfb display,
	 * its output and errors into out; the exit value, or null when it has not ended within the seconds (it is killed).
	 */
	public static Integer underXvfb(Path out, int seconds, String... args) throws Exception {
		Process xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-nolisten", "tcp", "-screen", "0", "1024x768x24")
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		try {
			String display = new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
			List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
			command.addAll(List.of(args));
			ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out.toFile());
			pb.environment().put("DISPLAY", ":" + display);
			Process p = pb.start();
			boolean exited = p.waitFor(seconds, TimeUnit.SECONDS);
			p.destroyForcibly();
			return exited ? p.exitValue() : null;
		} finally {
			xvfb.destroy();
			xvfb.waitFor();
		}
	}
}
