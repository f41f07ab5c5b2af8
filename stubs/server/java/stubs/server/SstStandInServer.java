/*
 * Stand-in for the SST content service and its file host, which cannot be had here: a small
 * working replacement written for this project (JDK only, com.sun.net.httpserver), not the
 * service's code. It answers the SOAP GetEntriesByQuery that UnifiedHttpApi posts from the entries
 * of a data folder, and serves the entries' PDFs and images.
 *
 * Run it by itself:
 *   javac -d target/stubs $(find stubs/server/java -name '*.java')
 *   java -cp target/stubs stubs.server.SstStandInServer stubs/server/data [port]
 * and point the app at it with the system property sst.server=http://127.0.0.1:<port>.
 *
 * The data folder holds entries.xml (WebEntry elements as the service sends them; a date may be
 * written relative to the day the server starts, as today, today+N or today-N, followed by
 * Thh:mm:ss) and files/ (<id>.pdf, and the images <id>, <id>_thumb and <id>_cover as .png or .jpg).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SstStandInServer {

    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    private static final Pattern RELATIVE_DATE =
            Pattern.compile("today(?:([+-]\\d+))?(?:T(\\d{2}):(\\d{2}):(\\d{2}))?");
    private static final String[] DATE_ELEMENTS = {
            "ValidFrom", "ValidTo", "ExpiresOn", "DisplaySince", "Created", "LastModified"
    };

    private final File mFilesDir;
    private final List<Element> mEntries = new ArrayList<Element>();
    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public SstStandInServer(File dataDir, int port) throws Exception {
        mFilesDir = new File(dataDir, "files");
        Document data = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(dataDir, "entries.xml"));
        NodeList entries = data.getDocumentElement().getElementsByTagName("WebEntry");
        for (int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element) entries.item(i);
            resolveDates(entry);
            mEntries.add(entry);
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/sst/e.asmx", this::handleQuery);
        mServer.createContext("/sst/blob/", this::handleBlob);
        mServer.createContext("/sst/image/", this::handleImage);
        mServer.createContext("/cas/", new CasStandIn());
        mServer.setExecutor(mExecutor);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: SstStandInServer <data folder> [port]");
            System.exit(2);
        }
        SstStandInServer server = new SstStandInServer(new File(args[0]),
                args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        server.start();
        System.out.println("SST stand-in listening on " + server.getBaseUrl());
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** The value of the app's sst.server setting that points it here. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    // ---- GetEntriesByQuery ----

    private void handleQuery(HttpExchange exchange) throws IOException {
        try {
            Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(exchange.getRequestBody());
            Element query = (Element) request.getElementsByTagName("query").item(0);
            List<Element> answer = select(query);
            send(exchange, 200, "text/xml; charset=utf-8", envelope(answer), true);
        } catch (Exception e) {
            send(exchange, 500, "text/plain", ("bad query: " + e).getBytes(StandardCharsets.UTF_8), false);
        }
    }

    /**
     * The entries of the asked topic type whose topic or department is asked for, whose partner
     * is among the asked ones and whose ValidFrom lies between From and To, in the asked order and
     * range.
     */
    private List<Element> select(Element query) throws ParseException {
        String topicType = text(query, "TopicType");
        Set<String> topics = ids(query, "QueryTopic");
        Set<String> departments = ids(query, "QueryDepartment");
        Set<String> partners = new HashSet<String>();
        NodeList shortcuts = query.getElementsByTagName("Shortcut");
        for (int i = 0; i < shortcuts.getLength(); i++) {
            partners.add(shortcuts.item(i).getTextContent().trim());
        }
        Date from = parseDate(text(query, "From"));
        Date to = parseDate(text(query, "To"));

        List<Element> selected = new ArrayList<Element>();
        for (Element entry : mEntries) {
            Element topic = child(entry, "Topic");
            Element department = child(entry, "Department");
            Date validFrom = parseDate(text(entry, "ValidFrom"));
            boolean typeMatches = topic != null && topicType.equalsIgnoreCase(text(topic, "Type"));
            boolean asked = (topic != null && topics.contains(text(topic, "Id")))
                    || (department != null && departments.contains(text(department, "Id")));
            if (typeMatches && asked && partners.contains(section(entry, "DOMAIN"))
                    && validFrom != null && !validFrom.before(from) && !validFrom.after(to)) {
                selected.add(entry);
            }
        }
        Comparator<Element> byValidFrom = Comparator.comparing(e -> text(e, "ValidFrom"));
        selected.sort("FromDateDesc".equals(text(query, "Order")) ? byValidFrom.reversed() : byValidFrom);

        int start = Math.max(0, Integer.parseInt(text(query, "StartIndex")));
        int count = Integer.parseInt(text(query, "ItemCount"));
        int end = count < 0 ? selected.size() : Math.min(selected.size(), start + count);
        return start >= end ? new ArrayList<Element>() : selected.subList(start, end);
    }

    private byte[] envelope(List<Element> entries) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element envelope = doc.createElement("soap:Envelope");
        envelope.setAttribute("xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/");
        doc.appendChild(envelope);
        Element body = doc.createElement("soap:Body");
        envelope.appendChild(body);
        Element response = doc.createElement("GetEntriesByQueryResponse");
        response.setAttribute("xmlns", "https://ns.research-portal.example/services/data/common/sst/");
        body.appendChild(response);
        Element result = doc.createElement("GetEntriesByQueryResult");
        response.appendChild(result);
        for (Element entry : entries) {
            result.appendChild(doc.importNode(entry, true));
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(out));
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    // ---- files ----

    /** /sst/blob/<id>,,,<domain>,<topic>,<department>,.pdf: the entry's PDF. */
    private void handleBlob(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/sst/blob/".length());
        String id = name.split(",", 2)[0];
        if (findEntry(id) == null) {
            send(exchange, 404, "text/plain", "no such entry".getBytes(StandardCharsets.UTF_8), false);
            return;
        }
        File pdf = new File(mFilesDir, id + ".pdf");
        if (pdf.isFile()) {
            send(exchange, 200, "application/pdf", Files.readAllBytes(pdf.toPath()), false);
        } else {
            // The entry exists but holds no file: the host answers with a page saying so.
            send(exchange, 200, "text/html; charset=utf-8",
                    "<html><body>This entry has no attachment.</body></html>"
                            .getBytes(StandardCharsets.UTF_8), false);
        }
    }

    /** /sst/image/<id>, <id>_thumb or <id>_cover: the entry's images. */
    private void handleImage(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/sst/image/".length());
        for (String extension : new String[] {".png", ".jpg"}) {
            File image = new File(mFilesDir, name + extension);
            if (!name.contains("/") && image.isFile()) {
                send(exchange, 200, extension.equals(".png") ? "image/png" : "image/jpeg",
                        Files.readAllBytes(image.toPath()), false);
                return;
            }
        }
        send(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8), false);
    }

    private Element findEntry(String id) {
        for (Element entry : mEntries) {
            if (id.equals(child(entry, "Id").getTextContent().trim())) {
                return entry;
            }
        }
        return null;
    }

    // ---- helpers ----

    static void send(HttpExchange exchange, int status, String contentType, byte[] body, boolean gzip)
            throws IOException {
        if (gzip) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        }
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(body);
            }
        }
    }

    private static void resolveDates(Element entry) {
        for (String name : DATE_ELEMENTS) {
            Element date = child(entry, name);
            if (date == null) {
                continue;
            }
            Matcher m = RELATIVE_DATE.matcher(date.getTextContent().trim());
            if (m.matches()) {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_YEAR, m.group(1) == null ? 0 : Integer.parseInt(m.group(1)));
                calendar.set(Calendar.HOUR_OF_DAY, m.group(2) == null ? 0 : Integer.parseInt(m.group(2)));
                calendar.set(Calendar.MINUTE, m.group(3) == null ? 0 : Integer.parseInt(m.group(3)));
                calendar.set(Calendar.SECOND, m.group(4) == null ? 0 : Integer.parseInt(m.group(4)));
                date.setTextContent(new SimpleDateFormat(DATE_PATTERN, Locale.US).format(calendar.getTime()));
            }
        }
    }

    private static Date parseDate(String value) throws ParseException {
        return value == null || value.isEmpty() ? null
                : new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(value.trim());
    }

    private static Set<String> ids(Element query, String tag) {
        Set<String> ids = new HashSet<String>();
        NodeList nodes = query.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            ids.add(text((Element) nodes.item(i), "Id"));
        }
        return ids;
    }

    /** The content of the entry's section with the given name. */
    private static String section(Element entry, String name) {
        NodeList sections = entry.getElementsByTagName("WebSection");
        for (int i = 0; i < sections.getLength(); i++) {
            Element section = (Element) sections.item(i);
            if (name.equalsIgnoreCase(text(section, "Name"))) {
                return text(section, "Content");
            }
        }
        return null;
    }

    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The text of the first element with the given name below parent, or null. */
    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
