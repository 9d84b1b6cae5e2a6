/*
 * Wraps one shared, pooled Apache HttpClient behind a lazily created singleton and offers GET,
 * form POST, raw XML/JSON POST and multipart upload calls that return the response body as a UTF-8
 * string. Each public call builds a request and, except postFile, copies one of the static header
 * maps onto it with setHeader. It then executes the request on the shared client and hands the
 * response to handleResponse, which yields the body only for status 200 and closes the response.
 * Exceptions thrown while executing or reading are logged and turned into a null return, so
 * callers cannot tell an error from a non-200 reply. The client, its connection pool and its
 * cookie store are shared by every caller of getInstance.
 */
package com.garlalin.util;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.MessageConstraints;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.HttpConnectionFactory;
import org.apache.http.conn.ManagedHttpClientConnection;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultHttpResponseParser;
import org.apache.http.impl.conn.DefaultHttpResponseParserFactory;
import org.apache.http.impl.conn.ManagedHttpClientConnectionFactory;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.io.DefaultHttpRequestWriterFactory;
import org.apache.http.io.HttpMessageParser;
import org.apache.http.io.HttpMessageParserFactory;
import org.apache.http.io.HttpMessageWriterFactory;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.message.LineParser;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.CharArrayBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("deprecation")
public class Https {
	
	private static final Logger logger = LoggerFactory.getLogger(Https.class);
	
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built instance to
	 * other threads.
	 */
	private static volatile Https instance = null;
	
	/**
	 * Built once in the constructor; every request goes through its connection pool and cookie
	 * store.
	 */
	private CloseableHttpClient httpClient = null;
	
	/**
	 * Shared mutable maps read by setHeader, so changing one alters the headers of every later
	 * request of that kind: GET_HEADER is used by get, POST_HEADER by the form post, and the XML
	 * and JSON maps by postXml and postJson.
	 */
	private static Map<String, String> GET_HEADER = new HashMap<String, String>();
	private static Map<String, String> POST_HEADER = new HashMap<String, String>();
	private static Map<String, String> POST_XML_HEADER = new HashMap<String, String>();
	private static Map<String, String> POST_JSON_HEADER = new HashMap<String, String>();
	
	static {
		GET_HEADER.put("accept", "*/*");
		GET_HEADER.put("Accept-Language", "en-us,en");
		GET_HEADER.put("user-agent", "Mozilla/5.0 (Windows NT 6.1; rv:2.0.1) Gecko/20100101 Firefox/4.0.1");
		// Charset.toString gives the charset name, so the value sent is "UTF-8,*".
		GET_HEADER.put("Accept-Charset", Consts.UTF_8 + ",*");
		GET_HEADER.put("Keep-Alive", "60");
		GET_HEADER.put("Connection", "keep-alive");
		GET_HEADER.put("Cache-Control", "max-age=0");
		
		POST_HEADER.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		// Matches the UrlEncodedFormEntity body that post(url, param) sends.
		POST_HEADER.put("Content-Type", "application/x-www-form-urlencoded");
		POST_HEADER.put("Accept-Charset", Consts.UTF_8 + ",*");
		POST_HEADER.put("Pragma", "no-cache");
		POST_HEADER.put("Cache-Control", "no-cache");
		POST_HEADER.put("Comp-Control", "dsmp/sms-mt");
		
		POST_XML_HEADER.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		POST_XML_HEADER.put("Content-Type", "text/xml; charset=" + Consts.UTF_8);
		POST_XML_HEADER.put("Accept-Charset", Consts.UTF_8 + ",*");
		POST_XML_HEADER.put("Pragma", "no-cache");
		POST_XML_HEADER.put("Cache-Control", "no-cache");
		POST_XML_HEADER.put("Comp-Control", "dsmp/sms-mt");
		
		POST_JSON_HEADER.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		POST_JSON_HEADER.put("Content-Type", "application/json; charset=utf-8");
		POST_JSON_HEADER.put("Accept-Charset", Consts.UTF_8 + ",*");
		POST_JSON_HEADER.put("Pragma", "no-cache");
		POST_JSON_HEADER.put("Cache-Control", "no-cache");
		POST_JSON_HEADER.put("Comp-Control", "dsmp/sms-mt");
	}

	private Https() {
		// Default limits: 2000 connections per route, 25600 in total, 5000 ms to connect, and
		// 60000 ms as the wait for a pooled connection (soTimeout is used as the
		// connection-request timeout below).
		this(2000, 25600, 5000, 60000);
	}
	
	/**
	 * 构造函数，创建httpClient对象
	 */
	private Https(final int conPerRoute, final int totalConns, final int connTimeout, final int soTimeout) {
		// Response parsing is made lenient so that malformed header lines do not fail the whole
		// request.
		HttpMessageParserFactory<HttpResponse> responseParserFactory = new DefaultHttpResponseParserFactory() {

			@Override
			public HttpMessageParser<HttpResponse> create(final SessionInputBuffer buffer, final MessageConstraints constraints) {
				LineParser lineParser = new BasicLineParser() {
					@Override
					public Header parseHeader(final CharArrayBuffer buffer) {
						try {
							return super.parseHeader(buffer);
						} catch (ParseException ex) {
							// A line that is not a valid name: value pair becomes a header whose
							// name is the whole raw line and whose value is null, so the rest of
							// the response still parses.
							return new BasicHeader(buffer.toString(), null);
						}
					}
				};
				// With reject always false, this hook never turns a non-status line seen before
				// the status line into an error.
				return new DefaultHttpResponseParser(buffer, lineParser, DefaultHttpResponseFactory.INSTANCE, constraints) {
					@Override
					protected boolean reject(final CharArrayBuffer line, int count) {
						return false;
					}};
			}
		};
		HttpMessageWriterFactory<HttpRequest> requestWriterFactory = new DefaultHttpRequestWriterFactory();
		// Puts the lenient parser into every pooled connection; the request writer is the stock
		// one.
		HttpConnectionFactory<HttpRoute, ManagedHttpClientConnection> connFactory = new ManagedHttpClientConnectionFactory(requestWriterFactory, responseParserFactory);
		// Use system default SSL context
		SSLContext sslcontext = SSLContexts.createSystemDefault();
		Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
			.register("http", PlainConnectionSocketFactory.INSTANCE)
			.register("https", new SSLConnectionSocketFactory(sslcontext)).build();

		// Create client-side HTTP connection pool
		PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry, connFactory);
		// Create socket configuration
		SocketConfig socketConfig = SocketConfig.custom().setTcpNoDelay(true).build();
		// Configure the connection manager to use socket configuration by default.
		connManager.setDefaultSocketConfig(socketConfig);
		// A pooled connection idle for more than 1000 ms is checked for staleness before it is
		// leased again.
		connManager.setValidateAfterInactivity(1000);
		// At most 200 headers and 2000 characters per header or status line; a response beyond
		// these fails to parse and ends as a logged error and null.
		MessageConstraints messageConstraints = MessageConstraints.custom().setMaxHeaderCount(200).setMaxLineLength(2000).build();
		// Bytes that cannot be decoded as UTF-8 are dropped rather than raising an error.
		ConnectionConfig connectionConfig = ConnectionConfig.custom().setMalformedInputAction(CodingErrorAction.IGNORE).setUnmappableInputAction(CodingErrorAction.IGNORE).setCharset(Consts.UTF_8).setMessageConstraints(messageConstraints).build();
		// Configure the connection manager to use connection configuration by default.
		connManager.setDefaultConnectionConfig(connectionConfig);
		// Configure total max or per route limits for persistent connections
		// that can be kept in the pool or leased by the connection manager.
		connManager.setMaxTotal(totalConns);
		// The per-route limit caps parallel requests to one host; with the defaults, that is 2000
		// per host within 25600 overall. The cookie store and credentials provider built below
		// start empty and are shared by all requests, so cookies set by one response are sent on
		// later matching requests. Expect-continue is on for requests with bodies, and the socket
		// read timeout is fixed at 30000 ms whatever the constructor arguments are.
		connManager.setDefaultMaxPerRoute(conPerRoute);

		// Use custom cookie store if necessary.
		CookieStore cookieStore = new BasicCookieStore();
		// Use custom credentials provider if necessary.
		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		// Create global request configuration
		RequestConfig defaultRequestConfig = RequestConfig.custom()
		        .setCookieSpec(CookieSpecs.DEFAULT)
		        .setExpectContinueEnabled(true)
		        .setTargetPreferredAuthSchemes(Arrays.asList(AuthSchemes.NTLM, AuthSchemes.DIGEST))
		        .setProxyPreferredAuthSchemes(Arrays.asList(AuthSchemes.BASIC))
		        .setConnectTimeout(connTimeout)
				.setConnectionRequestTimeout(soTimeout)
				.setSocketTimeout(30000).build();
		
		// Create an HttpClient with the given custom dependencies and configuration.
		httpClient = HttpClients.custom()
        .setConnectionManager(connManager)
        .setDefaultCookieStore(cookieStore)
        .setDefaultCredentialsProvider(credentialsProvider)
        .setDefaultRequestConfig(defaultRequestConfig)
        .build();
	}
	
	/**
	 * 获取httpClient实例
	 * 
	 * @return
	 */
	public static Https getInstance() {
		// The unsynchronized check skips the lock once the instance exists; the second check
		// inside the lock stops two threads that both saw null from each building a client.
		if (null == instance)
			synchronized (Https.class) {
				if (null == instance)
					instance = new Https();
				
			}
		return instance;
	}

	/**
	 * 根据url获取返回jsonString
	 * 
	 * @param url
	 * @return
	 */
	public String get(String url) {
		logger.info("request get:" + url);

		HttpGet get = new HttpGet(url);
		this.setHeader(get, GET_HEADER);
		try {
			// Any exception from execute or from reading the body is caught below, logged, and
			// reported as null.
			CloseableHttpResponse response = httpClient.execute(get);
			return this.handleResponse(response);
		} catch (Exception e) {
			logger.error("发送请求失败", e);
		}
		return null;
	}

	/**
	 * 发送post请求
	 * 
	 * @param url
	 * @param param
	 * @return
	 */
	public String post(String url, Map<String, String> param) {
		// param must not be null: the key loop below runs outside the try, so a failure there
		// reaches the caller instead of becoming null.
		logger.info("request post:" + url + "," + Jsons.toJson(param));

		HttpPost post = new HttpPost(url);
		this.setHeader(post, POST_HEADER);

		// Each map entry becomes one form field, in the map's iteration order; for example {"q":"a
		// b"} is sent as the UTF-8 body q=a+b.
		List<NameValuePair> content = new ArrayList<NameValuePair>();
		for (String key : param.keySet()) {
			content.add(new BasicNameValuePair(key, param.get(key)));
		}

		try {
			post.setEntity(new UrlEncodedFormEntity(content, Consts.UTF_8));
			CloseableHttpResponse response = httpClient.execute(post);
			return this.handleResponse(response);
		} catch (Exception e) {
			logger.error("发送请求失败", e);
		}
		return null;
	}

	/**
	 * 根据url发送post请求
	 * 
	 * @param url
	 * @param content
	 * @param header
	 * @return
	 */
	private String post(String url, String content, Map<String, String> header) {
		// Shared by postXml and postJson. The caller's header map supplies Content-Type, and
		// because that header is already on the request, the StringEntity's own content type is
		// not added.
		logger.info("request post:" + url + "," + content);

		HttpPost post = new HttpPost(url);
		this.setHeader(post, header);

		try {
			// The body is encoded as UTF-8, matching the charset named in both header maps.
			post.setEntity(new StringEntity(content, Consts.UTF_8));
			CloseableHttpResponse response = httpClient.execute(post);
			return this.handleResponse(response);
		} catch (Exception e) {
			logger.error("发送请求失败", e);
		}
		return null;
	}

	/**
	 * 发送post请求，body为xml
	 * 
	 * @param url
	 * @param xml
	 * @return
	 */
	public String postXml(String url, String xml) {
		return this.post(url, xml, POST_XML_HEADER);
	}

	/**
	 * 发送post请求，body为json格式
	 * 
	 * @param url
	 * @param json
	 * @return
	 */
	public String postJson(String url, String json) {
		return this.post(url, json, POST_JSON_HEADER);
	}

	/**
	 * 设置请求header
	 * 
	 * @param base
	 * @param header
	 */
	private void setHeader(HttpRequestBase base, Map<String, String> header) {
		// Uses setHeader, not addHeader, so each name in the map replaces any header of that name
		// already on the request.
		for (String key : header.keySet()) {
			base.setHeader(key, header.get(key));
		}
	}

	/**
	 * 处理响应
	 * 
	 * @param response
	 * @return
	 * @throws Exception 
	 */
	private String handleResponse(CloseableHttpResponse response) throws Exception {
		InputStream is = null;
		try {
			// Only exactly 200 yields a body; any other status, 201 and 204 included, returns null
			// without reading the entity.
			if (HttpStatus.SC_OK != response.getStatusLine()
					.getStatusCode())
				return null;

			HttpEntity entity = response.getEntity();
			is = entity.getContent();
			
			// The body is decoded as UTF-8 whatever charset the response declares.
			String resp = IOUtils.toString(is, Consts.UTF_8);

			logger.info("response:" + resp);

			return resp;
		} finally {
			// Closing the response on every path, the early null return included, frees the leased
			// pooled connection; otherwise leases would pile up until connection requests time
			// out.
			response.close();
		}
	}
	
	/**
	 * 上传文件
	 * @param url
	 * @param param
	 * @param fileMap
	 * @return
	 */
	public String postFile(String url, Map<String, String> param, Map<String, List<File>> fileMap) {
		logger.info("request post:" + url + "," + Jsons.toJson(param));

		HttpPost post = new HttpPost(url);

		try {
			// No header map is applied here, so the Content-Type sent is the multipart one, with
			// its boundary, produced by the builder.
			MultipartEntityBuilder meBuilder = MultipartEntityBuilder.create();
            meBuilder.setCharset(Consts.UTF_8);
            meBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE); 
            
            for (String key : param.keySet()) {
            	// Values that Beans.isEmpty reports as empty are sent as an empty text part, so
            	// every key in param produces a field.
            	String value = Beans.isEmpty(param.get(key)) ? "" : param.get(key);
                meBuilder.addPart(key, new StringBody(value, ContentType.TEXT_PLAIN.withCharset(Consts.UTF_8)));
            }
            
            if (Beans.isNotEmpty(fileMap)) {
            	for (String key : fileMap.keySet()) {
            		// Each file in a key's list becomes its own part under that same key; for
            		// example key "img" with two files sends two parts named img, each typed
            		// application/octet-stream.
            		for (File f : fileMap.get(key)) {
            			FileBody file = new FileBody(f, ContentType.create("application/octet-stream", Consts.UTF_8));
            			meBuilder.addPart(key, file);
            		}
            	}
            }
			HttpEntity entity = meBuilder.build();
			post.setEntity(entity);

			CloseableHttpResponse response = httpClient.execute(post);
			return this.handleResponse(response);
		} catch (Exception e) {
			logger.error("发送请求失败", e);
		}
		return null;
	}
	
}
