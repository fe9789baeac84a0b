/*
 * Stand-in for the game's server (not to be had here): the resolver that names the map server,
 * and the map server that answers a region package built from the region sources it holds in
 * stubs/regions. It gives out session ids and keeps the region record a client uploads, to hand
 * it back as that region's "save" entry. The MIDlet reaches it as its HTTP proxy:
 *
 *   java -cp target/classes server.MapServer PORT stubs/regions
 *   (and the MIDlet with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT)
 *
 * It answers by the path of the requested URL: /wans/resolve2 is the resolver, /map the map
 * server (the region id ends the URL's query, as the game writes it).
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import tools.PackTool;

public final class MapServer implements HttpHandler {

	private final File regions;
	private int lastSession = 0;
	// session id -> (region id -> the region record the client uploaded)
	private final Map<Integer, Map<Integer, byte[]>> records = new HashMap<Integer, Map<Integer, byte[]>>();

	public MapServer(File regions) {
		this.regions = regions;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}

	public static HttpServer start(int port, File regions) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", new MapServer(regions));
		http.start();
		return http;
	}

	public void handle(HttpExchange exchange) throws IOException {
		byte[] answer;
		if (exchange.getRequestURI().getPath().startsWith("/wans/resolve2")) {
			exchange.getResponseHeaders().add("wansaddr", "http://maps.example/map?region=");
			answer = new byte[0];
		} else {
			String query = exchange.getRequestURI().getQuery();
			int region = Integer.parseInt(query.substring(query.indexOf('=') + 1, query.indexOf('&')));
			answer = answer(region, new DataInputStream(exchange.getRequestBody()));
		}
		exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	/**
	 * Reads the client's session id, the region it holds and that region's record; answers the
	 * session id and the package of the region asked for.
	 */
	synchronized byte[] answer(int region, DataInputStream request) throws IOException {
		int session = request.readInt();
		if (!records.containsKey(session)) {
			session = ++lastSession;
			records.put(session, new HashMap<Integer, byte[]>());
		}
		int held = request.readShort();
		if (held != -1) {
			ByteArrayOutputStream record = new ByteArrayOutputStream();
			byte[] buffer = new byte[256];
			for (int n; (n = request.read(buffer)) != -1;) {
				record.write(buffer, 0, n);
			}
			records.get(session).put(held, record.toByteArray());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(session);
		File source = new File(regions, region + ".txt");
		byte[] body;
		byte status = 0;
		if (source.exists()) {
			body = PackTool.body(PackTool.compile(source), records.get(session).get(region));
		} else {
			status = 1;
			ByteArrayOutputStream message = new ByteArrayOutputStream();
			new DataOutputStream(message).writeUTF("没有区域" + region + "的数据。");
			body = message.toByteArray();
		}
		out.write(pack(status, region, body));
		return bytes.toByteArray();
	}

	/**
	 * "RPG", the status, the whole size, then two shorts: the first makes the package's
	 * checksum (the XOR of its even and of its odd bytes) come out 0, the second is the region.
	 */
	static byte[] pack(byte status, int region, byte[] body) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("RPG");
		out.writeByte(status);
		out.writeInt(12 + body.length);
		out.writeShort(0);
		out.writeShort(region);
		out.write(body);
		byte[] data = bytes.toByteArray();
		for (int i = 0; i < data.length; i++) {
			data[8 + i % 2] ^= i == 8 || i == 9 ? 0 : data[i];
		}
		return data;
	}
}
