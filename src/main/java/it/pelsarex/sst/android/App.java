package it.pelsarex.sst.android;

import android.app.Application;

import it.pelsarex.mint.android.util.MintPartnersManager;
import it.pelsarex.sst.HttpApi;
import it.pelsarex.sst.HttpApiImpl;
import it.pelsarex.sst.android.util.PartnersManager;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The application: holds the app's partners and its client of the SST service, and tells the
 * language and the date window of each list.
 */
public class App extends Application {

    private PartnersManager mPartnersManager;
    private HttpApi mHttpApi;

    @Override
    public void onCreate() {
        super.onCreate();
        // Built once per process here; screens reach it through getPartnersManager.
        mPartnersManager = new MintPartnersManager(this);
        mHttpApi = new HttpApiImpl();
    }

    public PartnersManager getPartnersManager() {
        return mPartnersManager;
    }

    public HttpApi getSSTHttpApi() {
        return mHttpApi;
    }

    /**
     * The language of the content: Italian or German when the device uses it, else English.
     */
    public String getLanguageCode() {
        String language = getResources().getConfiguration().locale.getLanguage();
        // Any other device language, French for example, gets the English content.
        return "it".equals(language) || "de".equals(language) ? language : "en";
    }

    /** News of the last year. */
    public Date getNewsMinDate() {
        return daysFromNow(-365);
    }

    public Date getNewsMaxDate() {
        return daysFromNow(0);
    }

    /** Events from a month ago to a year ahead. */
    public Date getEventMinDate() {
        return daysFromNow(-30);
    }

    public Date getEventMaxDate() {
        return daysFromNow(365);
    }

    /** Press items of the last year. */
    public Date getPressItemMinDate() {
        return daysFromNow(-365);
    }

    public Date getPressItemMaxDate() {
        return daysFromNow(0);
    }

    /** Kiosk issues of the last two years. */
    public Date getKioskMinDate() {
        return daysFromNow(-730);
    }

    public Date getKioskMaxDate() {
        return daysFromNow(0);
    }

    /**
     * Shifts the current moment by whole days and keeps the time of day. Each call reads the clock
     * again, so getNewsMaxDate is now, not midnight.
     */
    private static Date daysFromNow(int days) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.getTime();
    }
}
