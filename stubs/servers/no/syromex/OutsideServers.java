/*
 * Stand-in for the servers outside the app (not available here), all on this machine's port 443
 * over HTTPS: the licence server (string licence_server_url, https://localhost/licence/), the error
 * report receiver (ErrorReporter), the device report receiver (Utils/DeviceReporter) and the
 * program update (string versioncheck_url, https://localhost/program/version, and the program file
 * its version line names). The hosts the code names resolve to this machine through the hosts file
 * next to this file (-Djdk.net.hosts.file). The build makes its certificate with keytool
 * (target/servers/standin.p12) and a trust store with it that the test JVM uses
 * (-Djavax.net.ssl.trustStore); TLS is the host's own (Conscrypt under Robolectric).
 * - The licence server always refuses: {"result":"error","message":"<reason>"} to every request.
 * - The report receivers keep each report's body as a file in target/servers/errorreport/ or
 *   target/servers/devicereport/ and answer 200.
 * - The program update answers one version line, version 2 (the manifest's versionCode is 1), and
 *   serves the program file it names.
 * It runs in the test JVM: the tests that reach a server start and stop it around each test, and
 * Launch starts it for its run.
 */
package no.syromex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OutsideServers {

	public static final File FOLDER = new File("target/servers");
	private static final String VERSION_LINE = "2;https://localhost/program/Sima24.apk\n";
	public static final byte[] PROGRAM = "Sima24 versjon 2 (programfil fra stand-in)".getBytes(StandardCharsets.UTF_8);
	private static final char[] PASSWORD = "standin".toCharArray();

	private static HttpsServer server_;

	public static void start() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(FOLDER, "standin.p12"))) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		server_ = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server_.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server_.createContext("/licence/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				read(exchange);
				String action = exchange.getRequestURI().getPath().substring("/licence/".length());
				answer(exchange, "application/json", "{\"result\":\"error\",\"message\":\"" + refusal(action) + "\"}");
			}
		});
		server_.createContext("/lisens/errorreport/", new Receiver("errorreport"));
		server_.createContext("/lisens/devicereport/", new Receiver("devicereport"));
		server_.createContext("/program/version", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange, "text/plain", VERSION_LINE);
			}
		});
		server_.createContext("/program/Sima24.apk", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
				exchange.sendResponseHeaders(200, PROGRAM.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(PROGRAM);
				}
			}
		});
		server_.start();
	}

	public static void stop() {
		if (server_ != null)
			server_.stop(0);
		server_ = null;
	}

	/**
	 * The reports the receiver (errorreport or devicereport) has kept, oldest first.
	 */
	public static File[] reports(String receiver) {
		File[] files = new File(FOLDER, receiver).listFiles();
		if (files == null)
			return new File[0];
		Arrays.sort(files);
		return files;
	}

	private static String refusal(String action) {
		switch (action) {
		case "activate":
			return "Lisenskoden eller e-postadressen er ikke registrert.";
		case "testlicence":
			return "Denne enheten har allerede hatt en prøvelisens.";
		case "reactivate":
			return "Enheten har ingen aktiv lisens å reaktivere.";
		case "release":
			return "Enheten har ingen lisens å frigjøre.";
		case "licencenumber":
			return "Enheten har ikke noe lisensnummer.";
		default:
			return "Ukjent forespørsel.";
		}
	}

	private static class Receiver implements HttpHandler {

		private final File folder_;

		Receiver(String name) {
			folder_ = new File(FOLDER, name);
		}

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			byte[] body = read(exchange);
			folder_.mkdirs();
			File file = new File(folder_, String.format("%04d.txt", reports(folder_.getName()).length + 1));
			try (OutputStream out = new FileOutputStream(file)) {
				out.write(body);
			}
			answer(exchange, "text/plain", "OK\n");
		}
	}

	private static byte[] read(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int length;
		try (InputStream in = exchange.getRequestBody()) {
			while ((length = in.read(buffer)) >= 0)
				body.write(buffer, 0, length);
		}
		return body.toByteArray();
	}

	private static void answer(HttpExchange exchange, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
