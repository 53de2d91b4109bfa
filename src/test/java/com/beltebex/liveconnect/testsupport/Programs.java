/*
 * Starts test programs and tools as child processes and waits for them to end. runJava builds the
 * java command for a project main class and hands it to run, which collects the child's merged
 * output as UTF-8 text in a Result. Helpers build environment maps, read properties files, wait
 * for a local port and delete folder trees.
 */
package com.beltebex.liveconnect.testsupport;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/** Runs the project's programs and outside commands as their own processes. */
public class Programs
{
	public static class Result
	{
		public final int exitCode;
		public final String output;

		Result(int exitCode, String output)
		{
			this.exitCode = exitCode;
			this.output = output;
		}
	}

	/** "java -cp target/classes:target/lib/* mainClass", as the README starts each program. */
	public static List<String> javaCommand(String mainClass)
	{
		Path project = LiveConnectServer.PROJECT;
		return new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				project.resolve("target/classes") + ":" + project.resolve("target/lib") + "/*", mainClass));
	}

	public static Result runJava(Path cwd, Map<String, String> env, String mainClass, String... args) throws Exception
	{
		List<String> command = javaCommand(mainClass);
		command.addAll(Arrays.asList(args));
		return run(cwd, env, command.toArray(new String[0]));
	}

	/** Runs a command to its end (at most two minutes) and returns its exit code and output. */
	public static Result run(Path cwd, Map<String, String> env, String... command) throws Exception
	{
		// Merging error into standard output lets one read drain both, so the child can't stall on
		// a full error pipe.
		ProcessBuilder pb = new ProcessBuilder(command).directory(cwd.toFile()).redirectErrorStream(true);
		if (env != null)
		{
			pb.environment().putAll(env);
		}
		Process process = pb.start();
		InputStream out = process.getInputStream();
		// The read to end of stream comes first, so the two-minute wait starts only after the
		// child has closed its output.
		byte[] output = out.readAllBytes();
		if (!process.waitFor(120, TimeUnit.SECONDS))
		{
			process.destroyForcibly();
			throw new AssertionError("Did not end: " + String.join(" ", command));
		}
		return new Result(process.exitValue(), new String(output, StandardCharsets.UTF_8));
	}

	public static Map<String, String> env(String... keyValues)
	{
		Map<String, String> env = new HashMap<String, String>();
		// Arguments are key, value pairs: env("A", "1", "B", "2") gives {A=1, B=2}; an odd count
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keyValues.length; i += 2)
		{
			env.put(keyValues[i], keyValues[i + 1]);
		}
		return env;
	}

	public static Map<String, String> readProperties(Path file) throws IOException
	{
		Properties props = new Properties();
		try (InputStream in = Files.newInputStream(file))
		{
			props.load(in);
		}
		Map<String, String> map = new HashMap<String, String>();
		for (String key : props.stringPropertyNames())
		{
			map.put(key, props.getProperty(key));
		}
		return map;
	}

	public static void waitForPort(int port, long timeoutMs) throws Exception
	{
		long giveUpAt = System.currentTimeMillis() + timeoutMs;
		while (true)
		{
			// An opened connection means something listens; each failure retries after 100 ms
			// until timeoutMs has passed.
			try (Socket socket = new Socket("127.0.0.1", port))
			{
				return;
			}
			catch (IOException e)
			{
				if (System.currentTimeMillis() > giveUpAt)
				{
					throw new AssertionError("Nothing listens on port " + port);
				}
				Thread.sleep(100);
			}
		}
	}

	public static void deleteTree(Path dir) throws IOException
	{
		if (Files.exists(dir))
		{
			try (Stream<Path> paths = Files.walk(dir))
			{
				// In reverse order a child path comes before its parent, so each folder is already
				// empty when it is deleted; a dir that does not exist is left alone.
				for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator)
				{
					Files.delete(path);
				}
			}
		}
	}
}
