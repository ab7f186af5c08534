/*
 * 替身：应用所连的服务器。Stands in for the app's server (route.example, service.app.example and
 * img.app.example), which cannot be had: a small working replacement on the JDK's HttpServer that does
 * the real work from the requests (see StubApi), with no canned answers. stubs/hosts maps the three
 * hosts to 127.0.0.1 and the server listens where they point, on port 80; it tells them apart by the
 * Host header.
 */
package com.renrabex.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StubServer implements HttpHandler {

	/*
	 * 测试与替身之间的约定放在系统属性里：Robolectric 每个沙箱重新加载类，静态字段不跨沙箱，系统属性是整个 JVM 共用的。
	 */
	static final String STARTED = "renrabex.stub.started";
	static final String CAPTCHA = "renrabex.stub.captcha.";
	static final String CARD = "renrabex.stub.card.";
	static final String VERSION = "renrabex.stub.version.";

	static final int PORT = 80;

	final StubApi api = new StubApi();

	/** 在 127.0.0.1:80 上启动，整个 JVM 只启动一次（多个类加载器调用也一样） */
	public static synchronized void startOnce() {
		synchronized (System.getProperties()) {
			if (System.getProperty(STARTED) != null)
				return;
			final IOException[] error = new IOException[1];
			// 在守护线程里启动，服务线程随之成为守护线程，不拖住测试的 JVM
			Thread t = new Thread() {
				public void run() {
					try {
						StubServer.start();
					} catch (BindException e) {
						System.err.println("stub server: port " + PORT + " in use, using the server already there");
					} catch (IOException e) {
						error[0] = e;
					}
				}
			};
			t.setDaemon(true);
			t.start();
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			if (error[0] != null)
				throw new IllegalStateException(error[0]);
			System.setProperty(STARTED, String.valueOf(PORT));
		}
	}

	static void start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(bindAddress(), PORT), 0);
		server.createContext("/", new StubServer());
		server.start();
	}

	/** 监听 hosts 文件（-Djdk.net.hosts.file）给应用主机名的地址；没有时用 127.0.0.1 */
	static InetAddress bindAddress() {
		try {
			return InetAddress.getByName("service.app.example");
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress();
		}
	}

	/** 最后一次发给该号码的验证码（发短信不重建） */
	public static String lastCaptcha(String phone) {
		return System.getProperty(CAPTCHA + phone);
	}

	/** 登记一张可用一次的充值卡；没登记的卡一律拒绝 */
	public static void registerRechargeCard(String card, int minutes) {
		System.setProperty(CARD + card, String.valueOf(minutes));
	}

	/** version.json 答的最新版本；prompt 为 true 时答 status 2（立即提示更新），否则 1 */
	public static void setNewestVersion(int versionCode, String versionName, String downloadUrl, boolean prompt) {
		System.setProperty(VERSION + "code", String.valueOf(versionCode));
		System.setProperty(VERSION + "name", versionName);
		System.setProperty(VERSION + "url", downloadUrl);
		System.setProperty(VERSION + "prompt", String.valueOf(prompt));
	}

	public void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceAll(":\\d+$", "");
		String path = ex.getRequestURI().getPath();
		StubApi.Req r = new StubApi.Req();
		r.body = readAll(ex.getRequestBody());
		String type = "application/json;charset=UTF-8";
		byte[] out = null;
		try {
			r.parse(ex.getRequestURI().getRawQuery());
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			if (ct != null && ct.startsWith("application/x-www-form-urlencoded"))
				r.parse(new String(r.body, "UTF-8"));
			if (host.startsWith("route.")) {
				if (path.equals("/api/siteinfo.json"))
					out = StubApi.ok("查询成功").put("mainSite", "http://service.app.example")
							.put("imageSite", "http://img.app.example").toString().getBytes("UTF-8");
			} else if (host.startsWith("img.")) {
				out = api.images.get(path);
				type = path.endsWith(".png") ? "image/png" : "image/jpeg";
			} else if (path.startsWith("/api/") && path.endsWith(".json")) {
				JSONObject o = api.call(path.substring(5, path.length() - 5), r);
				out = o == null ? null : o.toString().getBytes("UTF-8");
			} else {
				String page = api.page(path, r.get("token"));
				out = page == null ? null : page.getBytes("UTF-8");
				type = "text/html;charset=UTF-8";
			}
		} catch (Exception e) {
			e.printStackTrace();
			out = ("{\"code\":1,\"message\":" + JSONObject.quote("请求有误：" + e) + "}").getBytes("UTF-8");
			type = "application/json;charset=UTF-8";
		}
		int status = 200;
		if (out == null) {
			status = 404;
			out = "not found".getBytes("UTF-8");
			type = "text/plain";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) != -1)
			out.write(b, 0, n);
		return out.toByteArray();
	}
}
