package slc.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the packaged launcher as a user would, with the slc-cli stand-in and a home of its own.
 */
record Launch(int code, String out, String err) {
	static final Path ROOT = Path.of("").toAbsolutePath();
	static final Path JAR = ROOT.resolve("target/slc-launcher.jar");
	static final Path STAND_IN = ROOT.resolve("stubs/slc-cli");

	static Launch run(Path home, String... args) throws Exception {
		return run(home, List.of(), args);
	}

	static Launch run(Path home, List<String> jvmOptions, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(javaExe(), "-Duser.home=" + home));
		command.addAll(jvmOptions);
		command.addAll(List.of("-jar", JAR.toString()));
		if (!List.of(args).contains("--slc-location")) {
			command.addAll(List.of("--slc-location", STAND_IN.toString()));
		}
		command.addAll(List.of(args));
		return exec(home, command);
	}

	/** Runs a shell command line inside a pseudo terminal of 123 columns. */
	static Launch inTerminal(Path home, String launcherArgs) throws Exception {
		String line = "stty cols 123; " + javaExe() + " -Duser.home=" + home + " -jar " + JAR + " --slc-location "
				+ STAND_IN + " " + launcherArgs;
		return exec(home, List.of("script", "-qec", line, "/dev/null"));
	}

	static Launch exec(Path home, List<String> command) throws IOException, InterruptedException {
		Path out = home.resolve("launch.out");
		Path err = home.resolve("launch.err");
		ProcessBuilder builder = new ProcessBuilder(command).redirectOutput(out.toFile()).redirectError(err.toFile());
		builder.environment().put("HOME", home.toString());
		Process process = builder.start();
		if (!process.waitFor(120, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new AssertionError("launcher did not end: " + command);
		}
		return new Launch(process.exitValue(), Files.readString(out, StandardCharsets.UTF_8),
				Files.readString(err, StandardCharsets.UTF_8));
	}

	static String javaExe() {
		return Path.of(System.getProperty("java.home"), "bin", "java").toString();
	}
}
