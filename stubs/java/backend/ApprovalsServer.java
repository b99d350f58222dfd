/*
 * Stand-in for the app's OData back-end: serves an ApprovalsService over HTTP on the loopback address
 * with the JDK's HTTP server, at http://127.0.0.1:<port>/approvals.
 * Command: java backend.ApprovalsServer <data file> <port>
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public final class ApprovalsServer {

	private static final String PATH = "/approvals";

	private final HttpServer server;

	private ApprovalsServer(HttpServer server) {
		this.server = server;
	}

	public static void main(String[] args) {
		if (args.length != 2) {
			System.err.println("usage: java backend.ApprovalsServer <data file> <port>");
			System.exit(2);
		}
		ApprovalsService service;
		try (Reader reader = new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.UTF_8)) {
			service = new ApprovalsService(reader, new Date());
		} catch (IOException e) {
			System.err.println("cannot read " + args[0] + ": " + e.getMessage());
			System.exit(1);
			return;
		}
		System.out.println("Approvals service stand-in at " + start(service, Integer.parseInt(args[1])).getServiceUrl());
	}

	/** Starts serving on the loopback address; port 0 takes a free port. */
	public static ApprovalsServer start(final ApprovalsService service, int port) {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
			final ApprovalsServer result = new ApprovalsServer(server);
			service.serviceRoot = result.getServiceUrl();
			server.createContext(PATH, new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					try (InputStream body = exchange.getRequestBody()) {
						while (body.read() >= 0) {
							// the decisions carry their parameters in the query; a body is ignored
						}
					}
					String path = exchange.getRequestURI().getRawPath(); // "/approvalsX" stays whole: not found
					path = path.equals(PATH) || path.startsWith(PATH + "/") ? path.substring(PATH.length()) : path;
					ApprovalsService.Response response = service.handle(exchange.getRequestMethod(), path,
							exchange.getRequestURI().getRawQuery());
					exchange.getResponseHeaders().set("Content-Type", response.contentType);
					exchange.getResponseHeaders().set("DataServiceVersion", "2.0");
					exchange.sendResponseHeaders(response.status, response.body.length);
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(response.body);
					}
				}
			});
			server.start();
			return result;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String getServiceUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	public void stop() {
		server.stop(0);
	}
}
