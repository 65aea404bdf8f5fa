// Stand-in for the host platform: currency conversion with rates from configuration.
package com.pelmevel.util;

import com.pelmevel.yfc.util.YFCConfigurator;
import com.pelmevel.yfc.util.YFCException;

public class YFCCurrencyUtils {

    private static Double rate(String from, String to) {
        String v = YFCConfigurator.getInstance().getProperty("yfs.currency.rate." + from + "." + to, null);
        return v == null ? null : Double.valueOf(v);
    }

    /**
     * The amount in the target currency. Rates come from property yfs.currency.rate.FROM.TO (or the inverse
     * of yfs.currency.rate.TO.FROM); the same currency needs no rate.
     */
    public double convertCurrency(Object env, String fromCurrency, String toCurrency, java.util.Date onDate,
            double amount, String enterpriseCode) {
        if (fromCurrency == null || toCurrency == null || fromCurrency.trim().length() == 0
                || toCurrency.trim().length() == 0 || fromCurrency.trim().equalsIgnoreCase(toCurrency.trim())) {
            return amount;
        }
        String from = fromCurrency.trim().toUpperCase();
        String to = toCurrency.trim().toUpperCase();
        Double r = rate(from, to);
        if (r != null) {
            return amount * r;
        }
        Double inverse = rate(to, from);
        if (inverse != null && inverse != 0.0) {
            return amount / inverse;
        }
        YFCException e = new YFCException("YFC0007", "Currency conversion not defined");
        e.setAttribute("FromCurrency", from);
        e.setAttribute("ToCurrency", to);
        e.setAttribute("EnterpriseCode", enterpriseCode);
        throw e;
    }
}
