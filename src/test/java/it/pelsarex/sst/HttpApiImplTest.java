/*
 * Tests HttpApiImpl against a com.sun.net.httpserver server on the loopback address, which it
 * reaches through the sst.server property. The server records each request body in mQueries and
 * answers every request with a gzipped SOAP envelope around mEntries, using the HTTP status in
 * mStatus; tests set those two fields before calling the API. One test compares the topics,
 * departments, partner shortcuts, window and order that each of the four lists sends. The others
 * check how the fields of an answer are mapped, which entries are dropped, and which exceptions a
 * 401 or a 500 becomes.
 */
package it.pelsarex.sst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import it.pelsarex.sst.android.App;
import it.pelsarex.sst.android.util.PartnersManager;
import it.pelsarex.sst.error.SSTCredentialsException;
import it.pelsarex.sst.error.SSTException;
import it.pelsarex.sst.model.WebEntry;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SST client's rules: the query each list sends, reading the gzipped SOAP answer, the
 * duplicate and incomplete-entry rules, and the answers to 401 and 500. A tiny server in the test
 * records the queries and answers with the entries and status the test sets.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpApiImplTest {
    /**
     * Every list call gets this window, and assertQuery expects both dates back in the query.
     */
    private static final String FROM = "2026-01-02T03:04:05", TO = "2026-06-07T08:09:10";

    /**
     * The handler runs on the server's threads while the test runs on its own, so the recorded
     * queries and the fields the tests set must be visible across threads.
     */
    private final List<String> mQueries = new CopyOnWriteArrayList<>();
    private volatile int mStatus = 200;
    private volatile String mEntries = "";
    private HttpServer mServer;
    private HttpApiImpl mApi;
    private PartnersManager mPartners;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the property is set;
        // backlog 0 means the system default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/sst/e.asmx", exchange -> {
            mQueries.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Closing the gzip stream before body.size() is read writes its trailer, so the length
            // sent in the headers matches the bytes sent.
            try (GZIPOutputStream out = new GZIPOutputStream(body)) {
                out.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap="
                        + "\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><GetEntriesByQueryResponse>"
                        + "<GetEntriesByQueryResult>" + mEntries + "</GetEntriesByQueryResult>"
                        + "</GetEntriesByQueryResponse></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
            }
            // The same envelope is sent whatever the status, so on 401 and 500 the client must act
            // on the status, not on the body.
            exchange.sendResponseHeaders(mStatus, body.size());
            exchange.getResponseBody().write(body.toByteArray());
            exchange.close();
        });
        mServer.start();
        System.setProperty("sst.server", "http://127.0.0.1:" + mServer.getAddress().getPort());
        // Created after sst.server is set, so it sees this server whether it reads the property
        // when built or on each call.
        mApi = new HttpApiImpl();
        // The partners come from the app's PartnersManager; the eight shortcuts assertQuery
        // expects in every query are theirs.
        mPartners = ((App) RuntimeEnvironment.getApplication()).getPartnersManager();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
        System.clearProperty("sst.server");
    }

    @Test
    public void eachListAsksForItsTopicsDepartmentsPartnersWindowAndOrder() throws Exception {
        mApi.newsList(null, mPartners, "en", FROM, TO);
        mApi.eventList(null, mPartners, "en", FROM, TO);
        mApi.pressItemList(null, mPartners, "en", FROM, TO);
        mApi.kioskList(null, mPartners, "en", FROM, TO);

        // The four calls run in order on this thread, so queries 0 to 3 belong to news, events,
        // press and kiosk. The kiosk also asks for topic type News, but with its own three topics.
        assertQuery(mQueries.get(0), "News", "FromDateDesc",
                "2 22 33 37 51 77 381 404 413 422 441 602 604 606 608 701 710 714 716 717 721", "");
        // Events are the only list sorted FromDateAsc and the only one that sends departments; -1
        // sorts first because values compares numbers as numbers.
        assertQuery(mQueries.get(1), "Event", "FromDateAsc", "90 713",
                "-1 41 43 47 52 53 58 59 61 62 63 64 65 66 67 68 70 404 413 601 602 603 604");
        assertQuery(mQueries.get(2), "Press", "FromDateDesc",
                "1 69 70 408 415 603 605 607 609 709 722 725", "");
        assertQuery(mQueries.get(3), "News", "FromDateDesc", "21 700 702", "");
    }

    private static void assertQuery(String query, String topicType, String order, String topics,
                                    String departments) {
        // values sorts what it finds, so the order inside the XML does not matter, but a repeated
        // id would show up twice and fail.
        assertEquals(topicType, values(query, "<TopicType>(\\w+)<"));
        assertEquals(order, values(query, "<Order>(\\w+)<"));
        assertEquals(topics, values(query, "<QueryTopic><Id>(-?\\d+)<"));
        assertEquals(departments, values(query, "<QueryDepartment><Id>(-?\\d+)<"));
        // One pattern takes both From and To, and string order puts FROM first because "2026-01"
        // sorts before "2026-06".
        assertEquals(FROM + " " + TO, values(query, "<(?:From|To)>([^<]+)<"));
        assertEquals("DORRIRA ITBR LABR NATUR PELSAREX PI PROV40 WIFO",
                values(query, "<Shortcut>(\\w+)<"));
    }

    /** The matches of the pattern's group, sorted (numerically when they are numbers). */
    private static String values(String text, String pattern) {
        List<String> found = new ArrayList<>();
        Matcher m = Pattern.compile(pattern).matcher(text);
        while (m.find()) {
            found.add(m.group(1));
        }
        // Both values must be numbers to be compared numerically, otherwise they are compared as
        // strings. For example, -1, 41 and 404 sort as "-1 41 404", whereas string order would
        // give "-1 404 41".
        found.sort((a, b) -> a.matches("-?\\d+") && b.matches("-?\\d+")
                ? Integer.compare(Integer.parseInt(a), Integer.parseInt(b)) : a.compareTo(b));
        return String.join(" ", found);
    }

    @Test
    public void readsTheEntriesOfTheGzippedSoapAnswer() throws Exception {
        // The first entry fills every field read below. Its section contents are XML-escaped once
        // more than the markup, so after parsing TEASER is "<p>Come &amp; see</p>", and the
        // subtitle, with the tags and the entity resolved, reads "Come & see".
        mEntries = "<WebEntry><Id>talk</Id><ValidFrom>2026-03-01T10:00:00</ValidFrom>"
                + "<ValidTo>2026-03-02T12:30:00</ValidTo><IsImportant>true</IsImportant>"
                + "<Audiences><Audience><Id>7</Id></Audience></Audiences>"
                + "<Topic><Id>90</Id><Name>Event</Name><Type>Event</Type>"
                + "<Extention><IsBlobMode>true</IsBlobMode></Extention></Topic>"
                + "<Department><Id>404</Id><Name>Museum</Name></Department><Sections>"
                + sections("TITLE", "Talk", "DOMAIN", "NATUR", "TEASER", "&lt;p&gt;Come &amp;amp; see&lt;/p&gt;",
                "BODY", "&lt;b&gt;Long&lt;/b&gt;", "SPEAKER", "Dr. A", "LOCDESC", "Hall",
                "CONT_DET", "a@b.example", "CONT_RESP", "Marco", "MEDIA", "Daily")
                + "</Sections></WebEntry>"
                + entry("plain", "2026-03-05T09:00:00", "DOMAIN", "PI", "BODY", "&lt;p&gt;Only a body&lt;/p&gt;");

        List<WebEntry> events = mApi.eventList(null, mPartners, "en", FROM, TO);

        WebEntry talk = events.get(0);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        // The fields are joined into one string so that a failure shows every value at once.
        assertEquals("talk 2026-03-01 10:00 2026-03-02 12:30 true 90 Event true 404",
                talk.id + " " + format.format(talk.validFrom) + " " + format.format(talk.validTo) + " "
                        + talk.isImportant + " " + talk.topicId + " " + talk.topicType + " "
                        + talk.topicExtensionIsBlobMode + " " + talk.departmentId);
        // The MEDIA section ends up as source. The subtitle is trimmed because only its text, not
        // surrounding whitespace, is fixed.
        assertEquals(Arrays.asList("Talk", "NATUR", "<p>Come &amp; see</p>", "Come & see",
                        "<b>Long</b>", "Dr. A", "Hall", "a@b.example", "Marco", "Daily"),
                Arrays.asList(talk.title, talk.domain, talk.teaser, talk.subtitle.trim(), talk.body,
                        talk.speaker, talk.locationInfo, talk.contDet, talk.contactResponsible, talk.source));
        // Without a teaser the subtitle is the body's text.
        assertEquals("Only a body", events.get(1).subtitle.trim());
    }

    @Test
    public void dropsDuplicatesAndIncompleteEntriesButTheKioskKeepsThoseWithoutContent() throws Exception {
        // Per the assertions below, the news list keeps one "twice" and drops the repeat, drops
        // "bare", which has only a DOMAIN, and drops "no-partner", which has no DOMAIN. It keeps
        // "source-only". The kiosk list differs only in also keeping "bare".
        mEntries = entry("twice", "2026-03-05T00:00:00", "DOMAIN", "PI", "TEASER", "t")
                + entry("twice", "2026-03-05T00:00:00", "DOMAIN", "PI", "TEASER", "t")
                + entry("bare", "2026-03-04T00:00:00", "DOMAIN", "PI")
                + entry("source-only", "2026-03-03T00:00:00", "DOMAIN", "PI", "SOURCE", "Daily")
                + entry("no-partner", "2026-03-02T00:00:00", "TEASER", "t");

        assertEquals(Arrays.asList("twice", "source-only"), ids(mApi.newsList(null, mPartners, "en", FROM, TO)));
        assertEquals(Arrays.asList("twice", "bare", "source-only"),
                ids(mApi.kioskList(null, mPartners, "en", FROM, TO)));
    }

    @Test
    public void answers401WithACredentialsErrorAnd500WithAnSstError() {
        // 401 must become the credentials error and 500 a plain SSTException whose message
        // mentions that SST is down.
        mStatus = 401;
        assertThrows(SSTCredentialsException.class, () -> mApi.newsList(null, mPartners, "en", FROM, TO));
        mStatus = 500;
        SSTException e = assertThrows(SSTException.class, () -> mApi.newsList(null, mPartners, "en", FROM, TO));
        // assertThrows would also accept a credentials error as an SSTException, so this rules it
        // out for the 500.
        assertFalse(e instanceof SSTCredentialsException);
        assertTrue(e.getMessage().contains("SST is down"));
    }

    /**
     * Builds a minimal WebEntry with an id, a ValidFrom, topic id 1 and the given sections; it has
     * no ValidTo and no department.
     */
    private static String entry(String id, String validFrom, String... sections) {
        return "<WebEntry><Id>" + id + "</Id><ValidFrom>" + validFrom + "</ValidFrom><Topic><Id>1</Id></Topic>"
                + "<Sections>" + sections(sections) + "</Sections></WebEntry>";
    }

    /**
     * Arguments come in name and content pairs, and an odd count throws on the last name. Every
     * section is tagged en, the language the tests pass to the lists.
     */
    private static String sections(String... nameContent) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < nameContent.length; i += 2) {
            s.append("<WebSection><Name>").append(nameContent[i]).append("</Name><Language>en</Language><Content>")
                    .append(nameContent[i + 1]).append("</Content></WebSection>");
        }
        return s.toString();
    }

    private static List<String> ids(List<WebEntry> entries) {
        return entries.stream().map(e -> e.id).collect(Collectors.toList());
    }
}
