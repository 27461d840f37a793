// Stand-in for the shop's servers (config API, downloads, pictures): an HTTP server on this
// machine that answers GET and POST for any host with the file at the request's path under
// a folder. The app reaches it as its proxy (http.proxyHost/http.proxyPort); each request is
// printed and kept in requests as "METHOD path body".
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShopServer implements HttpHandler {
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	private final File root;
	private final HttpServer server;

	public ShopServer(File root, int port) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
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

	/** java -cp target/classes shop.ShopServer FOLDER PORT */
	public static void main(String[] args) throws IOException {
		new ShopServer(new File(args[0]), Integer.parseInt(args[1]));
	}
}
