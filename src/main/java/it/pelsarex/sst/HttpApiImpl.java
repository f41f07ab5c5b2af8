package it.pelsarex.sst;

import static it.pelsarex.sst.android.util.LogUtils.LOGD;
import static it.pelsarex.sst.android.util.LogUtils.makeLogTag;

import android.text.TextUtils;

import it.pelsarex.sst.android.util.Comparators;
import it.pelsarex.sst.android.util.PartnersManager;
import it.pelsarex.sst.error.SSTCredentialsException;
import it.pelsarex.sst.error.SSTException;
import it.pelsarex.sst.model.SSTType;
import it.pelsarex.sst.model.WebEntry;
import it.pelsarex.sst.parser.xml.AbstractParser;
import it.pelsarex.sst.parser.xml.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Performs HTTP-XML communication with the REST service.
 */
public class HttpApiImpl implements HttpApi {
	/**
	 * The id lists built by MintPartnersManager reach these methods through the PartnersManager
	 * argument.
	 */
	private static final String TAG = makeLogTag(HttpApiImpl.class);

	/** Default timeout for HTTP requests (in seconds). */
	private static final int TIMEOUT = 60;

	/** Default client version to send. */
	protected static final String DEFAULT_CLIENT_VERSION = "it.pelsarex.sst";

	/** Default Accept-Encoding header value to send. */
	protected static final String DEFAULT_ACCEPT_ENCODING = "gzip,deflate";

	/** Default Content-Type header value to send. */
	protected static final String DEFAULT_CONTENT_TYPE = "text/xml;charset=UTF-8";

	/** Low-level HTTP client to execute REST requests. */
	private DefaultHttpClient mHttpClient = createHttpClient();

	/** New implementation of the API functionality. */
	private List<HttpApi> mHttpNewApis = new ArrayList<HttpApi>();

	/** Compressions that are used during HTTP requests. */
	public enum Compression {
		/**
		 * GZIP_PLUS means the body is compressed twice, so two GZIPInputStream layers are stacked
		 * when it is read.
		 */
		GZIP_PLUS("gzip+"), GZIP("gzip"), NONE("none");

		private final String value;

		Compression(String value) {
			this.value = value;
		}

		/**
		 * Returns the enum field with the specified value.
		 *
		 * @param value The value of the field.
		 *
		 * @return The corresponding field, never null.
		 */
		public static Compression fromValue(String value) {
			for(Compression compression : Compression.values()) {
				if(compression.value.equals(value)) {
					return compression;
				}
			}
			// An unknown value throws instead of falling back to NONE, so a bad setting shows up
			// at once.
			throw new IllegalArgumentException("Invalid value: " + value);
		}

		public String toString() {
			return value;
		}
	}

	/**
	 * Constructs the HttpApi object.
	 */
	public HttpApiImpl() {
		// Setup of the new API implementations.
		mHttpNewApis.add(new UnifiedHttpApi(this));
	}

	/**
	 * Returns the merged list of news items of all API implementations.
	 *
	 * @return The list of news items.
	 */
	@Override
	public it.pelsarex.sst.model.List<WebEntry> newsList(String tgt, PartnersManager partnersManager, String language, String dateString, String timeFrameString)
			throws SSTException, IOException {

		// Results from all implementations are merged first, so duplicates across sources can be
		// dropped in one pass.
		it.pelsarex.sst.model.List<WebEntry> newsList = new it.pelsarex.sst.model.List<WebEntry>();
		for(HttpApi httpApi : mHttpNewApis) {
			it.pelsarex.sst.model.List<WebEntry> domainNewsList = httpApi.newsList(
					tgt, partnersManager, language, dateString, timeFrameString);
			newsList.addAll(domainNewsList);
		}

		// Incomplete items are dropped, unlike the kiosk list, which keeps them.
		postProcess(newsList, false);

		// Sort the list by item's date, in descending order (newest items first).
		Collections.sort(newsList, Comparators.getWebEntryValidFromDescComparator());

		return newsList;
	}

	@Override
	public it.pelsarex.sst.model.List<WebEntry> eventList(String tgt, PartnersManager partnersManager, String language,
			String dateString, String timeFrameString) throws SSTException, IOException {

		it.pelsarex.sst.model.List<WebEntry> eventList = new it.pelsarex.sst.model.List<WebEntry>();
		for(HttpApi httpApi : mHttpNewApis) {
			it.pelsarex.sst.model.List<WebEntry> domainEventList = httpApi.eventList(
					tgt, partnersManager, language, dateString, timeFrameString);
			eventList.addAll(domainEventList);
		}

		postProcess(eventList, false);

		// Sort the list by item's date, in ascending order (earliest items first).
		Collections.sort(eventList, Comparators.getWebEntryValidFromAscComparator());

		return eventList;
	}

	@Override
	public it.pelsarex.sst.model.List<WebEntry> pressItemList(String tgt, PartnersManager partnersManager,
			String language, String dateString, String timeFrameString) throws SSTException,
			IOException {

		it.pelsarex.sst.model.List<WebEntry> pressItemList = new it.pelsarex.sst.model.List<WebEntry>();
		for(HttpApi httpApi : mHttpNewApis) {
			it.pelsarex.sst.model.List<WebEntry> domainPressItemList = httpApi.pressItemList(
					tgt, partnersManager, language, dateString, timeFrameString);
			pressItemList.addAll(domainPressItemList);
		}

		postProcess(pressItemList, false);

		// Sort the list by item's date, in descending order (newest items first).
		Collections.sort(pressItemList, Comparators.getWebEntryValidFromDescComparator());

		return pressItemList;
	}

	/**
	 * Returns the merged list of kiosk items of all API implementations.
	 * Incomplete items are kept.
	 *
	 * @return The list of kiosk items.
	 */
	@Override
	public it.pelsarex.sst.model.List<WebEntry> kioskList(String tgt, PartnersManager partnersManager, String language, String dateString, String timeFrameString)
			throws SSTException, IOException {

		// The kiosk list uses the same merge, but passes true so items with no text and no image
		// are kept.
		it.pelsarex.sst.model.List<WebEntry> kioskList = new it.pelsarex.sst.model.List<WebEntry>();
		for(HttpApi httpApi : mHttpNewApis) {
			it.pelsarex.sst.model.List<WebEntry> domainKioskList = httpApi.kioskList(
					tgt, partnersManager, language, dateString, timeFrameString);
			kioskList.addAll(domainKioskList);
		}

		postProcess(kioskList, true);

		Collections.sort(kioskList, Comparators.getWebEntryValidFromDescComparator());

		return kioskList;
	}

	// Human readable HTTP header keys.

	/** HTTP header key to specify the version of a client. */
	protected static final String CLIENT_VERSION_HEADER = "User-Agent";

	/** HTTP header key to specify the action of an SOAP request. */
	protected static final String SOAP_ACTION_HEADER = "SOAPAction";

	/** HTTP header key to specify the authorization (TGT-key) for an operation. */
	protected static final String AUTHORIZATION_HEADER = "Authorization";

	/** HTTP header key to specify the content type. */
	protected static final String CONTENT_TYPE_HEADER = "Content-Type";

	/** HTTP header key to specify the acceptable encoding. */
	protected static final String ACCEPT_ENCODING_HEADER = "Accept-Encoding";

	/** HTTP header key to specify the language of the returned message. */
	protected static final String ACCEPT_LANGUAGE_HEADER = "Accept-Language";

	// HTTP header format definitions.

	/** HTTP authorization header value format. */
	protected static final String AUTHORIZATION_FORMAT = "TGTAuth %s";

	/**
	 * Returns an HttpPost instance with the specified settings.
	 *
	 * @param url The target URL.
	 * @param soapAction The action of the SOAP request.
	 * @param contentType The content-type of the request.
	 * @param acceptEncoding The accepted encoding of the response content.
	 * @param content The content/body of the POST request.
	 *
	 * @return A HttpPost instance.
	 */
	protected HttpPost createHttpPost(String url, String soapAction, String contentType, String acceptEncoding, String content) {
		LOGD(TAG, "creating HttpPost for: " + url);

		HttpPost httpRequest = new HttpPost(url);
		httpRequest.addHeader(CLIENT_VERSION_HEADER, DEFAULT_CLIENT_VERSION);
		httpRequest.addHeader(SOAP_ACTION_HEADER, soapAction);
		httpRequest.addHeader(CONTENT_TYPE_HEADER, contentType);
		httpRequest.addHeader(ACCEPT_ENCODING_HEADER, acceptEncoding);

		try {
			// The body is encoded in the UTF-8 named in DEFAULT_CONTENT_TYPE.
			httpRequest.setEntity(new StringEntity(content, "UTF-8"));
		} catch (UnsupportedCharsetException e) {
			throw new IllegalArgumentException("Unable to encode http parameters.");
		}

		LOGD(TAG, "Created: " + httpRequest);

		return httpRequest;
	}

	/**
	 * Executes an HTTP request and converts the resulting XML-stream with the
	 * specified {@link Parser} implementation into the Java-model.
	 *
	 * @param httpRequest The HTTP request to perform.
	 * @param parser The {@link Parser} implementation which converts the
	 * returned stream into the Java-model.
	 * @param compression The used compression of the stream, if one was set.
	 *
	 * @return The Java-model result object.
	 */
	protected SSTType executeHttpRequest(HttpRequestBase httpRequest,
			Parser<? extends SSTType> parser, Compression compression)
					throws SSTException, IOException {

		LOGD(TAG, "doHttpRequest: " + httpRequest.getURI());
		HttpResponse httpResponse = executeHttpRequest(httpRequest);
		LOGD(TAG, "executed HttpRequest for: " + httpRequest.getURI().toString());

		// Each error branch consumes the entity before throwing so the pooled connection is
		// released.
		switch (httpResponse.getStatusLine().getStatusCode()) {
		case HttpStatus.SC_OK:
			InputStream in = httpResponse.getEntity().getContent();
			try {
				// The stream is unwrapped from the outermost layer in; the compression must match
				// what was requested or reading fails.
				if (compression == Compression.GZIP_PLUS) {
					in = new GZIPInputStream(new GZIPInputStream(in));
				}
				else if (compression == Compression.GZIP) {
					in = new GZIPInputStream(in);
				}

				// The parser's mode chooses between an array of elements and a single root
				// element.
				if(parser.getMode() == Parser.Mode.ARRAY) {
					return parser.parseArray(AbstractParser.createXmlPullParser(in));
				} else {
					return parser.parse(AbstractParser.createXmlPullParser(in));
				}
			} finally {
				// Closing the outermost stream also closes the response stream, which releases the
				// connection even when parsing throws.
				in.close();
			}
		case HttpStatus.SC_NOT_FOUND:
			httpResponse.getEntity().consumeContent();
			throw new SSTException(httpResponse.getStatusLine().toString());
		// A 401 gets its own exception type so callers can tell bad credentials apart from other
		// failures.
		case HttpStatus.SC_UNAUTHORIZED:
			httpResponse.getEntity().consumeContent();
			LOGD(TAG, "HTTP Code: " + HttpStatus.SC_UNAUTHORIZED);
			throw new SSTCredentialsException(httpResponse.getStatusLine().toString());
		case HttpStatus.SC_INTERNAL_SERVER_ERROR:
			httpResponse.getEntity().consumeContent();
			LOGD(TAG, "HTTP Code: " + HttpStatus.SC_INTERNAL_SERVER_ERROR);
			throw new SSTException("SST is down. Try again later.");
		default:
			LOGD(TAG, "Default case for status code reached: " + httpResponse.getStatusLine().toString());
			httpResponse.getEntity().consumeContent();
			throw new SSTException("Error connecting to SST: "
					+ httpResponse.getStatusLine().getStatusCode() + ". Try again later.");
		}
	}

	/**
	 * Executes an HTTP request on the local {@link DefaultHttpClient} instance.
	 * Expired connections are closed before the request is executed.
	 *
	 * @param httpRequest The request to execute.
	 *
	 * @return The HTTP response to the request.
	 */
	protected HttpResponse executeHttpRequest(HttpRequestBase httpRequest) throws IOException {
		LOGD(TAG, "executing HttpRequest for: " + httpRequest.getURI().toString());
		try {
			// Stale checking is turned off in createHttpParams, so expired pooled connections are
			// cleared here before each call.
			mHttpClient.getConnectionManager().closeExpiredConnections();
			return mHttpClient.execute(httpRequest);
		} catch (IOException e) {
			// Aborting frees the connection so a failed request does not keep a pool slot; the
			// IOException is rethrown unchanged.
			httpRequest.abort();
			throw e;
		}
	}

	/**
	 * Returns an HTTP client object.
	 *
	 * @return A default HTTP client.
	 */
	protected static final DefaultHttpClient createHttpClient() {
        SchemeRegistry supportedSchemes = new SchemeRegistry();
        supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        supportedSchemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        HttpParams httpParams = createHttpParams();
        // Redirects are not followed, so a 3xx response falls through to the default error branch.
        HttpClientParams.setRedirecting(httpParams, false);

        ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, supportedSchemes);
        return new DefaultHttpClient(ccm, httpParams);
    }

	private static final HttpParams createHttpParams() {
        final HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        // TIMEOUT is in seconds; 1000 * 60 = 60000 ms for both the connect timeout and the read
        // timeout.
        HttpConnectionParams.setConnectionTimeout(params, 1000 * TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, 1000 * TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        return params;
	}

	/**
	 * Performs post-processing such as removal of duplicate items for example.
	 * The list is modified directly without making a copy.
	 */
	private void postProcess(it.pelsarex.sst.model.List<WebEntry> webEntryList, boolean keepIfHasIncompleteInformation) {
		// Sort out duplicates.
		Set<String> ids = new HashSet<String>();

		// Walking from the end lets remove(i) run without shifting the items still to be checked.
		for (int i = webEntryList.size() - 1; i >= 0; i--) {
			WebEntry webEntry = webEntryList.get(i);

			// A null id is stored in the set like any other value, so a second null-id item is
			// also dropped as a duplicate.
			if (ids.contains(webEntry.id)) {
				webEntryList.remove(i);
				continue;
			}

			// The id is recorded before the completeness checks, so a removed incomplete item
			// still blocks later copies with the same id.
			ids.add(webEntry.id);

			// Filter out items that are incomplete or have null values.
			if (TextUtils.isEmpty(webEntry.domain)) {
				webEntryList.remove(i);
			} else {
				// One non-empty field among teaser and body counts as text; source stands for the
				// image.
				boolean hasTextualContent = !(TextUtils.isEmpty(webEntry.teaser) && TextUtils.isEmpty(webEntry.body));
				boolean hasImage = !TextUtils.isEmpty(webEntry.source);

				if (!hasImage && !hasTextualContent && !keepIfHasIncompleteInformation) {
					webEntryList.remove(i);
				}
			}

		}
	}
}
