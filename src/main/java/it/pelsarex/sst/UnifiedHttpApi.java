/*
 * Fetches lists of web entries (news, events, press items and kiosk items) from a SOAP service and
 * parses them into List<WebEntry> results. Each public five-argument method forwards to a private
 * seven-argument overload, adding an empty keyword and a fixed cache name. Each private overload
 * builds the SOAP envelope with String.format, fills it from the caller's dates and language and
 * from the topic, department and partner strings of the given PartnersManager, and wraps it in an
 * HttpPost via the delegate. It then executes the request through the same delegate with an
 * array-mode WebEntryParser. The only state is that delegate, set once in the constructor.
 */
package it.pelsarex.sst;

import it.pelsarex.sst.android.util.PartnersManager;
import it.pelsarex.sst.error.SSTException;
import it.pelsarex.sst.model.List;
import it.pelsarex.sst.model.WebEntry;
import it.pelsarex.sst.parser.xml.Parser;
import it.pelsarex.sst.parser.xml.WebEntryParser;

import java.io.IOException;

import org.apache.http.client.methods.HttpPost;

/**
 * Implements HttpApi by delegation, so this class never opens connections or parses responses
 * itself; all of that work goes through the wrapped HttpApiImpl.
 */
public class UnifiedHttpApi implements HttpApi {


    /**
     * Used by all four queries both to build and to execute requests; nothing here checks it for
     * null, so a null delegate surfaces as a NullPointerException on the first request rather than
     * at construction.
     */
    private HttpApiImpl mSstHttpApi;

    public UnifiedHttpApi(HttpApiImpl sstHttpApi) {
        this.mSstHttpApi = sstHttpApi;
    }

    /**
     * Delegates to the private overload with an empty keyword and the news cache name; the date
     * strings go into the From and To elements exactly as given.
     */
    @Override
    public List<WebEntry> newsList(String tgt, PartnersManager partnersManager,
                                   String language, String startDate, String endDate)
            throws SSTException, IOException {
        return this.newsList(
                tgt,
                partnersManager,
                language,
                "",
                startDate,
                endDate,
                "iScientificNETWebnews"
        );
    }

    /**
     * Same delegation as newsList but for events; only the cache name and the private overload
     * differ.
     */
    @Override
    public List<WebEntry> eventList(String tgt, PartnersManager partnersManager,
                                    String langCode, String startDate, String endDate)
            throws SSTException, IOException {
        return this.eventList(
                tgt,
                partnersManager,
                langCode,
                "",
                startDate,
                endDate,
                "iScientificNETWebevent"
        );
    }

    /**
     * Same delegation for press items, with the press cache name.
     */
    @Override
    public List<WebEntry> pressItemList(String tgt, PartnersManager partnersManager,
                                        String langCode, String startDate, String endDate)
            throws SSTException, IOException {
        return this.pressItemList(
                tgt,
                partnersManager,
                langCode,
                "",
                startDate,
                endDate,
                "iScientificNETWebpress"
        );
    }

    /**
     * Unlike the other three public methods, this one does not forward the tgt argument; it passes
     * an empty string in its place.
     */
    @Override
    public List<WebEntry> kioskList(String tgt, PartnersManager partnersManager,
                                    String language, String startDate, String endDate)
            throws SSTException, IOException {
        return this.kioskList(
                "",
                partnersManager,
                language,
                "",
                startDate,
                endDate,
                "iScientificNETWebkiosk"
        );
    }

    /**
     * Builds and sends a GetEntriesByQuery request for News entries, newest first, covering the
     * whole result range.
     */
    private List<WebEntry> newsList(String tgt, PartnersManager partnersManager,
                            String language, String keyword, String startDate,
                            String endDate, String cache)
            throws SSTException, IOException {
        HttpPost httpPost = mSstHttpApi.createHttpPost(
                System.getProperty("sst.server", "https://api.research-portal.example") + "/sst/e.asmx",
                "https://ns.research-portal.example/services/data/common/sst/GetEntriesByQuery",
                "text/xml;charset=UTF-8",
                "gzip,deflate",
                String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n<soap:Body><GetEntriesByQuery xmlns=\"https://ns.research-portal.example/services/data/common/sst/\">\n<query>\n<Platforms>\n<QueryPlatform>\n<Name>%s</Name>\n</QueryPlatform>\n</Platforms>\n<TopicType>%s</TopicType>\n<Topics>%s</Topics>\n<Departments>%s</Departments>\n<From>%s</From>\n<To>%s</To>\n<Range>\n<StartIndex>%s</StartIndex>\n<ItemCount>%s</ItemCount>\n</Range>\n<LanguageFilter>PreferredLanguageFirst</LanguageFilter>\n<Language>%s</Language>\n<OnlyUpToDate>%s</OnlyUpToDate>\n<IncludeFutureEntries>%s</IncludeFutureEntries>\n<ExcludeExpiredEntries>%s</ExcludeExpiredEntries>\n<Order>%s</Order>\n<Sections>%s</Sections>\n<Audiences>%s</Audiences>\n<EntryFilter>%s</EntryFilter>\n<Partners>%s</Partners>\n<Relation>All</Relation>\n</query>\n<serviceTicket>%s</serviceTicket>\n<cache>%s</cache>\n</GetEntriesByQuery></soap:Body></soap:Envelope>",
                        "mint",
                        "News",
                        partnersManager.getNewsTopicsAsString(),
                        partnersManager.getNewsDepartmentsAsString(),
                        startDate,
                        endDate,
                        0,
                        -1,
                        language,
                        false,
                        false,
                        false,
                        "FromDateDesc",
                        "",
                        "",
                        "",
                        partnersManager.getQueryPartnersString(),
                        "",
                        cache
                )
        );
        // The response is parsed in ARRAY mode and cast to List<WebEntry>; request or parse
        // failures reach the caller as the declared SSTException or IOException.
        return (List<WebEntry>) mSstHttpApi.executeHttpRequest(
                httpPost,
                new WebEntryParser(Parser.Mode.ARRAY),
                HttpApiImpl.Compression.fromValue("gzip")
        );
    }

    /**
     * Builds and sends the event query. It uses the same template as newsList but differs in three
     * values: TopicType is Event, IncludeFutureEntries is true, and the order is FromDateAsc, so
     * the earliest events come first.
     */
    private List<WebEntry> eventList(String tgt, PartnersManager partnersManager,
                             String language, String keyword, String startDate,
                             String endDate, String cache)
            throws SSTException, IOException {
        // The event topic and department strings from PartnersManager fill Topics and Departments.
        // The partner list and the caller's cache name fill Partners and cache, and serviceTicket
        // is left empty, as in the other three queries.
        HttpPost httpPost = mSstHttpApi.createHttpPost(
                System.getProperty("sst.server", "https://api.research-portal.example") + "/sst/e.asmx",
                "https://ns.research-portal.example/services/data/common/sst/GetEntriesByQuery",
                "text/xml;charset=UTF-8",
                "gzip,deflate",
                String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n<soap:Body><GetEntriesByQuery xmlns=\"https://ns.research-portal.example/services/data/common/sst/\">\n<query>\n<Platforms>\n<QueryPlatform>\n<Name>%s</Name>\n</QueryPlatform>\n</Platforms>\n<TopicType>%s</TopicType>\n<Topics>%s</Topics>\n<Departments>%s</Departments>\n<From>%s</From>\n<To>%s</To>\n<Range>\n<StartIndex>%s</StartIndex>\n<ItemCount>%s</ItemCount>\n</Range>\n<LanguageFilter>PreferredLanguageFirst</LanguageFilter>\n<Language>%s</Language>\n<OnlyUpToDate>%s</OnlyUpToDate>\n<IncludeFutureEntries>%s</IncludeFutureEntries>\n<ExcludeExpiredEntries>%s</ExcludeExpiredEntries>\n<Order>%s</Order>\n<Sections>%s</Sections>\n<Audiences>%s</Audiences>\n<EntryFilter>%s</EntryFilter>\n<Partners>%s</Partners>\n<Relation>All</Relation>\n</query>\n<serviceTicket>%s</serviceTicket>\n<cache>%s</cache>\n</GetEntriesByQuery></soap:Body></soap:Envelope>",
                        "mint",
                        "Event",
                        partnersManager.getEventsTopicsAsString(),
                        partnersManager.getEventsDepartmentsAsString(),
                        startDate,
                        endDate,
                        0,
                        -1,
                        language,
                        false,
                        true,
                        false,
                        "FromDateAsc",
                        "",
                        "",
                        "",
                        partnersManager.getQueryPartnersString(),
                        "",
                        cache
                )
        );

        // Parsed the same way as the news response, so every list type yields WebEntry objects.
        return (List<WebEntry>) mSstHttpApi.executeHttpRequest(
                httpPost,
                new WebEntryParser(Parser.Mode.ARRAY),
                HttpApiImpl.Compression.fromValue("gzip")
        );
    }

    /**
     * Builds and sends the press query. It uses TopicType Press with the press topic and
     * department strings, newest first, and future entries are not included.
     */
    private List<WebEntry> pressItemList(String tgt, PartnersManager partnersManager,
                                 String language, String keyword, String startDate,
                                 String endDate, String cache)
            throws SSTException, IOException {
        // Apart from the topic type and the two press-specific strings, this request body matches
        // the news request field for field.
        HttpPost httpPost = mSstHttpApi.createHttpPost(
                System.getProperty("sst.server", "https://api.research-portal.example") + "/sst/e.asmx",
                "https://ns.research-portal.example/services/data/common/sst/GetEntriesByQuery",
                "text/xml;charset=UTF-8",
                "gzip,deflate",
                String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n<soap:Body><GetEntriesByQuery xmlns=\"https://ns.research-portal.example/services/data/common/sst/\">\n<query>\n<Platforms>\n<QueryPlatform>\n<Name>%s</Name>\n</QueryPlatform>\n</Platforms>\n<TopicType>%s</TopicType>\n<Topics>%s</Topics>\n<Departments>%s</Departments>\n<From>%s</From>\n<To>%s</To>\n<Range>\n<StartIndex>%s</StartIndex>\n<ItemCount>%s</ItemCount>\n</Range>\n<LanguageFilter>PreferredLanguageFirst</LanguageFilter>\n<Language>%s</Language>\n<OnlyUpToDate>%s</OnlyUpToDate>\n<IncludeFutureEntries>%s</IncludeFutureEntries>\n<ExcludeExpiredEntries>%s</ExcludeExpiredEntries>\n<Order>%s</Order>\n<Sections>%s</Sections>\n<Audiences>%s</Audiences>\n<EntryFilter>%s</EntryFilter>\n<Partners>%s</Partners>\n<Relation>All</Relation>\n</query>\n<serviceTicket>%s</serviceTicket>\n<cache>%s</cache>\n</GetEntriesByQuery></soap:Body></soap:Envelope>",
                        "mint",
                        "Press",
                        partnersManager.getPressTopicsAsString(),
                        partnersManager.getPressDepartmentsAsString(),
                        startDate,
                        endDate,
                        0,
                        -1,
                        language,
                        false,
                        false,
                        false,
                        "FromDateDesc",
                        "",
                        "",
                        "",
                        partnersManager.getQueryPartnersString(),
                        "",
                        cache)
        );
        // Same parse step as the other lists; the gzip compression setting is passed to the
        // delegate in the same way for each list type.
        return (List<WebEntry>) mSstHttpApi.executeHttpRequest(
                httpPost,
                new WebEntryParser(Parser.Mode.ARRAY),
                HttpApiImpl.Compression.fromValue("gzip")
        );
    }

    /**
     * Builds and sends the kiosk query. The TopicType element carries News, as in newsList, but
     * Topics and Departments come from the kiosk-specific PartnersManager strings, so the two
     * queries differ only in those values and the cache name.
     */
    private List<WebEntry> kioskList(String tgt, PartnersManager partnersManager,
                             String language, String keyword, String startDate,
                             String endDate, String cache)
            throws SSTException, IOException {
        // Field values match newsList except for the kiosk topic and department strings; the cache
        // element receives the kiosk cache name passed by the public method.
        HttpPost httpPost = mSstHttpApi.createHttpPost(
                System.getProperty("sst.server", "https://api.research-portal.example") + "/sst/e.asmx",
                "https://ns.research-portal.example/services/data/common/sst/GetEntriesByQuery",
                "text/xml;charset=UTF-8",
                "gzip,deflate",
                String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n<soap:Body><GetEntriesByQuery xmlns=\"https://ns.research-portal.example/services/data/common/sst/\">\n<query>\n<Platforms>\n<QueryPlatform>\n<Name>%s</Name>\n</QueryPlatform>\n</Platforms>\n<TopicType>%s</TopicType>\n<Topics>%s</Topics>\n<Departments>%s</Departments>\n<From>%s</From>\n<To>%s</To>\n<Range>\n<StartIndex>%s</StartIndex>\n<ItemCount>%s</ItemCount>\n</Range>\n<LanguageFilter>PreferredLanguageFirst</LanguageFilter>\n<Language>%s</Language>\n<OnlyUpToDate>%s</OnlyUpToDate>\n<IncludeFutureEntries>%s</IncludeFutureEntries>\n<ExcludeExpiredEntries>%s</ExcludeExpiredEntries>\n<Order>%s</Order>\n<Sections>%s</Sections>\n<Audiences>%s</Audiences>\n<EntryFilter>%s</EntryFilter>\n<Partners>%s</Partners>\n<Relation>All</Relation>\n</query>\n<serviceTicket>%s</serviceTicket>\n<cache>%s</cache>\n</GetEntriesByQuery></soap:Body></soap:Envelope>",
                        "mint",
                        "News",
                        partnersManager.getKioskTopicsAsString(),
                        partnersManager.getKioskDepartmentsAsString(),
                        startDate,
                        endDate,
                        0,
                        -1,
                        language,
                        false,
                        false,
                        false,
                        "FromDateDesc",
                        "",
                        "",
                        "",
                        partnersManager.getQueryPartnersString(),
                        "",
                        cache
                )
        );
        // Returns the parsed kiosk entries; like the other lists, it requests the whole range
        // (StartIndex 0, ItemCount -1), so any paging must be done by the caller.
        return (List<WebEntry>) mSstHttpApi.executeHttpRequest(
                httpPost,
                new WebEntryParser(Parser.Mode.ARRAY),
                HttpApiImpl.Compression.fromValue("gzip")
        );
    }
}
