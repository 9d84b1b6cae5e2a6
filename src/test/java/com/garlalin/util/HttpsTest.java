/*
 * Tests the Https client against a local HTTP server that starts once per class on a free loopback
 * port. The server echoes the request method, the Content-Type header and the body on three lines.
 * Each test splits that response and checks what the client sent. Any path other than /echo gets
 * status 404 with the same echo body. Failures are expected to come back as null rather than as
 * exceptions.
 */
package com.garlalin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class HttpsTest {

	private static HttpServer server;
	private static String base;

	/** 启动本机测试服务器：/echo 回显 方法、Content-Type 和请求体，其他路径返回 404 */
	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the OS pick a free port; the real port is read back after start to build
		// base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
			// A missing Content-Type header gives the text null, which is why the GET test expects
			// "GET\nnull\n".
			String echo = exchange.getRequestMethod() + "\n" + exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
					+ new String(body, StandardCharsets.UTF_8);
			byte[] resp = echo.getBytes(StandardCharsets.UTF_8);
			// The length must be sent before the body is written. A 404 still carries a body, yet
			// get is expected to return null for it.
			exchange.sendResponseHeaders("/echo".equals(exchange.getRequestURI().getPath()) ? 200 : 404, resp.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(resp);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void getReturnsBody() {
		assertEquals("GET\nnull\n", Https.getInstance().get(base + "/echo"));
	}

	@Test
	public void postSendsFormInUtf8() throws Exception {
		Map<String, String> param = new LinkedHashMap<String, String>();
		param.put("name", "张三");
		param.put("age", "30");
		// A limit of 3 keeps any newlines in the body inside the third element.
		String[] resp = Https.getInstance().post(base + "/echo", param).split("\n", 3);
		assertEquals("POST", resp[0]);
		assertTrue(resp[1].startsWith("application/x-www-form-urlencoded"));
		// The server sees the URL-encoded form, so decoding it as UTF-8 checks that the Chinese
		// value was encoded in UTF-8. LinkedHashMap keeps the order that the expected string
		// relies on.
		assertEquals("name=张三&age=30", URLDecoder.decode(resp[2], "UTF-8"));
	}

	@Test
	public void postXmlAndJsonSendTheirContentType() {
		assertEquals("POST\ntext/xml; charset=UTF-8\n<a>中</a>", Https.getInstance().postXml(base + "/echo", "<a>中</a>"));
		assertEquals("POST\napplication/json; charset=utf-8\n{\"a\":\"中\"}", Https.getInstance().postJson(base + "/echo", "{\"a\":\"中\"}"));
	}

	@Test
	public void postFileSendsTextAndFileParts() throws Exception {
		File f = File.createTempFile("upload", ".txt");
		f.deleteOnExit();
		Files.write(f.toPath(), "file content".getBytes(StandardCharsets.UTF_8));
		Map<String, String> param = new HashMap<String, String>();
		param.put("title", "标题");
		// A null value is still expected to be sent, as an empty part.
		param.put("empty", null);
		Map<String, List<File>> files = new HashMap<String, List<File>>();
		files.put("file", Arrays.asList(f));

		String[] resp = Https.getInstance().postFile(base + "/echo", param, files).split("\n", 3);
		assertTrue(resp[1].startsWith("multipart/form-data; boundary="));
		// Captures each part's field name, optional filename and content up to the next boundary
		// line. Header lines after the disposition line are skipped.
		Matcher m = Pattern.compile("name=\"(\\w+)\"(?:; filename=\"([^\"]*)\")?\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n--", Pattern.DOTALL).matcher(resp[2]);
		Map<String, String> parts = new HashMap<String, String>();
		// File parts are stored as filename:content so that the file name is checked too.
		while (m.find())
			parts.put(m.group(1), m.group(2) == null ? m.group(3) : m.group(2) + ":" + m.group(3));
		assertEquals("标题", parts.get("title"));
		assertEquals("", parts.get("empty"));
		assertEquals(f.getName() + ":file content", parts.get("file"));
		// Exactly three parts: one per text parameter, including the null one, plus the file.
		assertEquals(3, parts.size());

		// 文件Map为空时只发送文本参数
		assertTrue(Https.getInstance().postFile(base + "/echo", param, null).contains("标题"));
	}

	@Test
	public void failuresGiveNull() throws Exception {
		assertNull(Https.getInstance().get(base + "/missing"));
		int port;
		// Binding a socket and then closing it leaves a port with nothing listening, so the second
		// get meets a refused connection.
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		assertNull(Https.getInstance().get("http://127.0.0.1:" + port + "/echo"));
	}
}
