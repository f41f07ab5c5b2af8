/*
 * Talks to a CAS server over HTTP: validate exchanges a service ticket for user details, and
 * authenticate trades a ticket-granting ticket for a proxy ticket. Static helpers pull the TGT
 * from a cookie header and the ticket from a redirect URL. Both network paths go through
 * fetchDocument, which GETs a URL and parses the XML reply into a DOM. validate calls it directly
 * and blocks its caller, while authenticate runs it in an AsyncTask and then waits for the result.
 */
package edu.dorrira.ictutils.library.login;

import static edu.dorrira.ictutils.library.logging.LogUtils.LOGD;
import static edu.dorrira.ictutils.library.logging.LogUtils.LOGW;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import edu.dorrira.ictutils.exception.CasAuthenticateException;
import edu.dorrira.ictutils.exception.NetworkRequestException;
import edu.dorrira.ictutils.exception.ParseException;
import edu.dorrira.ictutils.library.logging.LogUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CasClient {
	private static final String TAG = LogUtils.makeLogTag(CasClient.class);

	private static CasClient mInstance;

	/**
	 * Lazy singleton without locking; the class has no instance fields, so a duplicate created by
	 * a race would behave the same.
	 */
	public static CasClient getInstance() {
		if (mInstance == null) {
			mInstance = new CasClient();
		}
		return mInstance;
	}

	/* Constants for TGT handling */
	private static final String CASTGC_COOKIE_NAME = "CASTGC";
	public final static char COOKIE_NAME_VALUE_SEPARATOR = '=';
	public final static String COOKIE_VALUE_DELIMITER = ";";

	/* Constants for CAS URLs */
	private static final String VALIDATE_URL_PART = "serviceValidate";
	private static final String PROXY_URL_PART = "proxy";
	private static final String SVC_PROXY_URL_PART = "j_spring_cas_security_proxyreceptor";

	/**
	 * Uses a new client per call; a non-200 status or an I/O error becomes
	 * NetworkRequestException, and XML setup or parse errors become ParseException naming the URL.
	 */
	private static Document fetchDocument(String resource) throws NetworkRequestException {
		HttpGet httpGet = new HttpGet(resource);
		HttpClient client = new DefaultHttpClient();
		HttpResponse resp;
		try {
			resp = client.execute(httpGet);
			final StatusLine status = resp.getStatusLine();
			if (status.getStatusCode() != HttpStatus.SC_OK) {
				LOGD(TAG, "HTTP error, invalid server status code: " + resp.getStatusLine());
				throw new NetworkRequestException("HTTP error, invalid server status code: "
						+ resp.getStatusLine());
			}
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			return db.parse(resp.getEntity().getContent());
		} catch (IOException e1) {
			throw new NetworkRequestException("HTTP error: " + e1);
		} catch (ParserConfigurationException e) {
			throw new ParseException(resource);
		} catch (SAXException e) {
			throw new ParseException(resource);
		} finally {
			// Runs on success and on failure, releasing the connections of the client this call
			// created.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Background fetch used by authenticate; it returns null instead of throwing when the argument
	 * count is wrong or the fetch fails.
	 */
	private static class DocumentTask extends AsyncTask<String, Void, Document> {
		@Override
		protected Document doInBackground(String... params) {
			if (params.length != 1) return null;
			try {
				return fetchDocument(params[0]);
			} catch (NetworkRequestException e) {
				// authenticate reports the missing document as a CasAuthenticateException.
				e.printStackTrace();
				return null;
			}
		}
	}

	private static String getValidationUrl(String casUrl) {
		return String.format("%s/%s", casUrl, VALIDATE_URL_PART);
	}

	private static String getProxyGrantingTicketUrl(String serviceUrl) {
		return String.format("%s/%s", serviceUrl, SVC_PROXY_URL_PART);
	}

	public CasUser validate(String casURL, String serviceURL, String serviceTicket)
			throws NetworkRequestException {
		LOGD(TAG, String.format("validating the service ticket %s...",  serviceTicket));

		// Yields
		// casURL/serviceValidate?service=S&ticket=T&pgtUrl=S/j_spring_cas_security_proxyreceptor,
		// with each query value percent-encoded.
		String url = String.format("%s?service=%s&ticket=%s&pgtUrl=%s", getValidationUrl(casURL),
				Uri.encode(serviceURL), Uri.encode(serviceTicket), Uri.encode(getProxyGrantingTicketUrl(serviceURL)));
		LOGD(TAG, String.format("validation url: %s",   url));

		Document doc = fetchDocument(url);
		// Exactly one success element is required; a failure reply or any other shape ends as
		// CasAuthenticateException.
		if (doc.getElementsByTagName("cas:authenticationSuccess").getLength() != 1) {
			throw new CasAuthenticateException(serviceURL);
		}

		// Each attribute takes the text of the first matching element; a missing one stays null
		// and is only logged, so CasUser can hold nulls.
		String lastName = null;
		NodeList lastNames = doc.getElementsByTagName("cas:lastName");
		if (lastNames != null && lastNames.getLength() > 0) {
			lastName = lastNames.item(0).getTextContent();
		}
		if (TextUtils.isEmpty(lastName)) {
			LOGW(TAG, "Last name for this user is empty");
		}

		String firstName = null;
		NodeList firstNames = doc.getElementsByTagName("cas:firstName");
		if (firstNames != null && firstNames.getLength() > 0) {
			firstName = firstNames.item(0).getTextContent();
		}
		if (TextUtils.isEmpty(firstName)) {
			LOGW(TAG, "First name for this user is empty");
		}

		String principalUserName = null;
		NodeList principalUserNames = doc.getElementsByTagName("cas:userPrincipalName");
		if (principalUserNames != null && principalUserNames.getLength() > 0) {
			principalUserName = principalUserNames.item(0).getTextContent();
		}
		if (TextUtils.isEmpty(principalUserName)) {
			LOGW(TAG, "Principal user name for this user is empty");
		}

		CasUser user = new CasUser(lastName, firstName, principalUserName);

		LOGD(TAG, String.format("Validation success. [User: %s]",  principalUserName != null ? principalUserName : "null"));

		return user;
	}

	/**
	 * Splits a Cookie header on semicolons and maps trimmed names to values, so "a=1;
	 * CASTGC=TGT-9" yields "TGT-9". A repeated name keeps its last value, and a token without '='
	 * makes substring throw StringIndexOutOfBoundsException. Returns null when there is no CASTGC
	 * cookie.
	 */
	public static String getTgtFromCookies(String cookies) {
		if (cookies == null) return null;

		StringTokenizer st = new StringTokenizer(cookies, COOKIE_VALUE_DELIMITER);
		Map<String,String> cookie = new HashMap<String,String>();

		// insert the tokens into a Map for easier and quicker lookup.
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			cookie.put(token.substring(0, token.indexOf(COOKIE_NAME_VALUE_SEPARATOR)).trim(),
					token.substring(token.indexOf(COOKIE_NAME_VALUE_SEPARATOR) + 1, token.length()).trim());
		}

		return cookie.get(CASTGC_COOKIE_NAME);
	}

	/**
	 * Returns the decoded value of the first "ticket" query parameter, or null when there is none
	 * or the string is not a valid URI.
	 */
	public static String getServiceTicketFromUrl(String url) {
		try {
			List<NameValuePair> parameters = URLEncodedUtils.parse(new URI(url), "UTF-8");
			for (NameValuePair parameter : parameters) {
				if (parameter.getName().equals("ticket")) {
					return parameter.getValue();
				}
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Flag shared across recursive printXML calls; a leaf sets it so that its parent's closing tag
	 * stays on the same line.
	 */
	private static boolean skipNL;
	private static String printXML(Node root){
		//Set the initial tabIndent for the XML file
		String tabIndent = "";
		skipNL = false;
		return printXML(root, tabIndent);
	}

	/**
	 * Indents two spaces per depth; for an element a holding text x, the output is a newline
	 * followed by <a>x</a>, with no break before the closing tag.
	 */
	private static String printXML(Node root, String tabIndent){
		String print = "";
		if(root.getNodeType() == Node.ELEMENT_NODE){

			print = print + "\n" + tabIndent + "<" + root.getNodeName() + ">";
		}
		//retrieve all children nodes from your structure
		NodeList children = root.getChildNodes();
		if (children.getLength() > 0) {
			for(int i = 0; i < children.getLength(); i++){
				//setup recursive call
				print = print + printXML(children.item(i), tabIndent + "  ");
			}
		} else {
			if (!(root.getNodeValue() == null)) {
				print = root.getNodeValue();
			}
			skipNL = true;
		}
		if(root.getNodeType() == Node.ELEMENT_NODE){

			if(skipNL == false){ print = print + "\n" + tabIndent; }
			skipNL = false;
			print = print+ "</" + root.getNodeName() + ">";
		}
		return print;
	}

	/**
	 * Requests a proxy ticket for service, sending tgt as the pgt parameter, and blocks until the
	 * background task returns; every failure comes back as CasAuthenticateException.
	 */
	public String authenticate(String casURL, String tgt, String service) throws CasAuthenticateException {

		if (TextUtils.isEmpty(tgt)) {
			throw new CasAuthenticateException(service);
		}

		String url = String.format("%s/%s?service=%s&pgt=%s", casURL, PROXY_URL_PART, Uri.encode(service), Uri.encode(tgt));

		try {
			AsyncTask<String, Void, Document> task = new DocumentTask().execute(url);
			// get() waits for the task, so the calling thread is blocked for the whole request.
			Document doc = task.get();
			if (doc.getElementsByTagName("cas:proxyTicket").getLength() != 1) {
				throw new CasAuthenticateException(service);
			}
			String serviceTicket = doc.getElementsByTagName("cas:proxyTicket").item(0).getTextContent();
			if (TextUtils.isEmpty(serviceTicket)) {
				throw new CasAuthenticateException(service);
			}
			LOGD(TAG, String.format("CAS authentication for [%s] successfully passed. Service Service Ticket: %s ",  service, serviceTicket));
			return serviceTicket;

		} catch (Exception e) {
			LOGD(TAG, String.format("Could not authenticate on CAS [service: %s]", service));
			e.printStackTrace();
			throw new CasAuthenticateException(service);
		}
	}
}
