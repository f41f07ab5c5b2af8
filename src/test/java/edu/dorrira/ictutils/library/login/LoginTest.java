/*
 * Runs the CAS sign-in flow against the local server of StandInRule. A Caller activity starts
 * LoginActivity, the test drives its WebView client by hand with the addresses the server returns,
 * and the caller's callbacks record the outcome. signIn posts the login form straight over
 * HttpURLConnection to get the CASTGC cookie and the redirect that carries a service ticket; the
 * test then plants the cookie in CookieManager and feeds the address to the client. Other tests
 * call CasClient directly for proxy tickets, validation errors and cookie and URL parsing. setUp
 * runs before each test, so sCasUrl is restored even after a test points it at a closed port.
 */
package edu.dorrira.ictutils.library.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import edu.dorrira.ictutils.R;
import edu.dorrira.ictutils.exception.CasAuthenticateException;
import edu.dorrira.ictutils.exception.NetworkRequestException;

import it.pelsarex.mint.android.StandInRule;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 10 and 11: CAS login for a LoginAwareActivity, and proxy tickets from its TGT. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * This is the service the caller asks CAS to sign in to. It shows up URL-encoded as the
     * service parameter of the login address asserted below.
     */
    private static final String SERVICE = "http://127.0.0.1/mint";
    /**
     * The field is static because Robolectric creates Caller itself and Caller reads the CAS
     * address through getCasUrl. setUp rebuilds it from the server's base URL for each test.
     */
    static String sCasUrl;

    @Rule
    public StandInRule standIn = new StandInRule();

    /** A caller's activity (not in the manifest). */
    public static class Caller extends LoginAwareActivity {
        /**
         * tgt and user stay null until onLoginSuccess runs, which the failure tests use to show
         * that no sign-in happened.
         */
        String tgt;
        CasUser user;
        boolean dismissed;

        @Override protected String getCasUrl() { return sCasUrl; }
        @Override protected String getServiceUrl() { return SERVICE; }
        @Override protected void onLoginSuccess(String tgt, CasUser user) { this.tgt = tgt; this.user = user; }
        @Override protected void onLoginDismiss() { dismissed = true; }
        @Override protected String getLoginSuccessIntentString() { return "test.LOGIN_SUCCESS"; }
        @Override protected String getLoginDismissIntentString() { return "test.LOGIN_DISMISS"; }
    }

    private Caller mCaller;

    @Before
    public void setUp() {
        sCasUrl = standIn.getServer().getBaseUrl() + "/cas";
        // The caller is fully set up before each test so that startLoginProcess can read its CAS
        // and service URLs.
        mCaller = Robolectric.buildActivity(Caller.class).setup().get();
    }

    /**
     * Starts the login from the caller, then builds LoginActivity from the intent the caller
     * fired, because Robolectric only records started activities. Idling the main looper lets the
     * activity finish its setup and load the login page.
     */
    private LoginActivity startLogin(boolean requireBackPress) {
        mCaller.startLoginProcess(requireBackPress);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(mCaller).getNextStartedActivity()).setup().get();
        idle();
        return login;
    }

    @Test
    public void ticketPageSignsTheCallerIn() throws Exception {
        LoginActivity login = startLogin(false);
        WebView webView = (WebView) login.findViewById(R.id.webview_activitylogin);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String loginUrl = shadowOf(webView).getLastLoadedUrl();
        assertEquals(sCasUrl + "/login?service=http%3A%2F%2F127.0.0.1%2Fmint", loginUrl);
        // Finishing the login page itself, whose address has no ticket, should only make the
        // WebView visible.
        client.onPageFinished(webView, loginUrl);
        assertEquals(View.VISIBLE, webView.getVisibility());

        // The user submits the form: CAS sets its cookie and redirects to the service with a ticket.
        String[] answer = signIn(loginUrl);
        CookieManager.getInstance().setCookie(sCasUrl + "/", answer[0]);
        client.onPageFinished(webView, answer[1]);
        assertFalse(login.isFinishing()); // the ticket is validated in the background
        // waitUntil polls until the background validation finishes the activity; by then
        // onLoginSuccess has filled in tgt and user.
        StandInRule.waitUntil(login::isFinishing);


        // The TGT handed to the caller is the cookie's value: the text after "CASTGC=" up to the
        // first semicolon. For example, "CASTGC=TGT-1-a; Path=/" gives "TGT-1-a".
        assertEquals(answer[0].substring("CASTGC=".length(), answer[0].indexOf(';')), mCaller.tgt);
        assertEquals("Mario", mCaller.user.getFirstName());
        assertEquals("Rossi", mCaller.user.getLastName());
        assertEquals("mario.rossi", mCaller.user.getUserPrincipalName());
    }

    @Test
    public void beforeKitKatTheBlockedTicketAddressSignsTheCallerIn() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered to JELLY_BEAN_MR2 so that the ticket address goes to
        // shouldOverrideUrlLoading, which must return true and still sign the caller in. Because
        // SDK_INT is a static field that later tests share, the finally block puts the real level
        // back.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR2);
        try {
            LoginActivity login = startLogin(false);
            WebView webView = (WebView) login.findViewById(R.id.webview_activitylogin);
            String[] answer = signIn(shadowOf(webView).getLastLoadedUrl());
            CookieManager.getInstance().setCookie(sCasUrl + "/", answer[0]);
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, answer[1]));
            StandInRule.waitUntil(login::isFinishing);
            assertEquals("mario.rossi", mCaller.user.getUserPrincipalName());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void backDismissesOnTheSecondPressWhenAsked() {
        // With requireBackPress true, the first back press only shows a toast. The second press
        // finishes the login and calls onLoginDismiss, and no TGT reaches the caller.
        LoginActivity login = startLogin(true);
        login.onBackPressed();
        idle();
        assertEquals("Press back again to close the login.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(mCaller.dismissed);
        login.onBackPressed();
        idle();
        assertTrue(login.isFinishing());
        assertTrue(mCaller.dismissed);
        assertNull(mCaller.tgt);
    }

    @Test
    public void failingPageShowsTheErrorPanelWhoseButtonReloadsTheLogin() {
        LoginActivity login = startLogin(false);
        WebView webView = (WebView) login.findViewById(R.id.webview_activitylogin);
        String loginUrl = shadowOf(webView).getLastLoadedUrl();
        // Loading the form's target first makes it the last loaded URL. The assertion after the
        // try-again click then shows that the button goes back to the original login URL rather
        // than repeating the failed one.
        webView.loadUrl(sCasUrl + "/login"); // the form's target, which then fails
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The error should hide the WebView and show the
        // error panel.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "unreachable", sCasUrl + "/login");

        View panel = login.findViewById(R.id.p_activitylogin_error);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        login.findViewById(R.id.btn_loginactivity_tryagain).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(loginUrl, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void ticketThatCannotBeValidatedAsksForTheLoginAgain() throws Exception {
        // Binding port 0 takes a free port, and closing the socket straight away leaves nothing
        // listening there, so validating the ticket fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            sCasUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/cas";
        }
        LoginActivity login = startLogin(false);
        WebView webView = (WebView) login.findViewById(R.id.webview_activitylogin);
        CookieManager.getInstance().setCookie(sCasUrl + "/", "CASTGC=TGT-1-a");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, SERVICE + "?ticket=ST-1-a");
        // The failed validation is expected to reload the WebView once, so waiting for that reload
        // waits for the whole failure path. That path also shows a toast and removes the CAS
        // cookie set above.
        StandInRule.waitUntil(() -> shadowOf(webView).getReloadInvocations() == 1);

        assertEquals("The login failed. Please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(CookieManager.getInstance().getCookie(sCasUrl + "/"));
        assertFalse(login.isFinishing());
        assertNull(mCaller.tgt);
    }

    @Test
    public void authenticateTurnsTheTgtIntoAProxyTicket() throws Exception {
        // Signing in directly yields the CASTGC cookie. Putting another cookie in front of it
        // checks that getTgtFromCookies picks CASTGC out of a longer header.
        String cookie = signIn(sCasUrl + "/login?service=" + SERVICE)[0];
        String tgt = CasClient.getTgtFromCookies("JSESSIONID=1f; " + cookie);
        // authenticate trades the TGT for a proxy ticket for a different service, and validate
        // must accept that ticket for the same service address.
        String ticket = CasClient.getInstance().authenticate(sCasUrl, tgt, "http://127.0.0.1/other");
        assertTrue(ticket, ticket.startsWith("PT-"));
        assertEquals("mario.rossi", CasClient.getInstance()
                .validate(sCasUrl, "http://127.0.0.1/other", ticket).getUserPrincipalName());

        // Both an empty TGT and one the server never issued must be refused, and the exception
        // carries the service address that was requested.
        for (String refused : new String[] {"", "TGT-1-forged"}) {
            try {
                CasClient.getInstance().authenticate(sCasUrl, refused, "http://127.0.0.1/other");
                fail("no exception for " + refused);
            } catch (CasAuthenticateException expected) {
                assertEquals("http://127.0.0.1/other", expected.getResource());
            }
        }
    }

    @Test
    public void validateReportsRefusedTicketsAndFailedRequests() throws Exception {
        String unreachable;
        try (ServerSocket socket = new ServerSocket(0)) {
            unreachable = "http://127.0.0.1:" + socket.getLocalPort() + "/cas";
        }
        // Each case pairs a CAS base address with the expected start of the error message. The
        // real server refuses the forged ticket, the /nocas path answers 404, and the closed port
        // cannot be reached. Only prefixes are compared.
        String[][] cases = {{sCasUrl, "Authentication Error"},
                {standIn.getServer().getBaseUrl() + "/nocas", "HTTP error, invalid server status code: HTTP/1.1 404 Not Found"},
                {unreachable, "HTTP error: "}};
        for (String[] c : cases) {
            try {
                CasClient.getInstance().validate(c[0], SERVICE, "ST-1-forged");
                fail("no exception for " + c[0]);
            } catch (NetworkRequestException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().startsWith(c[1]));
            }
        }
    }

    @Test
    public void ticketsAndTgtAreReadOut() {
        assertEquals("TGT-7-x", CasClient.getTgtFromCookies("a=1; CASTGC=TGT-7-x; b=2"));
        assertNull(CasClient.getTgtFromCookies("a=1; b=2"));
        assertNull(CasClient.getTgtFromCookies(null));
        assertEquals("ST-3-y", CasClient.getServiceTicketFromUrl(SERVICE + "?lang=it&ticket=ST-3-y"));
        // A ticket found only inside the encoded service parameter does not count, because the
        // login address has no ticket parameter of its own.
        assertNull(CasClient.getServiceTicketFromUrl(
                sCasUrl + "/login?service=" + "http%3A%2F%2Fh%2Fapp%3Fticket%3DST-3-y"));
        // An address containing a space yields null even though it has a ticket parameter.
        assertNull(CasClient.getServiceTicketFromUrl("http://h/a b?ticket=ST-3-y"));
    }

    /** Posts the login form as the WebView would: the CASTGC cookie and the redirect address. */
    private static String[] signIn(String loginUrl) throws Exception {
        // Redirects are not followed, so the 302's Set-Cookie and Location headers can be read.
        // Writing a body turns the request into a POST.
        HttpURLConnection connection = (HttpURLConnection) new URL(loginUrl).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write("username=mario.rossi&password=secret".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, connection.getResponseCode());
        return new String[] {connection.getHeaderField("Set-Cookie"), connection.getHeaderField("Location")};
    }

    private static void idle() {
        // Runs every task queued on Robolectric's paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
