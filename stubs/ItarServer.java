/*
 * Stand-in for IANA's ITAR server, which can't be had here: the JDK's HTTPS server serving one
 * local anchors file at /anchors/anchors.xml, the path that utils.Itar fetches. The file is sent in
 * chunks, without a Content-Length, as a server that streams it does.
 * Use: java stubs/ItarServer.java ADDRESS PORT KEYSTORE.p12 PASSWORD ANCHORS.xml
 * world/start.sh starts it with a certificate for itar.iana.org made by keytool.
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ItarServer {
	public static void main(String[] args) throws Exception {
		char[] password = args[3].toCharArray();
		KeyStore keystore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[2])) {
			keystore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keystore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		Path anchors = Path.of(args[4]);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(args[0], Integer.parseInt(args[1])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/anchors/anchors.xml", exchange -> {
			byte[] body = Files.readAllBytes(anchors);
			exchange.getResponseHeaders().set("Content-Type", "text/xml");
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("listening on https://" + args[0] + ":" + args[1] + "/anchors/anchors.xml");
	}
}
