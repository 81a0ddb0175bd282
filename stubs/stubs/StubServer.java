/*
 * Stand-in for the SDK's servers, which can't be had here: the ad server with its loyalty calls
 * (http, ads.example:80) and the analytics server (https, analytics.example:443). It is a plain
 * stand-in for an ad service, not a rebuilt one: it answers with the ads, campaign and replies
 * that a test gives it, and keeps every request so that a test can read what the SDK sent.
 * The hosts file beside it points both names at this machine; keystore.p12 holds the https key.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

	/** An ad that the ad server hands out; its banner is banner.png. */
	public static final class Ad {
		final String actionAfterClick, adClickUrl, phoneNumber, smsText;

		public Ad(String actionAfterClick, String adClickUrl, String phoneNumber, String smsText) {
			this.actionAfterClick = actionAfterClick;
			this.adClickUrl = adClickUrl;
			this.phoneNumber = phoneNumber;
			this.smsText = smsText;
		}
	}

	/** One request as received: its path, query parameters and body. */
	public static final class Request {
		public final String path;
		public final Map<String, String> params;
		public final String body;

		Request(String path, Map<String, String> params, String body) {
			this.path = path;
			this.params = params;
			this.body = body;
		}
	}

	private static StubServer instance;

	private final File dir;
	public final List<Request> requests = new CopyOnWriteArrayList<Request>();
	/** The ads of the ad response, in order; empty gives an AdResponse with no Ad. */
	public volatile List<Ad> ads = new ArrayList<Ad>();
	/** The campaign that the loyalty server offers; a null package offers none. */
	public volatile String campaignPackage, campaignId;
	public volatile int subAppId, subAppSize, subAppAmount;
	/** Set, the download report gets 404 with no body. */
	public volatile boolean reportFails;
	/** The analytics server's answer to an upload. */
	public volatile String analyticsAnswer = "success";

	/** Starts the servers once for the test JVM and clears what an earlier test left. */
	public static synchronized StubServer start() throws Exception {
		if (instance == null) {
			instance = new StubServer();
		}
		instance.requests.clear();
		instance.ads = new ArrayList<Ad>();
		instance.campaignPackage = null;
		instance.campaignId = null;
		instance.reportFails = false;
		instance.analyticsAnswer = "success";
		return instance;
	}

	private StubServer() throws Exception {
		// The test JVM's trust store is the keystore of the https server too
		File keystore = new File(System.getProperty("javax.net.ssl.trustStore"));
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		dir = keystore.getParentFile();

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keystore);
		try {
			keyStore.load(in, password);
		} finally {
			in.close();
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", this::handle);
			server.start();
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		requests.add(new Request(path, params, body));

		String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
		String type = "text/xml";
		String reply;
		if (path.equals("/ads")) {
			StringBuilder xml = new StringBuilder("<AdResponse>");
			List<Ad> served = ads;
			int count = "1".equals(params.get("singlead")) ? Math.min(1, served.size()) : served.size();
			for (int i = 0; i < count; i++) {
				Ad ad = served.get(i);
				xml.append("<Ad actionAfterClick=\"").append(ad.actionAfterClick).append("\">");
				element(xml, "BannerURL", host + "/banner.png?ad=" + i);
				element(xml, "AdClickURL", ad.adClickUrl);
				element(xml, "phoneNumber", ad.phoneNumber);
				element(xml, "smstext", ad.smsText);
				xml.append("</Ad>");
			}
			reply = xml.append("</AdResponse>").toString();
		} else if (path.equals("/banner.png")) {
			send(exchange, "image/png", Files.readAllBytes(new File(dir, "banner.png").toPath()));
			return;
		} else if (path.equals("/loyalty/campaign")) {
			StringBuilder xml = new StringBuilder("<response>");
			element(xml, "pageUrl", host + "/loyalty/page");
			if (campaignPackage != null) {
				xml.append("<campaign>");
				element(xml, "campaignPackage", campaignPackage);
				element(xml, "campaignId", campaignId);
				xml.append("</campaign>");
			}
			reply = xml.append("</response>").toString();
		} else if (path.equals("/loyalty/page")) {
			type = "text/html";
			reply = "<html><body><a href=\"market://details?id=" + campaignPackage + "\">Install</a></body></html>";
		} else if (path.equals("/loyalty/downloaded") && !reportFails) {
			reply = "<response><subAppId>" + subAppId + "</subAppId><subAppSize>" + subAppSize
					+ "</subAppSize><subAppAmount>" + subAppAmount + "</subAppAmount></response>";
		} else if (path.equals("/analytics/mobanalytics")) {
			type = "text/plain";
			reply = analyticsAnswer;
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		send(exchange, type, reply.getBytes(StandardCharsets.UTF_8));
	}

	/** Waits up to 40 seconds for a request to the path and returns the latest, or null. */
	public Request await(String path) throws InterruptedException {
		for (int i = 0; i < 800; i++) {
			for (int j = requests.size() - 1; j >= 0; j--) {
				if (requests.get(j).path.equals(path)) {
					return requests.get(j);
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

	private static void element(StringBuilder xml, String name, String text) {
		if (text != null) {
			xml.append('<').append(name).append('>')
					.append(text.replace("&", "&amp;").replace("<", "&lt;"))
					.append("</").append(name).append('>');
		}
	}

	private static void send(HttpExchange exchange, String type, byte[] reply) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}
}
