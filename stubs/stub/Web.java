package stub;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the IP reputation service (/info?ip=A) and the plug-in's status page (/status.php?v=V),
 * on 127.0.0.1. Usage: Web port latestVersion flaggedAddress...
 */
public class Web {
	public static HttpServer start(int port, String latest, String... flagged) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", x -> {
			String value = x.getRequestURI().getQuery().replaceFirst(".*?=", "");
			byte[] bytes = (x.getRequestURI().getPath().equals("/info")
					? "{\"ip\":\"" + value + "\",\"bad\":" + Arrays.asList(flagged).contains(value) + "}"
					: value.equals(latest) ? "CURRENT" : "OUTDATED").getBytes();
			x.sendResponseHeaders(200, bytes.length);
			x.getResponseBody().write(bytes);
			x.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
	}
}
