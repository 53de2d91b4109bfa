/*
 * Runs LiveConnect servers for tests as child processes. prepare builds a run folder under
 * target/test-runs from the project's run folder and writes port and stub settings into its
 * liveconnect.cfg through setSettings. start launches the server in that folder and returns only
 * once the server logs that it is listening and its admin port accepts connections. The returned
 * object then sends JSON requests through core.Client, raw lines or admin commands, reads logs
 * from the run folder, polls them with waitForLog, and ends the process on close. The order is:
 * prepare, any edits to the folder, start, requests, close.
 */
package com.beltebex.liveconnect.testsupport;

import com.beltebex.liveconnect.core.Client;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONObject;

/**
 * Starts the LiveConnect server the way the README does: a copy of the shipped run folder as
 * working folder, the stand-in DBC program, and "java -cp classes:lib/* ...LiveConnect".
 * Settings given here replace those of the shipped liveconnect.cfg.
 */
public class LiveConnectServer implements AutoCloseable
{
	/**
	 * The working folder of the test JVM, so tests must run from the project root for run, stubs
	 * and target to resolve.
	 */
	public static final Path PROJECT = Paths.get("").toAbsolutePath();
	public static final Path STUBS = PROJECT.resolve("stubs/dbc");

	public final Path dir;
	public final int port;
	public final int adminPort;
	public final Process process;

	private LiveConnectServer(Path dir, int port, int adminPort, Process process)
	{
		this.dir = dir;
		this.port = port;
		this.adminPort = adminPort;
		this.process = process;
	}

	/** A fresh copy of the shipped run folder with the settings applied to liveconnect.cfg. */
	public static Path prepare(String name, int port, Map<String, String> settings) throws IOException
	{
		Path dir = PROJECT.resolve("target/test-runs/" + name);
		// Removes the previous run of the same name, so each prepare starts from the shipped files
		// only.
		Programs.deleteTree(dir);
		Files.createDirectories(dir);
		try (Stream<Path> files = Files.walk(PROJECT.resolve("run")))
		{
			// Files.walk lists a folder before its contents, so each target folder exists before
			// files are copied into it.
			for (Path from : (Iterable<Path>) files::iterator)
			{
				// Converted to a string before resolving, so the relative path is rebuilt under
				// dir.
				Path to = dir.resolve(PROJECT.resolve("run").relativize(from).toString());
				if (Files.isDirectory(from))
				{
					Files.createDirectories(to);
				}
				else
				{
					Files.copy(from, to);
				}
			}
		}
		for (String folder : new String[] { "logs", "tmp", "work" })
		{
			Files.createDirectories(dir.resolve(folder));
		}
		Map<String, String> all = new LinkedHashMap<String, String>();
		all.put("port", String.valueOf(port));
		// The admin port is derived from the main port; for example, port 21171 gives admin port
		// 24171.
		all.put("adminPort", String.valueOf(port + 3000));
		// Both the DBC client script and liveconnect_home point at the stub program, and mail and
		// the service manager are off, unless the settings override them.
		all.put("dbc_client_script", STUBS.resolve("liveconnect").toString());
		all.put("liveconnect_home", STUBS.resolve("liveconnect").toString());
		all.put("getlcpidPath", STUBS.resolve("getlcpid").toString());
		all.put("lcmail.enabled", "false");
		all.put("serviceManager.enabled", "false");
		// Added last, so the caller's settings win over these defaults.
		all.putAll(settings);
		setSettings(dir.resolve("liveconnect.cfg"), all);
		return dir;
	}

	public static LiveConnectServer start(String name, int port, Map<String, String> settings, String... args) throws Exception
	{
		return start(prepare(name, port, settings), args);
	}

	/** Starts the server in a prepared folder and waits until it accepts connections. */
	public static LiveConnectServer start(Path dir, String... args) throws Exception
	{
		Map<String, String> cfg = Programs.readProperties(dir.resolve("liveconnect.cfg"));
		// The ports come from liveconnect.cfg even when args name another configuration file, so
		// that file must carry the same ports.
		int port = Integer.parseInt(cfg.get("port"));
		int adminPort = Integer.parseInt(cfg.get("adminPort"));
		List<String> command = new ArrayList<String>(Programs.javaCommand("com.beltebex.liveconnect.LiveConnect"));
		command.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(command).directory(dir.toFile())
				.redirectErrorStream(true).redirectOutput(dir.resolve("console.log").toFile());
		pb.environment().put("DIR", dir.toString());
		LiveConnectServer server = new LiveConnectServer(dir, port, adminPort, pb.start());
		// The process output goes to console.log, which waitForLog appends to its failure
		// messages.
		server.waitForLog("Waiting for connection on port " + port, 30000);
		// The admin port is checked as well as the log line, so admin calls made right after start
		// can connect.
		Programs.waitForPort(adminPort, 10000);
		return server;
	}

	/** Replaces or appends key=value lines of a properties file. */
	public static void setSettings(Path file, Map<String, String> settings) throws IOException
	{
		List<String> lines = new ArrayList<String>(Files.readAllLines(file, StandardCharsets.ISO_8859_1));
		for (Map.Entry<String, String> setting : settings.entrySet())
		{
			String line = setting.getKey() + "=" + setting.getValue();
			// index ends at the last matching line, so with duplicate keys only the last one is
			// replaced. A line written with spaces around = does not match, and the setting is
			// appended instead.
			int index = -1;
			for (int i = 0; i < lines.size(); i++)
			{
				if (lines.get(i).startsWith(setting.getKey() + "="))
				{
					index = i;
				}
			}
			if (index >= 0)
			{
				lines.set(index, line);
			}
			else
			{
				lines.add(line);
			}
		}
		// ISO-8859-1 maps every byte to one character, so bytes outside ASCII survive the read and
		// the write unchanged.
		Files.write(file, lines, StandardCharsets.ISO_8859_1);
	}

	/** Sends one request through core.Client, as a web server would. */
	public JSONObject send(String sessionId, JSONObject request, boolean newProcess) throws IOException
	{
		// Each call opens a new Client with 60 as its timeout argument and passes newProcess
		// through to processRequest.
		return new Client("127.0.0.1", port, sessionId, null, 60).processRequest(request, newProcess);
	}

	public JSONObject send(String sessionId, String request) throws IOException
	{
		return send(sessionId, new JSONObject(request), false);
	}

	/** Sends one raw line to a port and returns the first line of the answer (null when closed). */
	public static String sendLine(int port, String line) throws IOException
	{
		try (Socket socket = new Socket("127.0.0.1", port))
		{
			socket.setSoTimeout(60000);
			socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
			socket.getOutputStream().flush();
			return new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
		}
	}

	/** Sends commands to the admin port on one connection and returns one reply line per command. */
	public List<String> admin(String... commands) throws IOException
	{
		List<String> replies = new ArrayList<String>();
		try (Socket socket = new Socket("127.0.0.1", adminPort))
		{
			socket.setSoTimeout(20000);
			java.io.PrintWriter out = new java.io.PrintWriter(socket.getOutputStream(), true);
			java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream()));
			for (String command : commands)
			{
				out.println(command);
				// Reads exactly one line per command before sending the next, so a command that
				// answers with several lines shifts the later replies. readLine gives null once
				// the server closes the connection.
				replies.add(in.readLine());
			}
		}
		return replies;
	}

	public String activityLog() throws IOException
	{
		return log("logs/liveconnect-" + port + ".log");
	}

	public String transactionLog() throws IOException
	{
		return log("logs/liveconnect-transaction-" + port + ".log");
	}

	public String log(String relativePath) throws IOException
	{
		Path file = dir.resolve(relativePath);
		// A missing file reads as an empty string, so polling can start before the server creates
		// its log.
		return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
	}

	/** Waits until the activity log contains the text. */
	public void waitForLog(String text, long timeoutMs) throws Exception
	{
		waitForLog("logs/liveconnect-" + port + ".log", text, timeoutMs);
	}

	public void waitForLog(String relativePath, String text, long timeoutMs) throws Exception
	{
		long giveUpAt = System.currentTimeMillis() + timeoutMs;
		while (!log(relativePath).contains(text))
		{
			if (System.currentTimeMillis() > giveUpAt)
			{
				throw new AssertionError("Not in " + relativePath + " within " + timeoutMs + " ms: " + text + "\n" + log("console.log"));
			}
			// Reads the log again before failing, since the server may have written the text just
			// before it ended.
			if (!process.isAlive() && !log(relativePath).contains(text))
			{
				throw new AssertionError("The server ended (" + process.exitValue() + ") before logging: " + text + "\n" + log("console.log"));
			}
			Thread.sleep(100);
		}
	}

	@Override
	public void close() throws Exception
	{
		process.destroy();
		// Kills the process by force only when the normal termination takes more than ten seconds.
		if (!process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS))
		{
			process.destroyForcibly().waitFor();
		}
	}
}
