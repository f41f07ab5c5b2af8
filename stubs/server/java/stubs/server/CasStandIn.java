/*
 * Stand-in for the CAS sign-in server, which cannot be had here: a plain, small working
 * replacement written for this project from what CasClient and LoginFragment call (JDK only,
 * com.sun.net.httpserver), not any CAS server's code. SstStandInServer serves it under /cas, so the
 * CAS address is <server base>/cas.
 *
 *   /cas/login?service=S           the login form; the filled form (username and a non-empty
 *                                  password, by POST or GET) gets a new ticket-granting ticket as
 *                                  the cookie CASTGC and a redirect to S?ticket=ST-...
 *   /cas/serviceValidate?service=S&ticket=T
 *                                  cas:authenticationSuccess with the user's names for a ticket it
 *                                  issued for S (each ticket once), cas:authenticationFailure else
 *   /cas/proxy?service=S&pgt=TGT   cas:proxySuccess with a new ticket for S when the pgt is a
 *                                  ticket-granting ticket it issued, cas:proxyFailure else
 *
 * Any user name signs in; the names come from it: "mario.rossi" is Mario Rossi.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CasStandIn implements HttpHandler {

    /** Ticket-granting tickets and their users. */
    private final Map<String, String> mGrantingTickets = new ConcurrentHashMap<String, String>();
    /** Service and proxy tickets not yet validated: ticket -> {service, user}. */
    private final Map<String, String[]> mServiceTickets = new ConcurrentHashMap<String, String[]>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = params(exchange);
        if (path.equals("/cas/login")) {
            login(exchange, params);
        } else if (path.equals("/cas/serviceValidate")) {
            serviceValidate(exchange, params.get("service"), params.get("ticket"));
        } else if (path.equals("/cas/proxy")) {
            proxy(exchange, params.get("service"), params.get("pgt"));
        } else {
            SstStandInServer.send(exchange, 404, "text/plain", bytes("no such page"), false);
        }
    }

    private void login(HttpExchange exchange, Map<String, String> params) throws IOException {
        String service = params.get("service");
        String user = params.get("username");
        String password = params.get("password");
        if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
            String action = "login" + (service == null ? ""
                    : "?service=" + URLEncoder.encode(service, "UTF-8"));
            String page = "<html><body><h1>CAS login</h1>"
                    + (user == null ? "" : "<p>Enter user name and password.</p>")
                    + "<form method=\"post\" action=\"" + escape(action) + "\">"
                    + "<input name=\"username\"/><input name=\"password\" type=\"password\"/>"
                    + "<input type=\"submit\" value=\"Login\"/></form></body></html>";
            SstStandInServer.send(exchange, 200, "text/html; charset=utf-8", bytes(page), false);
            return;
        }
        String tgt = newTicket("TGT");
        mGrantingTickets.put(tgt, user);
        exchange.getResponseHeaders().add("Set-Cookie", "CASTGC=" + tgt + "; Path=/cas/");
        if (service == null) {
            SstStandInServer.send(exchange, 200, "text/html; charset=utf-8",
                    bytes("<html><body>Signed in.</body></html>"), false);
            return;
        }
        String st = newTicket("ST");
        mServiceTickets.put(st, new String[] {service, user});
        exchange.getResponseHeaders().set("Location",
                service + (service.contains("?") ? "&" : "?") + "ticket=" + st);
        SstStandInServer.send(exchange, 302, "text/plain", bytes("signed in"), false);
    }

    private void serviceValidate(HttpExchange exchange, String service, String ticket)
            throws IOException {
        // In CAS, tickets expire and a wrong service answers INVALID_SERVICE; its serviceValidate
        // also refuses proxy tickets. Here tickets never expire, a wrong service answers
        // INVALID_TICKET, and proxy tickets pass too.
        String[] issued = ticket == null ? null : mServiceTickets.remove(ticket);
        String answer;
        if (issued != null && issued[0].equals(service)) {
            String user = issued[1];
            int dot = user.indexOf('.');
            answer = "<cas:authenticationSuccess><cas:user>" + escape(user) + "</cas:user>"
                    + "<cas:attributes>"
                    + "<cas:firstName>" + escape(name(dot < 0 ? "" : user.substring(0, dot)))
                    + "</cas:firstName>"
                    + "<cas:lastName>" + escape(name(user.substring(dot + 1))) + "</cas:lastName>"
                    + "<cas:userPrincipalName>" + escape(user) + "</cas:userPrincipalName>"
                    + "</cas:attributes></cas:authenticationSuccess>";
        } else {
            answer = "<cas:authenticationFailure code=\"INVALID_TICKET\">ticket "
                    + escape(String.valueOf(ticket)) + " not recognized</cas:authenticationFailure>";
        }
        sendResponse(exchange, answer);
    }

    private void proxy(HttpExchange exchange, String service, String pgt) throws IOException {
        // CAS issues proxy-granting tickets through a pgtUrl callback. Here, a ticket-granting
        // ticket from the CASTGC cookie serves as pgt instead.
        String user = pgt == null ? null : mGrantingTickets.get(pgt);
        String answer;
        if (user != null && service != null) {
            String pt = newTicket("PT");
            mServiceTickets.put(pt, new String[] {service, user});
            answer = "<cas:proxySuccess><cas:proxyTicket>" + pt + "</cas:proxyTicket></cas:proxySuccess>";
        } else {
            answer = "<cas:proxyFailure code=\"INVALID_TICKET\">pgt "
                    + escape(String.valueOf(pgt)) + " not recognized</cas:proxyFailure>";
        }
        sendResponse(exchange, answer);
    }

    private void sendResponse(HttpExchange exchange, String answer) throws IOException {
        SstStandInServer.send(exchange, 200, "text/xml; charset=utf-8",
                bytes("<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">" + answer
                        + "</cas:serviceResponse>"), false);
    }

    private static String newTicket(String prefix) {
        return prefix + "-" + UUID.randomUUID();
    }

    /** The query's parameters, and a posted form's. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        String form = "POST".equals(exchange.getRequestMethod())
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : "";
        for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String name(String part) {
        return part.isEmpty() ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
