// Stand-in for the host scheduler: a parsed cron expression of six or seven fields.
package kd.bos.schedule.formplugin;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.exception.KDBizException;

/**
 * Fields, in order: seconds, minutes, hours, day of month, month, day of week and an optional
 * year. Each field is a list of items: "*", a value, a range "a-b", a step "x/n", and in the day
 * fields "?" (no specific value; exactly one of the two day fields holds it), "L", "nW", "LW",
 * "L-n" (day of month), "nL" and "n#k" (day of week). Months may be JAN-DEC and days SUN-SAT,
 * in any case. The fields are kept as written.
 */
public class CronStruct {

    // Field positions; seconds, minutes and hours are 0, 1 and 2, the year is 6.
    private static final int DAY_OF_MONTH = 3;
    private static final int MONTH = 4;
    private static final int DAY_OF_WEEK = 5;

    private static final int[] MIN_VALUES = {0, 0, 0, 1, 1, 1, 1970};
    private static final int[] MAX_VALUES = {59, 59, 23, 31, 12, 7, 2099};

    private static final List<String> MONTH_NAMES =
            Arrays.asList("JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC");
    private static final List<String> DAY_NAMES = Arrays.asList("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT");

    private static final Pattern STEP = Pattern.compile("^([^/]+)/(\\d+)$");
    private static final Pattern RANGE = Pattern.compile("^(\\w+)-(\\w+)$");
    private static final Pattern LAST_OFFSET = Pattern.compile("^L-(\\d+)$");
    private static final Pattern WEEKDAY = Pattern.compile("^(\\d+)W$");
    private static final Pattern LAST_DAY_OF_WEEK = Pattern.compile("^(\\w+)L$");
    private static final Pattern NTH_DAY_OF_WEEK = Pattern.compile("^(\\w+)#(\\d+)$");

    private final String[] fields;

    private CronStruct(String[] fields) {
        this.fields = fields;
    }

    /**
     * Throws KDBizException for an empty expression, a wrong number of fields or a field that
     * does not read as above.
     */
    public static CronStruct parse(String expression) {
        if (expression == null || expression.trim().isEmpty()) {
            throw new KDBizException("The cron expression is empty.");
        }
        String[] fields = expression.trim().split("\\s+");
        if (fields.length != 6 && fields.length != 7) {
            throw invalid(expression, "it must have six or seven fields");
        }
        for (int index = 0; index < fields.length; index++) {
            checkField(expression, fields[index], index);
        }
        boolean noDayOfMonth = "?".equals(fields[DAY_OF_MONTH]);
        boolean noDayOfWeek = "?".equals(fields[DAY_OF_WEEK]);
        if (noDayOfMonth == noDayOfWeek) {
            throw invalid(expression, "exactly one of day of month and day of week must be '?'");
        }
        return new CronStruct(fields);
    }

    public String getDayOfMonth() {
        return fields[DAY_OF_MONTH];
    }

    public String getMonth() {
        return fields[MONTH];
    }

    public String getDayOfWeek() {
        return fields[DAY_OF_WEEK];
    }

    @Override
    public String toString() {
        return String.join(" ", fields);
    }

    private static void checkField(String expression, String field, int index) {
        if ("?".equals(field)) {
            if (index != DAY_OF_MONTH && index != DAY_OF_WEEK) {
                throw invalid(expression, "'?' is allowed only in the day fields");
            }
            return;
        }
        if (field.startsWith(",") || field.endsWith(",")) {
            throw invalid(expression, "empty item in '" + field + "'");
        }
        for (String item : field.split(",")) {
            if (item.isEmpty() || !isValidItem(item.toUpperCase(Locale.ROOT), index)) {
                throw invalid(expression, "'" + item + "' is not valid in field " + (index + 1));
            }
        }
    }

    private static boolean isValidItem(String item, int index) {
        if (index == DAY_OF_MONTH && isValidDayOfMonthSpecial(item)) {
            return true;
        }
        if (index == DAY_OF_WEEK && isValidDayOfWeekSpecial(item)) {
            return true;
        }
        Matcher step = STEP.matcher(item);
        if (step.matches()) {
            int increment = Integer.parseInt(step.group(2));
            String base = step.group(1);
            return increment > 0 && increment <= MAX_VALUES[index] && ("*".equals(base) || isValidValueOrRange(base, index));
        }
        return "*".equals(item) || isValidValueOrRange(item, index);
    }

    private static boolean isValidDayOfMonthSpecial(String item) {
        if ("L".equals(item) || "LW".equals(item)) {
            return true;
        }
        Matcher lastOffset = LAST_OFFSET.matcher(item);
        if (lastOffset.matches()) {
            return Integer.parseInt(lastOffset.group(1)) <= 30;
        }
        Matcher weekday = WEEKDAY.matcher(item);
        return weekday.matches() && toValue(weekday.group(1), DAY_OF_MONTH) != null;
    }

    private static boolean isValidDayOfWeekSpecial(String item) {
        if ("L".equals(item)) {
            return true;
        }
        Matcher last = LAST_DAY_OF_WEEK.matcher(item);
        if (last.matches()) {
            return toValue(last.group(1), DAY_OF_WEEK) != null;
        }
        Matcher nth = NTH_DAY_OF_WEEK.matcher(item);
        if (nth.matches()) {
            int nthWeek = Integer.parseInt(nth.group(2));
            return toValue(nth.group(1), DAY_OF_WEEK) != null && nthWeek >= 1 && nthWeek <= 5;
        }
        return false;
    }

    private static boolean isValidValueOrRange(String text, int index) {
        Matcher range = RANGE.matcher(text);
        if (range.matches()) {
            return toValue(range.group(1), index) != null && toValue(range.group(2), index) != null;
        }
        return toValue(text, index) != null;
    }

    /**
     * The value of a number or name in the field's range, or null when it is not one.
     */
    private static Integer toValue(String text, int index) {
        int value;
        if (text.matches("\\d{1,4}")) {
            value = Integer.parseInt(text);
        } else if (index == MONTH && MONTH_NAMES.contains(text)) {
            value = MONTH_NAMES.indexOf(text) + 1;
        } else if (index == DAY_OF_WEEK && DAY_NAMES.contains(text)) {
            value = DAY_NAMES.indexOf(text) + 1;
        } else {
            return null;
        }
        return value >= MIN_VALUES[index] && value <= MAX_VALUES[index] ? value : null;
    }

    private static KDBizException invalid(String expression, String reason) {
        return new KDBizException("Invalid cron expression \"" + expression + "\": " + reason + ".");
    }
}
