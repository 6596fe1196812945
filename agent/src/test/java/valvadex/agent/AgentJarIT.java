package valvadex.agent;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import example.ExampleApp;
import stubs.CollectorServer;

/**
 * The built agent jar run as a user runs it: the collection server stand-in, the example started
 * with -javaagent (premain) and another example the agent is attached to (agentmain). Ports are
 * chosen free at run time, from -Dit.port.base on when it is given.
 */
public class AgentJarIT {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The children run on the same Java installation as the test.
	 */
	static final String JAVA = System.getProperty("java.home") + "/bin/java";
	/**
	 * Set with -Dagent.jar, otherwise the jar under target.
	 */
	static final String AGENT = new File(System.getProperty("agent.jar", "target/valvadex.agent.jar")).getAbsolutePath();
	/**
	 * Milliseconds that await, awaitLog and get each allow before failing.
	 */
	static final long WAIT = 60000;

	/**
	 * Guarded by its own monitor: the collector thread adds lines and calls notifyAll, and await
	 * reads and waits on the same object.
	 */
	static final List<String> lines = new ArrayList<String>();
	static final List<Process> processes = new ArrayList<Process>();
	/**
	 * 0 means the system picks any free port; a base given with -Dit.port.base makes freePort try
	 * numbers upward from it.
	 */
	static int nextPort = Integer.getInteger("it.port.base", 0);
	static int serverPort;
	static int httpPort;
	static File home;

	@BeforeClass
	public static void startServerAndExample() throws Exception {
		serverPort = freePort();
		Process server = start(null, "-cp", AGENT + File.pathSeparator + jarOf(CollectorServer.class),
				"stubs.CollectorServer", Integer.toString(serverPort));
		collect(server.getInputStream());
		await("collection server stand-in on");

		home = home("premain");
		httpPort = freePort();
		start(new File(home, "example.out"), "-javaagent:" + AGENT, "-Dvalvadex.home=" + home,
				"-Dvalvadex.name=premain-it", "-jar", jarOf(ExampleApp.class), Integer.toString(httpPort));
	}

	@AfterClass
	public static void stop() throws InterruptedException {
		for (Process p : processes) {
			// Each child is destroyed and then waited for, so it has exited before the class rule
			// deletes the temporary folder.
			p.destroy();
			p.waitFor();
		}
	}

	@Test
	public void premainSendsTheBootPackAndWritesItsLog() throws Exception {
		await("HELLO oid=\\S*\\(premain-it\\)");
		await("ParamPack type=256 oid=\\S*\\(premain-it\\) .*java.version=");
		awaitLog(home, "valvadex.boot.start = premain");
	}

	@Test
	public void webTransactionArrivesWithItsSqlSteps() throws Exception {
		get(httpPort, "/sql?id=7");
		await("ProfilePack oid=\\S*\\(premain-it\\) .* sql=2 .*Sql\\(");
	}

	@Test
	public void attachBootsTheAgentWithJsonOptions() throws Exception {
		File home2 = home("attach");
		int port = freePort();
		// Started without -javaagent, and get retries until the page answers, so the JVM is up
		// before the attach.
		start(new File(home2, "example.out"), "-jar", jarOf(ExampleApp.class), Integer.toString(port));
		get(port, "/hello");
		// The attach API lists JVMs by display name, which for -jar ends with the jar path and its
		// arguments, so the port tells this example apart from the premain one.
		VirtualMachine vm = VirtualMachine.attach(pidOf("example.jar " + port));
		try {
			// The agent options are a JSON object giving this example's home and name.
			vm.loadAgent(AGENT, "{\"valvadex.home\":\"" + home2 + "\",\"valvadex.name\":\"attach-it\"}");
		} finally {
			vm.detach();
		}
		await("ParamPack type=256 oid=\\S*\\(attach-it\\) .*java.version=");
		awaitLog(home2, "valvadex.boot.start = agentmain");
	}

	static File home(String name) throws IOException {
		File dir = tmp.newFolder(name);
		String conf = "valvadex.server.host=127.0.0.1\nvalvadex.server.port=" + serverPort
				+ "\nboot_wait_time=0\n_enable_boot_scan=false\ncypher_level=0\n";
		Files.write(new File(dir, "valvadex.conf").toPath(), conf.getBytes("UTF-8"));
		return dir;
	}

	/**
	 * Waits until the agent's log under home/logs holds the text: the agent writes it after the
	 * boot pack is sent.
	 */
	static void awaitLog(File home, String text) throws Exception {
		long end = System.currentTimeMillis() + WAIT;
		while (true) {
			File[] logs = new File(home, "logs").listFiles();
			// listFiles returns null until the logs folder exists, and the loop condition allows
			// for that.
			for (int i = 0; logs != null && i < logs.length; i++) {
				if (new String(Files.readAllBytes(logs[i].toPath()), "UTF-8").contains(text))
					return;
			}
			if (System.currentTimeMillis() > end)
				fail("no log file in " + home + "/logs holds " + text);
			Thread.sleep(200);
		}
	}

	static Process start(File out, String... args) throws IOException {
		List<String> cmd = new ArrayList<String>();
		cmd.add(JAVA);
		for (String a : args)
			cmd.add(a);
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		if (out != null)
			pb.redirectOutput(out);
		Process p = pb.start();
		processes.add(p);
		return p;
	}

	/**
	 * A daemon thread, so an output stream that is never closed cannot keep the test JVM running.
	 * A read error ends the thread quietly.
	 */
	static void collect(final InputStream in) {
		Thread t = new Thread() {
			public void run() {
				BufferedReader r = new BufferedReader(new InputStreamReader(in));
				try {
					String s;
					while ((s = r.readLine()) != null) {
						synchronized (lines) {
							lines.add(s);
							lines.notifyAll();
						}
					}
				} catch (IOException e) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	static void await(String regex) throws InterruptedException {
		Pattern p = Pattern.compile(regex);
		long end = System.currentTimeMillis() + WAIT;
		synchronized (lines) {
			while (true) {
				// The whole list is rescanned after each wake, so a line printed before await was
				// called also counts.
				for (String s : lines) {
					if (p.matcher(s).find())
						return;
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					fail("the stand-in printed no line matching " + regex + ":\n" + String.join("\n", lines));
				// wait releases the lock so the collector can add lines. It returns on the
				// collector's notifyAll or when the time left runs out.
				lines.wait(left);
			}
		}
	}

	/**
	 * Waits until the example serves the page.
	 */
	static void get(int port, String path) throws Exception {
		long end = System.currentTimeMillis() + WAIT;
		while (true) {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
				// A connection refused before the example listens throws IOException. The call is
				// then retried every 200 ms until WAIT has passed.
				c.getInputStream().close();
				return;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(200);
			}
		}
	}

	static String pidOf(String command) {
		for (VirtualMachineDescriptor d : VirtualMachine.list()) {
			if (d.displayName().endsWith(command))
				return d.id();
		}
		throw new AssertionError("no JVM runs " + command);
	}

	static String jarOf(Class<?> c) throws Exception {
		// The path of the jar or folder the class was loaded from. Going through toURI turns
		// encoded characters such as %20 back into a usable file path.
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	static int freePort() throws IOException {
		while (true) {
			// With a base, each call takes the next number and skips numbers already bound. With
			// no base, port 0 lets the system choose.
			int want = nextPort == 0 ? 0 : nextPort++;
			try (ServerSocket s = new ServerSocket(want, 1, InetAddress.getByName("127.0.0.1"))) {
				// The socket is closed on return, which frees the port for the child that will
				// bind it.
				return s.getLocalPort();
			} catch (IOException e) {
				// A failed bind on a chosen number moves on to the next one; a failure with port 0
				// has nothing else to try and is thrown.
				if (want == 0)
					throw e;
			}
		}
	}
}
