// Stand-in for the database vendor's locale information, as used by oracle.aurora.vm.HotLoader.
package oracle.i18n.util;

import java.util.Currency;

public class OraLocaleInfo {
    /** The ISO 4217 codes of the currencies known. */
    public static String[] getAvailableCurrencies() {
        return Currency.getAvailableCurrencies().stream()
            .map(Currency::getCurrencyCode).sorted().toArray(String[]::new);
    }
}
