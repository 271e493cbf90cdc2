// Stand-in for the game's score server, which is not rebuilt here: it listens on the loopback
// port given on the command line, answers 200 to /u.asp and prints the name, score and table of
// each score it receives. Point the game at it with -Dhttp.proxyHost and -Dhttp.proxyPort.
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import com.sun.net.httpserver.HttpServer;

public class ScoreServer {
	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
			Integer.parseInt(args[0])), 0);
		server.createContext("/u.asp", exchange -> {
			String name = "", score = "", table = "";
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : (query == null ? "" : query).split("&")) {
				String value = URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8");
				if (pair.startsWith("n=")) {
					name = value;
				} else if (pair.startsWith("s=")) {
					score = value;
				} else if (pair.startsWith("t=")) {
					table = value;
				}
			}
			System.out.println("name=" + name + " score=" + score + " table=" + table);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}
}
