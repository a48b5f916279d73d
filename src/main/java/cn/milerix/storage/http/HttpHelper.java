/*
 * Wraps Apache HttpClient for form, query, multipart and raw-body requests. Each public do* method
 * builds a GET, POST, PUT or DELETE request and hands it to execute. execute applies the
 * instance's default headers, sends the request on a client built by newHttpClient, and maps the
 * status code to a returned body or an exception. Instance state (default headers, cookie store,
 * ssl flag) is read at each request, so setCookieStore and setSsl affect only calls made after
 * them. doGetToFile bypasses execute: it streams a 200 body to disk and skips default headers and
 * redirect handling.
 */
package cn.milerix.storage.http;

import cn.milerix.storage.GeneApiException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

/**
 * HttpHelper that depends on HttpClient library.
 *
 */
public class HttpHelper {

	final static Log logger = LogFactory.getLog(HttpHelper.class);
	
	private final static int CONNECT_TIMEOUT = 30000;
	private final static int T_TIMEOUT = 3600000;
	
	/**
	 * Substituted when a caller passes null params, so the encoders and loops below always get a
	 * list; it is shared by every instance and call.
	 */
	private final static List<NameValuePair> EMPTY_PARAMS =  new ArrayList<NameValuePair>();

	/**
	 * Raised by execute for 301, 302, 303 or 307 with a Location header, carrying the code and
	 * target so the caller decides whether to follow. The message joins them, e.g. 302 and "/x"
	 * give "302:/x".
	 */
	public static class RedirectException extends Exception {
		public int statusCode;
		public String redirectUrl;
		
		public RedirectException(int statusCode,String redirectUrl) {
			super("" + statusCode + ":" + redirectUrl);
			this.statusCode = statusCode;
			this.redirectUrl = redirectUrl;
		}
	}

	/**
	 * Headers put on every request that goes through execute; null means none. They are applied
	 * with setHeader, so each replaces any same-named header already on the request.
	 */
	private List<NameValuePair> defaultHeaders;

    /**
     * When non-null, given to every client newHttpClient builds, so cookies received on one call
     * are sent on later ones.
     */
    private CookieStore cookieStore;

    /**
     * When true, newHttpClient installs a socket factory built from a fresh SSLContext.
     */
    private boolean ssl;
	
	public HttpHelper() {
		this.defaultHeaders = null;
		this.cookieStore = null;
		this.ssl = false;
	}

	public HttpHelper(List<NameValuePair> defaultHeaders) {
		this.defaultHeaders = defaultHeaders;
        this.cookieStore = null;
        this.ssl = false;
	}

    public void setCookieStore(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public static String buildGetUrl(String baseURL, List<NameValuePair> params)
			throws GeneApiException {

		if (params == null) {
			params = EMPTY_PARAMS;
		}

		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, Consts.UTF_8);
			return baseURL + '?' + EntityUtils.toString(entity, Consts.UTF_8);
		} catch (Exception e) {
			throw new GeneApiException(e.getMessage());
		}
	}

	public String doGet(String url) 
			throws GeneApiException, RedirectException {
		
		logger.debug("doGet " + url);

		HttpGet request = new HttpGet(url);
		return execute(request);
	}
	
	/**
	 * The query is put into the URL by buildGetUrl; the debug log shows the URL before the query
	 * is added.
	 */
	public String doGet(String url, List<NameValuePair> params)
			throws GeneApiException, RedirectException {

		logger.debug("doGet " + url);
		HttpGet request = new HttpGet(buildGetUrl(url, params));
		return execute(request);
	}
	
	/**
	 * Sends a POST with the params in the query string and no body, unlike doPost, which sends
	 * them as a form body.
	 */
	public String doPostQuery(String url, List<NameValuePair> params)
			throws GeneApiException, RedirectException {

        HttpPost request = new HttpPost(buildGetUrl(url, params));
		return execute(request);
	}
	
	public String doDelete(String url) 
			throws GeneApiException, RedirectException {

		HttpDelete request = new HttpDelete(url);
		return execute(request);
	}

	/**
	 * Form-encodes params into the PUT body as UTF-8; null params give an empty body.
	 */
	public String doPut(String url, List<NameValuePair> params)
			throws GeneApiException, RedirectException {

		logger.info("doPut " + url);
		if (params == null) {
			params = EMPTY_PARAMS;
		}

		HttpPut request = new HttpPut(url);
		request.setEntity(new UrlEncodedFormEntity(params, Consts.UTF_8));
		return execute(request);
	}	

	public String doPost(String url, List<NameValuePair> params)
			throws GeneApiException, RedirectException {

		if (params == null) {
			params = EMPTY_PARAMS;
		}

		HttpPost request = new HttpPost(url);
        request.setEntity(new UrlEncodedFormEntity(params, Consts.UTF_8));
        return execute(request);
	}	
	
	/**
	 * Builds a multipart body. The file part under fileParam is added only if the file is non-null
	 * and exists, so a missing file yields a request with just the text fields. Each param becomes
	 * a UTF-8 text/plain part, added in list order.
	 */
	public String doUpload(String url, String fileParam, File file,
			List<NameValuePair> params) throws GeneApiException, RedirectException {

		logger.info("doUpload:" + url + ", filePath:" + (file != null ? file.getAbsolutePath() : null));
		
		if (params == null) {
			params = EMPTY_PARAMS;
		}
		
		HttpPost request = new HttpPost(url);
		MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();

		if (file != null && file.exists()) {
			// 把文件加到HTTP的post请求中
			FileBody bin = new FileBody(file);
			multipartEntityBuilder.addPart(fileParam, bin);
		}

		for (NameValuePair kv : params) {
			StringBody body = new StringBody(kv.getValue(), ContentType.create("text/plain", Consts.UTF_8));
			multipartEntityBuilder.addPart(kv.getName(), body);
		}
		
		HttpEntity reqEntity = multipartEntityBuilder.build();
		request.setEntity(reqEntity);

		return execute(request);
	}
	
	/**
	 * Sends the file's bytes as the whole POST body, with no multipart wrapping and no file name.
	 */
	public String doUpload(String url, File file)
			throws GeneApiException, RedirectException {
		
		logger.info("do upload:" + url);
		
		HttpPost request = new HttpPost(url);
		FileEntity fileEntity = new FileEntity(file);
		
		request.setEntity(fileEntity);

		return execute(request);
	}

    /**
     * PUT counterpart of the raw file upload; file must be non-null because its path is logged
     * before anything else.
     */
    public String doPutUpload(String url, File file)
            throws GeneApiException, RedirectException {

        logger.info("doUpload:" + url + ", filePath:" + file.getAbsolutePath());

        HttpPut request = new HttpPut(url);
        FileEntity fileEntity = new FileEntity(file);

        request.setEntity(fileEntity);
        return execute(request);
    }
	
	/**
	 * In-memory twin of the multipart file upload. The byte part is skipped when contents is null
	 * or empty, and fileName is used only as that part's file name.
	 */
	public String doUpload(String url, String fileParam, String fileName, byte[] contents,
			List<NameValuePair> params) throws GeneApiException, RedirectException {

		logger.info("doUpload:" + url + ", fileName:" + fileName);
		
		if (params == null) {
			params = EMPTY_PARAMS;
		}
		
		HttpPost request = new HttpPost(url);
		MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();

		if (contents != null && contents.length > 0) {
			// 把文件加到HTTP的post请求中
			ByteArrayBody bsData = new ByteArrayBody(contents, fileName);
			multipartEntityBuilder.addPart(fileParam, bsData);
		}

		for (NameValuePair kv : params) {
			StringBody body = new StringBody(kv.getValue(), ContentType.create("text/plain", Consts.UTF_8));
			multipartEntityBuilder.addPart(kv.getName(), body);
		}
		
		HttpEntity reqEntity = multipartEntityBuilder.build();
		request.setEntity(reqEntity);

		return execute(request);
	}


	
	/**
	 * Sends the byte array as the whole PUT body.
	 */
	public String doPutUpload(String url, byte[] contents)
			throws GeneApiException, RedirectException {

		logger.info("doPutUpload:" + url);

		HttpPut request = new HttpPut(url);
        HttpEntity reqEntity = new ByteArrayEntity(contents);
        request.setEntity(reqEntity);

		return execute(request);
	}

	/**
	 * Sends the byte array as the whole POST body.
	 */
	public String doPostUpload(String url, byte[] contents)
			throws GeneApiException, RedirectException {

		logger.info("doPostUpload:" + url);

		HttpPost request = new HttpPost(url);
		HttpEntity reqEntity = new ByteArrayEntity(contents);
		request.setEntity(reqEntity);

		return execute(request);
	}

	/**
	 * Writes to localFilePath only on status 200, streaming the entity to disk without holding it
	 * in memory, and overwrites any existing file. Any other status, redirects included, reads the
	 * body as text and throws it with the code in a GeneApiException.
	 */
	public void doGetToFile(String url, String localFilePath)
			throws GeneApiException, RedirectException {

		logger.debug("doGetToFile " + url);
		
		HttpGet request = new HttpGet(url);
		try (CloseableHttpClient client = newHttpClient()) {
			HttpResponse resp = client.execute(request);
			if (resp.getStatusLine().getStatusCode() == 200) {
				try (FileOutputStream out = new FileOutputStream(localFilePath)) {
					resp.getEntity().writeTo(out);
				}
			} else {
				logger.error("http errorcode " + resp.getStatusLine().getStatusCode());
				String response = EntityUtils.toString(resp.getEntity());
				throw new GeneApiException(resp.getStatusLine().getStatusCode(), response);
			}
		} catch (IOException e) {
			logger.error("Exception in http request ");
			e.printStackTrace();
			throw new GeneApiException("IOException " + e.toString());
		}
		
	}

	/**
	 * Perform Http request and return response(string) if status code is 200 or 201. 
	 * If status code is redirect status, exception RedirectException is thrown.
	 * If any error occurs, exception GeneApiException is thrown. 
	 */
	private String execute(HttpRequestBase request)
			throws GeneApiException, RedirectException {
		
		try (CloseableHttpClient client = newHttpClient()) {
			// Done here so that every execute-based method sends the same headers.
			if (defaultHeaders != null) {
				for (NameValuePair kv : defaultHeaders) {
					request.setHeader(kv.getName(), kv.getValue());
				}
			}
			
			// Each request gets a fresh client, closed when the call ends, so state is shared only
			// through cookieStore.
			CloseableHttpResponse resp = client.execute(request);
			HttpEntity resEntity = resp.getEntity();
			// The body is read fully before the status is checked, so error responses can carry it
			// in the exception; a response without an entity gives null.
			String response = resEntity == null ? null : EntityUtils.toString(resEntity);
			int statuscode = resp.getStatusLine().getStatusCode();
			logger.debug("Http Status Code: " + statuscode);

		    if (statuscode == 200 || statuscode == 201) {
		    	logger.debug("http response: " + response);
				return response;
	        } else if(statuscode == 302 || statuscode == 301 || statuscode == 303 || statuscode == 307){ 
				// Header lookup ignores case, so "location" matches "Location".
				Header header = resp.getFirstHeader("location");
				if (header != null) {
					throw new RedirectException(statuscode, header.getValue());
				} else {
					throw new GeneApiException("Invalid redirect");
				}	
			} else {
				// Any other status, e.g. 204 or 404, becomes a GeneApiException holding the code
				// and the body, which may be null.
				throw new GeneApiException(statuscode, response);
			}
		} catch (IOException e) {
			// Covers failures while sending, reading or closing the client; only the exception's
			// text survives in the rethrown GeneApiException.
			logger.error(e, e);
			throw new GeneApiException("IOException " + e.toString());
		}
	}

    /**
     * Builds a new client on each call, using the library defaults plus the instance's cookie
     * store. When ssl is set, it also installs a socket factory from an SSLContext built with no
     * extra key or trust material. If building that context fails, the error is printed and the
     * client keeps the default socket factory.
     */
    private CloseableHttpClient newHttpClient() {
        HttpClientBuilder httpClientBuilder = HttpClients.custom();

        if (cookieStore != null ) {
            httpClientBuilder.setDefaultCookieStore(cookieStore);
        }

        if (ssl) {
            try {
                SSLContext sslContext = new SSLContextBuilder()
                        .build();
                SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext);
                httpClientBuilder.setSSLSocketFactory(sslsf);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return httpClientBuilder.build();
    }

}
