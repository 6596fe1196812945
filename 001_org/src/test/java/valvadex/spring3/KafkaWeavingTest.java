/*
 * Checks that a weaving jar built from this module's compiled classes changes the real
 * kafka-clients KafkaProducer. The test writes the jar under a temporary valvadex.home and loads
 * the weaving packages. It then builds a producer in KafkaLoader, the only loader that weaves the
 * producer class, and sends a record inside a transaction. Last, it checks the profile for an
 * outgoing-call step keyed by the topic hash and reads the trace headers back from the record.
 */
package valvadex.spring3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import valvadex.agent.ClassDesc;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.asm.weaving.WeaveMain;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.Step;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;

/**
 * This package, dropped as a jar into valvadex.home/weaving, is woven into the real KafkaProducer
 * (from kafka-clients, in a loader of its own): a send with no broker becomes an outgoing-call step
 * named by the topic, and the record carries the trace headers.
 */
public class KafkaWeavingTest {
	/**
	 * The resource name has three uses: it is an entry name in the weaving jar, it is used to find
	 * the kafka-clients jar, and it marks the one class that KafkaLoader weaves.
	 */
	static final String PRODUCER = "org/apache/kafka/clients/producer/KafkaProducer.class";

	@Test
	public void sendIsAnOutgoingCallStepAndTheRecordCarriesTheTraceHeaders() throws Exception {
		File home = Files.createTempDirectory("weaving").toFile();
		writePackage(new File(home, "weaving/kafka.jar"));
		// The property is set before WeaveMain.load(), so the load finds the jar written under
		// home/weaving.
		System.setProperty("valvadex.home", home.getPath());
		WeaveMain.load();

		ClassLoader kafka = new KafkaLoader(getClass().getClassLoader());
		Properties p = new Properties();
		// Port 0 gave a free port that is closed again, so no broker answers at this address.
		p.put("bootstrap.servers", "127.0.0.1:" + closedPort());
		// Keeps the producer's wait for metadata to 100 ms, so the send returns quickly with no
		// broker.
		p.put("max.block.ms", "100");
		Class<?> ser = kafka.loadClass("org.apache.kafka.common.serialization.StringSerializer");
		// The serializer is passed as a Class loaded by KafkaLoader, so it belongs to the same
		// loader as the producer that uses it.
		p.put("key.serializer", ser);
		p.put("value.serializer", ser);
		Class<?> kp = kafka.loadClass("org.apache.kafka.clients.producer.KafkaProducer");
		Class<?> rc = kafka.loadClass("org.apache.kafka.clients.producer.ProducerRecord");
		Object producer = kp.getConstructor(Properties.class).newInstance(p);
		Object record = rc.getConstructor(String.class, Object.class, Object.class).newInstance("orders", "k", "v");

		TraceContext ctx = TxTrace.startTx("kafka-job");
		// The caller header is expected to start with this value, "77,".
		ctx.mtid = 77;
		try {
			kp.getMethod("send", rc).invoke(producer, record);
			// The step's url is the int hash of the topic name, not the topic text.
			assertTrue(hasHttpcStep(ctx.profile.getSteps(), HashUtil.hash("orders")));
		} finally {
			TxTrace.endTx(ctx, null);
			// Runs even when the assertion fails; Duration.ZERO closes without waiting for pending
			// sends.
			kp.getMethod("close", Duration.class).invoke(producer, Duration.ZERO);
		}
		Map<String, String> headers = new HashMap<String, String>();
		// Headers are read by reflection because their classes come from KafkaLoader, not from the
		// test's loader.
		for (Object h : (Iterable<?>) rc.getMethod("headers").invoke(record)) {
			Method key = h.getClass().getMethod("key");
			Method value = h.getClass().getMethod("value");
			headers.put((String) key.invoke(h), new String((byte[]) value.invoke(h)));
		}
		assertEquals(TraceContext.transferPOID(), headers.get(ConfMTrace._trace_mtrace_poid_key));
		assertEquals(ctx.transferSPEC_URL1(), headers.get(ConfMTrace._trace_mtrace_spec_key1));
		assertTrue(headers.get(ConfMTrace._trace_mtrace_caller_key).startsWith("77,"));
	}

	private static boolean hasHttpcStep(Step[] steps, int url) {
		for (Step s : steps) {
			if (s instanceof HttpcStepX && ((HttpcStepX) s).url == url)
				return true;
		}
		return false;
	}

	/** This module's classes as a weaving jar (the weaving KafkaProducer and KafkaProfile). */
	private static void writePackage(File jar) throws Exception {
		jar.getParentFile().mkdirs();
		// The directory or jar that holds KafkaProfile also holds this module's weaving
		// KafkaProducer, under the same path as the real one.
		File classes = new File(KafkaProfile.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar));
		try {
			for (String name : new String[] { PRODUCER, "valvadex/spring3/KafkaProfile.class" }) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(FileUtil.readAll(new File(classes, name)));
			}
		} finally {
			zip.close();
		}
	}

	private static int closedPort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		s.close();
		// The number is read after close; the port stays free, so connections to it are refused.
		return s.getLocalPort();
	}

	/**
	 * Loads kafka-clients' classes itself and weaves the producer as the agent's transformer does;
	 * the package's other classes are added to it by the weaving.
	 */
	static class KafkaLoader extends URLClassLoader {
		KafkaLoader(ClassLoader parent) throws Exception {
			super(new URL[] { kafkaJar(parent) }, parent);
		}

		static URL kafkaJar(ClassLoader parent) throws Exception {
			// Only a jar URL counts, which skips this module's own KafkaProducer in a classes
			// directory. For example, "jar:file:/x/kafka-clients.jar!/org/..." has the path
			// "file:/x/kafka-clients.jar!/org/...", which is cut at "!/" to
			// "file:/x/kafka-clients.jar".
			Enumeration<URL> all = parent.getResources(PRODUCER);
			while (all.hasMoreElements()) {
				URL u = all.nextElement();
				if ("jar".equals(u.getProtocol()))
					return new URL(u.getPath().substring(0, u.getPath().indexOf("!/")));
			}
			throw new IllegalStateException("no kafka-clients");
		}

		protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			Class<?> c = findLoadedClass(name);
			if (c != null)
				return c;
			if (!name.startsWith("org.apache.kafka."))
				return super.loadClass(name, resolve);
			// Kafka classes other than the producer are defined here rather than by the parent, so
			// they share one loader with the woven producer.
			if (!(name.replace('.', '/') + ".class").equals(PRODUCER))
				return findClass(name);
			try {
				// findResource searches only this loader's URL, the kafka-clients jar, so the
				// bytes are the real producer, not the weaving class.
				InputStream in = findResource(PRODUCER).openStream();
				byte[] b = FileUtil.readAll(in);
				in.close();
				ClassReader cr = new ClassReader(b);
				ClassDesc d = new ClassDesc();
				d.name = cr.getClassName();
				d.superName = cr.getSuperName();
				d.interfaces = cr.getInterfaces();
				// ClassDesc gets only the name, super name and interfaces read from the header,
				// which is the part of the descriptor this test fills.
				b = WeaveMain.weaving(this, b, d);
				return defineClass(name, b, 0, b.length);
			} catch (Exception e) {
				throw new ClassNotFoundException(name, e);
			}
		}
	}
}
