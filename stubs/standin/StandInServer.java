/*
 * Stand-in (not the real servers) for the servers the game talks to, on one local HTTP server and its HTTPS twin:
 * - the game's ranking server   (game-ranking.example /koikoi.ranking_master, SegaColConnectClientImpl.connectRanking), HTTPS only
 * - the certification/licence server (game-auth.example /certification, connectResumeAuth): always refuses
 * - the push-registration server (game-push.example /push/register and /push/unregister, POST "regId=<id>")
 * - the banner host             (game-auth.example /banner.png)
 * The host names reach 127.0.0.1 through stubs/hosts (-Djdk.net.hosts.file=...). State is kept in memory.
 * HTTPS (port 443) gives the same answers, with the self-signed key in stubs/standin.p12 (password
 * "standin"), which the tests trust (-Djavax.net.ssl.trustStore=..., in the pom).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
	// 認証の拒否コード (SegaColConnectListener.RESPONSE_CODE_NOT_MEMBER / RESPONSE_CODE_INVALID_ARGUMENT)
	static final int CODE_NOT_MEMBER = 400;
	static final int CODE_INVALID_ARGUMENT = 1200;

	record Score(String id, int score, LocalDate date) {}

	private final List<Score> mScores = new ArrayList<Score>();
	private final Set<String> mRegIds = new LinkedHashSet<String>();
	private byte[] mBanner;
	private HttpServer mServer;
	private HttpsServer mHttpsServer;

	public void start() throws IOException { start(80, 443); }

	public void start(int port, int httpsPort) throws IOException {
		BufferedImage img = new BufferedImage(320, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x2E7D32));
		g.fillRect(0, 0, 320, 100);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
		g.drawString("BANNER", 90, 64);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		mBanner = out.toByteArray();

		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
		mHttpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
		mHttpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		mHttpsServer.createContext("/", this::handle);
		mHttpsServer.start();
	}

	public void stop() {
		if (mServer != null) mServer.stop(0);
		if (mHttpsServer != null) mHttpsServer.stop(0);
		mServer = null;
		mHttpsServer = null;
	}

	/** stubs/standin.p12 (keytool -genkeypair, SAN game-ranking.example and game-auth.example) の鍵で TLS */
	public static SSLContext sslContext() throws IOException {
		char[] pw = "standin".toCharArray();
		try (FileInputStream in = new FileInputStream("stubs/standin.p12")) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, pw);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pw);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	public synchronized Set<String> registeredIds() { return new HashSet<String>(mRegIds); }

	private void handle(HttpExchange ex) throws IOException {
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = params(ex);
		synchronized (this) {
			switch (host + path) {
			case "game-ranking.example/koikoi.ranking_master":
				if (!(ex instanceof HttpsExchange)) break;	// ランキングは HTTPS のみ
				reply(ex, 200, "text/plain; charset=Shift_JIS", ranking(p.get("esubid"), p.get("score")));
				return;
			case "game-auth.example/certification":
				// 認証は常に拒否: 本文の先頭コード(","区切り)が 0 以外なら未認証
				boolean ok = p.containsKey("esubid") && p.containsKey("date") && p.containsKey("gid");
				reply(ex, 200, "text/plain", String.valueOf(ok ? CODE_NOT_MEMBER : CODE_INVALID_ARGUMENT));
				return;
			case "game-push.example/push/register":
			case "game-push.example/push/unregister":
				String id = p.get("regId");
				if (!"POST".equals(ex.getRequestMethod()) || id == null) { reply(ex, 400, "text/plain", "bad request"); return; }
				if (path.endsWith("/register")) mRegIds.add(id); else mRegIds.remove(id);
				reply(ex, 200, "text/plain", "OK");
				return;
			case "game-auth.example/banner.png":
				reply(ex, 200, "image/png", mBanner);
				return;
			}
		}
		reply(ex, 404, "text/plain", "not found");
	}

	/** スコアを記録し、PhaseResult.onConnectEnded が読む "code=0&ts=..&tr=..&tn=..&ms=..&mr=..&mn=..&ds=..&dr=..&dn=.." を返す */
	private String ranking(String id, String score) {
		int s;
		try { s = Integer.parseInt(score); } catch (NumberFormatException e) { s = -1; }
		if (id == null || id.isEmpty() || s < 0) return "code=" + CODE_INVALID_ARGUMENT;
		LocalDate today = LocalDate.now();
		mScores.add(new Score(id, s, today));
		return "code=0" + period("t", id, x -> true)
			+ period("m", id, x -> x.date().getYear() == today.getYear() && x.date().getMonth() == today.getMonth())
			+ period("d", id, x -> x.date().equals(today));
	}

	/** 期間内のベストスコア(s)、順位(r = 1 + ベストが上のプレイヤー数)、参加人数(n) */
	private String period(String k, String id, Predicate<Score> in) {
		Map<String, Integer> best = new HashMap<String, Integer>();
		for (Score x : mScores) if (in.test(x)) best.merge(x.id(), x.score(), Math::max);
		int mine = best.get(id);
		int rank = 1 + (int) best.values().stream().filter(v -> v > mine).count();
		return "&" + k + "s=" + mine + "&" + k + "r=" + rank + "&" + k + "n=" + best.size();
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		String q = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> m = new HashMap<String, String>();
		for (String pair : ((q == null ? "" : q) + "&" + body).split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) m.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		reply(ex, status, type, body.getBytes(StandardCharsets.US_ASCII));
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80, httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 443;
		new StandInServer().start(port, httpsPort);
		System.out.println("stand-in server on 127.0.0.1:" + port + " (HTTPS " + httpsPort + ")");
	}
}
