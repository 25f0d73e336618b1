package unnamed;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * Turns a two-letter country code into its dialling code with a plus sign, e.g. "in" gives "+91".
 * An unknown or empty country gives "".
 */
public class PhoneCodeHelper {

    public static String getPhoneCode(String countryIso) {
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryIso.toUpperCase(Locale.US));
        return code == 0 ? "" : "+" + code;
    }
}
