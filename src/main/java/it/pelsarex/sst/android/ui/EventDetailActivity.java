/*
 * Reuses the news detail screen for events by supplying the intent extra key, the event HTML
 * template under www and the placeholders only events have.
 */
package it.pelsarex.sst.android.ui;

import it.pelsarex.sst.android.util.StringFormatters;
import it.pelsarex.sst.model.WebEntry;

/**
 * The page of an event: the news page with the event's own template and fields.
 */
public class EventDetailActivity extends NewsDetailActivity {

    public static final String EXTRA_EVENT = "it.pelsarex.nymphaea.android.extra.EVENT";

    @Override
    protected String getEntryExtra() {
        return EXTRA_EVENT;
    }

    @Override
    protected String getTemplatePath() {
        return "www/templateEvent.html";
    }

    @Override
    protected String fillTemplate(String html, WebEntry event) {
        // Each token is swapped for the field's text, or for an empty string when the field or end
        // date is null, so none of these placeholders stays in the page.
        html = StringFormatters.nullSafeReplace(html, "$$$DateEnd@@",
                StringFormatters.dateToString(event.validTo));
        html = StringFormatters.nullSafeReplace(html, "$$$Speaker@@", event.speaker);
        html = StringFormatters.nullSafeReplace(html, "$$$Location@@", event.locationInfo);
        html = StringFormatters.nullSafeReplace(html, "$$$ContactDetails@@", event.contDet);
        return StringFormatters.nullSafeReplace(html, "$$$ContactResponsible@@",
                event.contactResponsible);
    }
}
