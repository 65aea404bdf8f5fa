// Stand-in for the host platform: locale (language_country[_timezone]) with its currency.
package com.pelmevel.yfc.util;

import java.util.Currency;
import java.util.Locale;

public class YFCLocale implements java.io.Serializable {
    private final String localeCode;
    private final Locale locale;
    private final String timezone;

    public YFCLocale(String localeCode) {
        this.localeCode = localeCode == null || localeCode.length() == 0 ? "en_US" : localeCode;
        String[] p = this.localeCode.split("_");
        this.locale = p.length > 1 ? new Locale(p[0], p[1]) : new Locale(p[0], "US");
        this.timezone = p.length > 2 ? p[2] : java.util.TimeZone.getDefault().getID();
    }

    public static YFCLocale getYFCLocale(String localeCode) {
        return new YFCLocale(localeCode);
    }

    public static YFCLocale getDefaultLocale() {
        return new YFCLocale(null);
    }

    public String getLocaleCode() {
        return localeCode;
    }

    public Locale getJavaLocale() {
        return locale;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getCurrency() {
        try {
            return Currency.getInstance(locale).getCurrencyCode();
        } catch (IllegalArgumentException e) {
            return "USD";
        }
    }

    @Override
    public String toString() {
        return localeCode;
    }
}
