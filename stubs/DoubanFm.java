/*
 * Stand-in for the douban.fm playlist API, the api.douban.com music subject API and the cover images that a
 * playlist names, which can't be reached here. A JDK-only HTTP server on 127.0.0.1:80 that answers from the
 * catalogue beside it (stubs/catalogue.tsv); stubs/hosts points the code's host names at it.
 * Run: java stubs/DoubanFm.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import javax.imageio.ImageIO;

public class DoubanFm {
	static final int CHANNEL = 0, SID = 1, AID = 2, TITLE = 3, ARTIST = 4, ALBUMTITLE = 5, COMPANY = 6,
			PUBLIC_TIME = 7, RATING = 8, LENGTH = 9, RATERS = 10, SUMMARY = 11, ATTRIBUTES = 12;
	static final List<String[]> songs = new ArrayList<String[]>();

	public static void main(String[] args) throws IOException {
		for (String line : Files.readAllLines(Path.of("stubs", "catalogue.tsv")))
			if (!line.startsWith("#"))
				songs.add(line.split("\t"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", DoubanFm::answer);
		server.start();
	}

	static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getQuery();
		byte[] body = null;
		String type = "application/json; charset=utf-8";
		if (path.equals("/j/mine/playlist") && query != null && query.matches("(.*&)?channel=\\w+(&.*)?")) {
			String channel = query.replaceAll("(.*&)?channel=(\\w+).*", "$2");
			StringJoiner list = new StringJoiner(",", "{\"r\":0,\"song\":[", "]}");
			for (String[] s : songs)
				if (s[CHANNEL].equals(channel))
					list.add(song(s));
			body = list.toString().getBytes(StandardCharsets.UTF_8);
		}
		for (String[] s : songs) {
			if (path.equals("/music/subject/" + s[AID]))
				body = subject(s).getBytes(StandardCharsets.UTF_8);
			if (path.equals("/mpic/s" + s[AID] + ".png")) {
				body = cover(s[AID]);
				type = "image/png";
			}
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null)
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		exchange.close();
	}

	static String song(String[] s) {
		return "{" + field("picture", "http://img3.douban.com/mpic/s" + s[AID] + ".png") + ","
				+ field("albumtitle", s[ALBUMTITLE]) + "," + field("company", s[COMPANY]) + ","
				+ field("rating_avg", s[RATING]) + "," + field("public_time", s[PUBLIC_TIME]) + ","
				+ field("ssid", "s" + s[SID]) + ","
				+ field("album", "/subject/" + s[AID] + "/") + "," + field("like", "0") + ","
				+ field("artist", s[ARTIST]) + "," + field("url", "http://mr3.douban.com/201/p" + s[SID] + ".mp3") + ","
				+ field("title", s[TITLE]) + "," + field("subtype", "") + "," + field("length", s[LENGTH]) + ","
				+ field("sid", s[SID]) + "," + field("aid", s[AID]) + "}";
	}

	static String subject(String[] s) {
		StringJoiner attributes = new StringJoiner(",", "[", "]");
		for (String a : s[ATTRIBUTES].split("\\|"))
			attributes.add("{" + field("$t", a) + "}");
		return "{\"summary\":{" + field("$t", s[SUMMARY]) + "},\"gd:rating\":{" + field("@numRaters", s[RATERS]) + ","
				+ field("@average", s[RATING]) + "},\"db:attribute\":" + attributes + "}";
	}

	static String field(String name, String value) {
		return quote(name) + ":" + quote(value);
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** A small cover in a colour of its album's own. */
	static byte[] cover(String aid) throws IOException {
		// Every pixel gets one colour from the album id, so the stub serves a plain 120 by 120
		// square where the real service serves album artwork.
		BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
		int rgb = aid.hashCode() * 0x9e3779b1;
		for (int x = 0; x < 120; x++)
			for (int y = 0; y < 120; y++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
