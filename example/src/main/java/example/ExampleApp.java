/*
 * Starts an in-memory H2 database behind a HikariCP pool and a Jetty server on one port, then
 * answers each GET with one text line built by one or more small workloads. main sets the static
 * port and pool before the server starts, and doGet, sql and call read them afterwards. call
 * requests this same server, so it works only once the server is listening.
 */
package example;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

/**
 * A short web program to run under the agent. Pages: /sql (H2 through a HikariCP pool),
 * /call (an HTTP call back to /hello), /work (a plain method, for hook_method_patterns),
 * /all (the three in one request), /kafka (a Kafka send with no broker), /fail (an exception)
 * and /hello.
 */
public class ExampleApp extends HttpServlet {
	/**
	 * Set once by main. call builds its loopback URL from it.
	 */
	static int port;
	static HikariDataSource pool;

	public static void main(String[] args) throws Exception {
		// If there is a first argument, it must be a number. Otherwise parseInt throws and nothing
		// starts.
		port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HikariConfig hc = new HikariConfig();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database and its table alive while no pooled
		// connection is open.
		hc.setJdbcUrl("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
		pool = new HikariDataSource(hc);
		try (Connection c = pool.getConnection(); Statement st = c.createStatement()) {
			st.execute("CREATE TABLE item(id INT PRIMARY KEY, name VARCHAR(40))");
		}
		Server server = new Server(port);
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.addServlet(ExampleApp.class, "/*");
		server.setHandler(ctx);
		server.start();
		System.out.println("example listening on " + port);
		server.join();
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
		String page = req.getRequestURI();
		String out;
		try {
			// These are prefix tests, so a path such as /sql2 is also handled as /sql.
			if (page.startsWith("/sql")) {
				out = sql(req.getParameter("id"));
			} else if (page.startsWith("/call")) {
				out = call("/hello");
			} else if (page.startsWith("/work")) {
				out = work(20);
			} else if (page.startsWith("/all")) {
				// Runs the three workloads in order in one request. If any of them fails, the
				// whole reply is lost.
				out = sql(req.getParameter("id")) + "/ " + call("/hello") + " / " + work(20);
			} else if (page.startsWith("/kafka")) {
				out = kafka();
			} else if (page.startsWith("/fail")) {
				throw new IllegalStateException("failed on purpose");
			} else {
				out = "hello";
			}
		} catch (IOException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		res.setContentType("text/plain");
		res.getWriter().println(out);
	}

	static String sql(String id) throws Exception {
		// A missing id means 1. An id that is not a number throws NumberFormatException, which
		// doGet passes on.
		int n = id == null ? 1 : Integer.parseInt(id);
		try (Connection c = pool.getConnection()) {
			// MERGE with KEY(id) inserts or replaces row n, so asking twice for the same id still
			// leaves one row.
			try (PreparedStatement ps = c.prepareStatement("MERGE INTO item KEY(id) VALUES(?, ?)")) {
				ps.setInt(1, n);
				ps.setString(2, "item" + n);
				ps.executeUpdate();
			}
			try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT id, name FROM item")) {
				StringBuilder sb = new StringBuilder();
				while (rs.next()) {
					// Each row becomes "id=name ". After ids 1 and 2 the text is "1=item1 2=item2
					// ", with a trailing space.
					sb.append(rs.getInt(1)).append('=').append(rs.getString(2)).append(' ');
				}
				return sb.toString();
			}
		}
	}

	static String call(String path) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		try (InputStream in = con.getInputStream()) {
			byte[] b = new byte[256];
			// A single read of at most 256 bytes. read gives -1 on an empty body, and Math.max
			// turns that into 0. For /hello the result is "200 hello".
			int len = in.read(b);
			return con.getResponseCode() + " " + new String(b, 0, Math.max(len, 0)).trim();
		}
	}

	static String work(long ms) throws InterruptedException {
		Thread.sleep(ms);
		return "worked " + ms + " ms";
	}

	static String kafka() {
		Properties p = new Properties();
		p.put("bootstrap.servers", "127.0.0.1:9092");
		// Limits how long the producer blocks waiting for broker metadata, so with no broker the
		// send fails after about half a second instead of hanging.
		p.put("max.block.ms", "500");
		try (KafkaProducer<String, String> producer = new KafkaProducer<>(p, new StringSerializer(), new StringSerializer())) {
			producer.send(new ProducerRecord<>("example-topic", "key", "value")).get(1, TimeUnit.SECONDS);
			return "sent";
		} catch (Exception e) {
			return "not sent: " + e;
		}
	}
}
