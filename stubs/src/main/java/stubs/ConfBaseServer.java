package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * A stand-in for the base configuration server the agent's ConfBaseClientThread talks to
 * (confbase_enabled, confbase_host, confbase_port, confbase_id). The real server belongs to the
 * product's maker and cannot be had; this one serves a single properties file to every id.
 *
 * Protocol: the agent sends its confbase_id and a newline (UTF-8); the server answers with the
 * bytes of the properties file, read again on every request, and closes the connection.
 *
 * Usage: java stubs.ConfBaseServer <port> <propertiesFile>
 */
public class ConfBaseServer {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("usage: java stubs.ConfBaseServer <port> <propertiesFile>");
			return;
		}
		int port = Integer.parseInt(args[0]);
		File file = new File(args[1]);
		ServerSocket server = new ServerSocket(port);
		System.out.println("confbase stand-in on port " + port + " serving " + file.getAbsolutePath());
		while (true) {
			Socket socket = server.accept();
			try {
				socket.setSoTimeout(10000);
				String id = readLine(socket.getInputStream());
				byte[] body = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
				OutputStream out = socket.getOutputStream();
				out.write(body);
				out.flush();
				System.out.println("id=" + id + " from " + socket.getRemoteSocketAddress() + ": " + body.length + " bytes");
			} catch (Exception e) {
				System.out.println(socket.getRemoteSocketAddress() + ": " + e);
			} finally {
				socket.close();
			}
		}
	}

	private static String readLine(InputStream in) throws Exception {
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0 && b != '\n') {
			buff.write(b);
		}
		return new String(buff.toByteArray(), "UTF-8").trim();
	}
}
