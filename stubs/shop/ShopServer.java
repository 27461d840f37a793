// Stand-in for the shop's servers (config API, downloads, pictures): an HTTP server on this
// machine that answers GET and POST for any host with the file at the request's path under
// a folder. The app reaches it as its proxy (http.proxyHost/http.proxyPort); each request is
// printed and kept in requests as "METHOD path body". Its tunnel (https.proxyHost/Port) keeps
// each "CONNECT host:port" and answers the same over TLS with a key that keytool makes for
// *.exampleshop.example; clients trust it through tls.
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ShopServer implements HttpHandler {
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	private final File root;
	private final HttpServer server;
	private final HttpsServer secure;
	private final ServerSocket tunnel;
	public static SSLContext tls;

	public ShopServer(File root, int port) throws Exception {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
		if (tls == null)
			tls = makeTls();
		secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(tls));
		secure.createContext("/", this);
		secure.start();
		tunnel = new ServerSocket(port == 0 ? 0 : port + 1, 0, InetAddress.getByName("127.0.0.1"));
		new Thread(this::tunnel).start();
	}

	/** the key is made once, for every server in this JVM */
	private static SSLContext makeTls() throws Exception {
		File keys = new File(Files.createTempDirectory("shop").toFile(), "shop.p12");
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keyalg", "RSA", "-dname", "CN=exampleshop.example", "-ext",
				"SAN=dns:*.exampleshop.example", "-keystore", keys.getPath(), "-storepass",
				"shopshop").inheritIO().start().waitFor();
		KeyStore store = KeyStore.getInstance(keys, "shopshop".toCharArray());
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("PKIX");
		keyManagers.init(store, "shopshop".toCharArray());
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
		trustManagers.init(store);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		return context;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public int getTunnelPort() {
		return tunnel.getLocalPort();
	}

	public void stop() throws IOException {
		server.stop(0);
		secure.stop(0);
		tunnel.close();
	}

	private void tunnel() {
		try {
			while (true) {
				Socket client = tunnel.accept();
				InputStream in = client.getInputStream();
				StringBuilder head = new StringBuilder();
				for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0;)
					head.append((char) c);
				String request = head.substring(0, Math.max(0, head.indexOf(" HTTP/")));
				System.out.println("ShopServer: " + request);
				requests.add(request);
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
				Socket https = new Socket("127.0.0.1", secure.getAddress().getPort());
				pipe(in, https.getOutputStream());
				pipe(https.getInputStream(), client.getOutputStream());
			}
		} catch (IOException e) {
		}
	}

	private static void pipe(InputStream in, OutputStream out) {
		new Thread(() -> {
			try {
				in.transferTo(out);
				out.close();
			} catch (IOException e) {
			}
		}).start();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String request = exchange.getRequestMethod() + " " + path + " "
				+ new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		System.out.println("ShopServer: " + request);
		requests.add(request);
		File file = new File(root, path);
		byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
		exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** java -cp target/classes shop.ShopServer FOLDER PORT (its tunnel on PORT + 1) */
	public static void main(String[] args) throws Exception {
		new ShopServer(new File(args[0]), Integer.parseInt(args[1]));
	}
}
