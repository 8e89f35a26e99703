package com.evremex.systems.rentcafe.resident.kettler.utils;

import android.content.Context;
import android.icu.text.RuleBasedNumberFormat;
import android.text.Html;

import com.evremex.systems.rentcafe.resident.kettler.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Turns values into the texts the screens show, and typed text back into values.
 */
public class Formatter {

    /**
     * @return the number in the text, or 0 when the text is null, empty or not a number
     */
    public static double fromStringToDouble(String value) {
        try {
            return Double.parseDouble(value.trim());
        }
        catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }

    /**
     * @return a formatter for amounts in the given ISO 4217 currency, in the device's locale. An
     * unknown code keeps the locale's own currency.
     */
    public static NumberFormat getCurrencyFormatter(String currencyCode) {
        NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.getDefault());
        try {
            formatter.setCurrency(Currency.getInstance(currencyCode));
        }
        catch (NullPointerException | IllegalArgumentException e) {
            Common.logException(e);
        }
        return formatter;
    }

    /**
     * @return the second address line, e.g. "Arlington, VA 22201", leaving out empty parts; "" when
     * all are empty
     */
    public static String buildAddressCityLine(String city, String state, String zipCode) {
        String stateZip = (state + " " + zipCode).trim();
        if (city.length() > 0 && stateZip.length() > 0) {
            return city + ", " + stateZip;
        }
        return city + stateZip;
    }

    /**
     * @return the date in the pattern, read in the calendar's own time zone; "" for a null date
     */
    public static String fromCalendarToString(Calendar calendar, String pattern) {
        if (calendar == null) {
            return "";
        }
        return fromCalendarToString(calendar, pattern, calendar.getTimeZone().getID());
    }

    /**
     * @return the moment in the pattern as a clock in the given time zone (e.g. the property's)
     * shows it; "" for a null date
     */
    public static String fromCalendarToString(Calendar calendar, String pattern, String timeZoneId) {
        if (calendar == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return format.format(calendar.getTime());
    }

    /**
     * @return the numeric date pattern of the user's locale with a four-digit year, e.g.
     * "MM/dd/yyyy" in the US and "dd/MM/yyyy" in the UK
     */
    public static String getLocalizedDatePattern(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return android.text.format.DateFormat.getBestDateTimePattern(locale, "MMddyyyy");
    }

    /**
     * @return the day as an ordinal in the user's language, e.g. "1st", "22nd"
     */
    public static String getOrdinalNumberForDateOfMonth(Context context, int day) {
        Locale locale = context.getResources().getConfiguration().locale;
        return new RuleBasedNumberFormat(locale, RuleBasedNumberFormat.ORDINAL).format(day);
    }

    /**
     * Turns a narrative, which the portal may send as HTML, into plain text ending in a blank line,
     * so that narratives can be appended one after another.
     */
    public static String formatCustomNarrative(String narrative) {
        if (narrative == null || narrative.trim().length() == 0) {
            return "";
        }
        return Html.fromHtml(narrative, Html.FROM_HTML_MODE_LEGACY).toString().trim() + "\n\n";
    }

    /**
     * @return the name of the way utility bill statements are delivered
     */
    public static String fromUBStatementTypeToString(Context context, Common.ProfileUBStatementType type) {
        switch (type) {
            case Paper:
                return context.getString(R.string.profile_x_ub_statement_paper);
            case Email:
                return context.getString(R.string.profile_x_ub_statement_email);
            case Portal:
                return context.getString(R.string.profile_x_ub_statement_portal);
            default:
                return context.getString(R.string.profile_x_ub_statement_unknown);
        }
    }
}
