/*
 * Stand-in for the servers the app names (project.example, download.example, ...), not part of
 * the app: a small HTTP file server on 127.0.0.1 that serves the files of one folder by request
 * path, 404 for what is missing. It takes the absolute-form targets that a proxy receives, and
 * start() points the JVM's http.proxyHost and http.proxyPort at it, so no URL in the app changes.
 */
package stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileServer extends Thread {
	private final File root;
	private final ServerSocket server;

	public FileServer(File root) throws IOException {
		this.root = root;
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		setDaemon(true);
	}

	public static FileServer start(File root) throws IOException {
		FileServer fileServer = new FileServer(root);
		fileServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(fileServer.server.getLocalPort()));
		return fileServer;
	}

	public void close() throws IOException {
		server.close();
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				serve(socket);
			} catch (Exception e) {
				// a closed server or a broken connection; the next one is served
			}
		}
	}

	private void serve(Socket socket) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
		String[] request = in.readLine().split(" ");
		for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
		}
		File file = new File(root, URI.create(request[1]).getPath());
		byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
		String status = file.isFile() ? "200 OK" : "404 Not Found";
		String head = "HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
		// headers and body in one write, so that the whole response arrives at once
		byte[] response = new byte[head.length() + body.length];
		System.arraycopy(head.getBytes(StandardCharsets.ISO_8859_1), 0, response, 0, head.length());
		System.arraycopy(body, 0, response, head.length(), body.length);
		OutputStream out = socket.getOutputStream();
		out.write(response);
		out.flush();
	}
}
