/*
 * Builds an HTTP request for one address, sends it through the shared client from
 * HttpConnectionManager, and turns the answer into a ResultCode and a JSONObject. Callers pick the
 * address in a constructor, add parameters, may choose GET or signing, then call request(), which
 * must run off the main thread. Parameters live in the inner Parameter map, which merges device
 * info when common parameters are on and registers itself as the connection's params when created.
 * execute() puts the sorted, URL-encoded parameters in the query string for both methods, and for
 * POST also in the body; request() then parses the collected bytes.
 */
package com.xiaomi.game;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * <code>Connection</code> 表示一条网络连接,管理请求过程
 */
public final class Connection {

	/**
	 * <code>ResultCode</code> 表示网络请求结果
	 */

	public enum ResultCode {
		/**
		 * 默认结果，保留
		 */
		NONE,
		/**
		 * 请求发送成功，并且应答200，但不代表服务器处理是成功的
		 */
		OK,
		/**
		 * URL地址非法，请求甚至没发出去
		 */
		URL_ERROR,
		/**
		 * 当前网络不通
		 */
		NETWORK_ERROR,
		/**
		 * 请求发送过程中出现错误，或者应答非200
		 */
		IO_ERROR,
		/**
		 * 服务器端错误
		 */
		SERVER_ERROR,
		/**
		 * 服务器回应数据非法，无法解析
		 */
		RESULT_ERROR,
		/**
		 * 服务器返回空结果
		 */
		RESULT_EMPTY,
		/**
		 * 拉取最新消息没有了
		 */
		RESULT_NOT_ANY_MORE,
		/**
		 * 拉取第1页，需要更新本地数据了，原有的数据不要
		 */
		RESULT_FIRST_PAGE_UPDATE,
		/**
		 * 拉取保存数据检测更新，需要更新本地数据
		 */
		RESULT_CHECK_PAGE_UPDATE,
		/**
		 * 认证失败，需要重新登陆
		 */
		AUTH_ERROR,

		/**
		 * 数据库错误，例如空间满，异常关闭等
		 */
		DB_ERROR,

		/*
		 * token过期
		 */
		TOKEN_EXPIRE,

		/**
		 * 未知错误，最好不要有
		 */
		UNKNOWN_ERROR
	}

	/**
	 * Stays null when the given address is malformed or not http/https, which makes execute()
	 * return URL_ERROR without touching the network.
	 */
	private URL url;
	/**
	 * Set by request() whenever the body parses as JSON, including when the code becomes
	 * RESULT_EMPTY; null before the first parse.
	 */
	private JSONObject result;
	private boolean useCommonParams;
	private boolean useGet;
	private Parameter params;

	/**
	 * When true, execute() adds a "signature" parameter from Parameter.sign() before building the
	 * query.
	 */
	private boolean signed = false;

	private boolean initialized = false;

	/**
	 * Instantiates a new connection.
	 * 
	 * @param path
	 *            the url
	 */
	public Connection(String path) {
		URL parsedUrl = null;
		try {
			parsedUrl = new URL(path);
		} catch (MalformedURLException e) {
			// A malformed address is only logged; setUrl(null) then leaves url null.
			Log.e("GameConnection", path + ":URL error: " + e);
		}
		setUrl(parsedUrl);
	}

	/**
	 * Instantiates a new connection.
	 * 
	 * @param baseUrl
	 *            the base url
	 * @param path
	 *            the path
	 */
	public Connection(String baseUrl, String path, Context context) {
		// Joins the two parts with exactly one slash: a base ending in "/api/" and a path "/login"
		// each lose the edge slash and give ".../api/login". An empty base uses the path as given,
		// and an empty path uses the base.
		String urlStr = path;
		if (!TextUtils.isEmpty(baseUrl)) {
			if (TextUtils.isEmpty(path)) {
				urlStr = baseUrl;
			} else {
				// Both strings are non-empty here, so reading the last and first characters stays
				// in range.
				if (baseUrl.charAt(baseUrl.length() - 1) == '/') {
					baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
				}
				if (path.charAt(0) == '/') {
					path = path.substring(1);
				}
				urlStr = baseUrl + "/" + path;
			}
		}
		URL parsedUrl = null;
		try {
			parsedUrl = new URL(urlStr);
		} catch (MalformedURLException e) {
			Log.e("GameConnection", urlStr + ":URL error: " + e);
		}
		setUrl(parsedUrl);
	}

	/**
	 * Instantiates a new connection.
	 * 
	 * @param url
	 *            the url
	 */
	public Connection(URL url, Context context) {
		setUrl(url);
	}

	/**
	 * Execute.
	 * 
	 * @return the result code
	 */
	private ResultCode execute(ResetableOutputStream out) {
		// Checks run in a fixed order: a missing URL returns URL_ERROR, a call on the main
		// looper's thread throws IllegalStateException, and no network returns NETWORK_ERROR, all
		// before any request object exists.
		if (url == null) {
			return ResultCode.URL_ERROR;
		}
		// 判断是不是在主线程
		if (Thread.currentThread() == GameApplication.getAppContext()
				.getMainLooper().getThread()) {
			throw new IllegalStateException("Http Connection Use Main Thread!!!!!!!");
		}

		if (!AppUtils.isNetworkAvailable(GameApplication.getAppContext())) {
			return ResultCode.NETWORK_ERROR;
		}
		HttpEntity entity = null;
		HttpResponse response = null;
		HttpUriRequest request = null;

		ResultCode ret = ResultCode.NONE;
		URL target = url;
		BufferedInputStream bis = null;
		final int BUF_SIZE = 1024;
		try {
			// A connection with no addParameter calls still gets a Parameter here, holding device
			// info only when common parameters are on; an empty set sends the bare URL.
			if (null == params)
				params = new Parameter();
			DefaultHttpClient client = HttpConnectionManager.getClient();
			if (useGet) {
				if (!params.isEmpty()) {
					// The joiner depends on the existing query: no query gets '?', a query "x=1"
					// gets '&', so params {a=1} turn an address ending "p?x=1" into "p?x=1&a=1".
					String query = target.getQuery();
					StringBuilder sb = new StringBuilder(target.toString());
					if (TextUtils.isEmpty(query))
						sb.append('?');
					else
						sb.append('&');
					// The signature is computed from the entries present now and then sent along
					// with them in the query.
					if(signed) {
						params.put("signature", params.sign());
					}
					target = new URL(sb.append(params.toString()).toString());
				}
				request = new HttpGet(target.toString());
			} else {
				if (!params.isEmpty()) {
					String query = target.getQuery();//目标地址中的参数
					StringBuilder sb = new StringBuilder(target.toString());
					if (TextUtils.isEmpty(query))//目标地址后面没有参数
						sb.append('?');//增加连接字符
					else//已有连接字符
						sb.append('&');//接着执行加入新的参数
					if(signed) {
						params.put("signature", params.sign());
					}
					target = new URL(sb.append(params.toString()).toString());//可以发送的地址
				}
				// POST carries the same encoded string both in the URL and as the request body.
				HttpPost post = new HttpPost(target.toString());
				post.setEntity(new StringEntity(params.toString()));
				request = post;
			}

			response = client.execute(request);
			int httpRet = response.getStatusLine().getStatusCode();
			// Only status 200 counts as OK; every other status gives IO_ERROR and the body is not
			// read.
			if (httpRet == HttpStatus.SC_OK) {
				ret = ResultCode.OK;
			} else {
				ret = ResultCode.IO_ERROR;
			}
			// Copies the body into out in 1024-byte chunks; a read returning 0 or -1 ends the
			// loop.
			if (ret == ResultCode.OK && null != out) {
				entity = response.getEntity();
				InputStream is = entity.getContent();
				bis = new BufferedInputStream(is, 8192);
				int read = 0;
				byte[] buf = new byte[BUF_SIZE];
				while ((read = bis.read(buf, 0, BUF_SIZE)) > 0) {
					out.write(buf, 0, read);
				}
				out.flush();
			}
		} catch (UnknownHostException e) {
			out.reset();
			try {
				request.abort();
			} catch (Exception ce) {
			}
			ret = ResultCode.SERVER_ERROR;
		} catch (IOException e) {
			out.reset();
			try {
				request.abort();
			} catch (Exception ce) {
			}
			ret = ResultCode.IO_ERROR;
		} catch (Exception e) {
			try {
				request.abort();
			} catch (Exception ce) {
			}
			ret = ResultCode.UNKNOWN_ERROR;
		} finally {
			// The stream is closed and the entity consumed on every path; when response is null
			// the resulting exception is swallowed.
			if (null != bis) {
				try {
					bis.close();
				} catch (Exception ce) {
				}
			}
			try {
				response.getEntity().consumeContent();
			} catch (Exception ce) {
			}
		}

		return ret;
	}

	/**
	 * 设置请求的URL
	 * 
	 * @param url
	 *            the new url
	 */
	private void setUrl(URL url) {
		// Every constructor lands here, so each new Connection starts with common parameters on
		// and POST selected.
		useCommonParams = true;
		useGet = false;
		boolean success = url != null
				&& (TextUtils.equals(url.getProtocol(), "http") || TextUtils
						.equals(url.getProtocol(), "https"));
		if (success)
			this.url = url;
	}

	public final JSONObject getResult() {
		return result;
	}

	/**
	 * 添加请求参数
	 * 
	 * @param key
	 * @param value
	 */
	public final void addParameter(String key, String value) {
		// Turning common parameters back on means device info is merged whenever the parameter set
		// is first created through this method, even after enableCommonParams(false).
		if (!useCommonParams)
			useCommonParams = true;
		if (null == this.params)
			this.params = new Parameter();
		this.params.put(key, value);
	}

	/**
	 * 指定使用GET方法发送请求（否则使用默认的POST方式）
	 */
	public final void setGetMethod(boolean get) {
		this.useGet=get;
	}

	public final ResultCode request() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ResultCode ret = execute(new MemoryResetableOutputStream(out));
		try {
			if (ret == ResultCode.OK) {
				// The whole body must be one JSON object; anything else throws and becomes
				// RESULT_ERROR.
				result = new JSONObject(out.toString());
				// errCode 201 gives RESULT_EMPTY; a missing errCode, read as -1, or any other
				// value leaves OK.
				int errCode = result.optInt("errCode", -1);
				if (errCode != -1) {
					if (errCode == 201) {
						ret = ResultCode.RESULT_EMPTY;
					}
				}
			}
		} catch (Exception e) {
			ret = ResultCode.RESULT_ERROR;
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	public final void enableCommonParams(boolean enableCommonParams) {
		this.useCommonParams = enableCommonParams;
	}

	/**
	 * 对所有参数签名
	 * 
	 * @param signed
	 */
	public final void setSigned(boolean signed) {
		this.signed = signed;
	}

	public final class Parameter {
		private Map<String, String> params;
		private Connection owner;

		public Parameter() {
			// Creating a Parameter replaces the connection's current params, so a later new
			// Parameter() drops the earlier entries.
			owner = Connection.this;
			params = new HashMap<String, String>();
			if (Connection.this.useCommonParams)
				params.putAll(AppUtils.getDeviceInfo(GameApplication.getAppContext()));
			Connection.this.params = this;
		}

		/**
		 * 添加一个参数
		 * 
		 * @param key
		 * @param value
		 * @return
		 */
		public final Parameter put(String key, String value) {
			params.put(key, value);
			return this;
		}

		public final boolean isEmpty() {
			return params.isEmpty();
		}

		/**
		 * Builds "key=value" pairs over the unencoded values, sorted with the default-locale
		 * Collator, skipping empty keys or values and joined by '&', then returns their HMAC-SHA1
		 * hex; {b=2, a=1} signs "a=1&b=2". Any exception gives an empty signature.
		 */
		public final String sign() {
			StringBuilder sb = new StringBuilder();
			Set<String> keys = params.keySet();
			ArrayList<String> keyList = new ArrayList<String>(keys);
			Collections.sort(keyList, Collator.getInstance());
			for (String key : keyList) {
				if (!TextUtils.isEmpty(key)) {
					String v = params.get(key);
					if (!TextUtils.isEmpty(v)) {
						sb.append(key);
						sb.append("=");
						sb.append(v);
						sb.append("&");
					}
				}
			}
			sb.deleteCharAt(sb.length() - 1);
			String signature = "";
			try {
				signature = HmacSHA1Encryption.hmacSha1(sb.toString(),
						"YOUR_SERVER_KEY");
			} catch (Exception e) {
				e.printStackTrace();
				signature = "";
			}
			return signature;
		}

		/**
		 * 解析参数到字符串
		 * 
		 * @return
		 */
		@Override
		public final String toString() {
			// Same ordering and skipping as sign(), but values are URL-encoded as UTF-8 and keys
			// are not, so {q="a b"} gives "q=a+b".
			StringBuilder sb = new StringBuilder();
			Set<String> keys = params.keySet();
			ArrayList<String> keyList = new ArrayList<String>(keys);
			Collections.sort(keyList, Collator.getInstance());
			for (String key : keyList) {
				if (!TextUtils.isEmpty(key)) {
					String v = params.get(key);
					if (!TextUtils.isEmpty(v)) {
						sb.append(key);
						sb.append("=");
						try {
							v = URLEncoder.encode(v, "UTF-8");
							sb.append(v);
						} catch (Exception e) {
						}
						sb.append("&");
					}
				}
			}
			sb.deleteCharAt(sb.length() - 1);
			return sb.toString();

		}

	}

}
