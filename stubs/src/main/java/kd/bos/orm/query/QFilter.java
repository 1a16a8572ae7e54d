// Stand-in for the host's query filter: a condition on a property path, with nested AND/OR filters.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;

public class QFilter {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /**
     * Left to right: a.and(b).or(c) is (a AND b) OR c.
     */
    public boolean test(DynamicObject row) {
        boolean result = matches(values(row, property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean matches(List<Object> rowValues) {
        switch (cp) {
            case "!=":
            case "<>":
                return !anyMatch(rowValues, "=");
            case "not in":
                return !anyMatch(rowValues, "in");
            default:
                return anyMatch(rowValues, cp);
        }
    }

    private boolean anyMatch(List<Object> rowValues, String op) {
        for (Object rowValue : rowValues) {
            if (matchOne(rowValue, op)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchOne(Object rowValue, String op) {
        switch (op) {
            case "=":
                return same(rowValue, value);
            case "in":
                for (Object item : items(value)) {
                    if (same(rowValue, item)) {
                        return true;
                    }
                }
                return false;
            case "like":
                return rowValue != null && value != null && likePattern(value.toString()).matcher(rowValue.toString()).matches();
            case ">":
                return compare(rowValue, value) > 0;
            case ">=":
                return compare(rowValue, value) >= 0;
            case "<":
                return compare(rowValue, value) < 0 && rowValue != null;
            case "<=":
                return compare(rowValue, value) <= 0 && rowValue != null;
            default:
                throw new KDBizException("unsupported compare: " + op);
        }
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return value == null ? Collections.emptyList() : Collections.singletonList(value);
    }

    private static Pattern likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    private static Object normalize(Object value) {
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    /**
     * As the host's tables hold them: an empty value equals null, " " and 0.
     */
    static boolean same(Object first, Object second) {
        Object a = normalize(first);
        Object b = normalize(second);
        if (isEmpty(a) || isEmpty(b)) {
            return isEmpty(a) && isEmpty(b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return toBoolean(a) == toBoolean(b);
        }
        BigDecimal numberA = toNumber(a);
        BigDecimal numberB = toNumber(b);
        if (numberA != null && numberB != null) {
            return numberA.compareTo(numberB) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    private static boolean isEmpty(Object value) {
        return value == null || (value instanceof String && ((String) value).trim().isEmpty())
                || (value instanceof Number && ((Number) value).doubleValue() == 0D);
    }

    private static boolean toBoolean(Object value) {
        return Boolean.TRUE.equals(value) || "1".equals(value.toString()) || "true".equals(value.toString());
    }

    private static BigDecimal toNumber(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Orders two values: numbers by value, dates by time, texts by their characters; null first.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object first, Object second) {
        Object a = normalize(first);
        Object b = normalize(second);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal numberA = toNumber(a);
        BigDecimal numberB = toNumber(b);
        if (a instanceof Number && numberB != null || b instanceof Number && numberA != null) {
            return numberA.compareTo(numberB);
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /**
     * The values a property path reaches on an object: a reference gives its key, and a path through
     * entry rows or a multi-reference gives one value per row.
     */
    public static List<Object> values(DynamicObject row, String path) {
        List<Object> result = new ArrayList<>();
        collect(row, path, result);
        return result;
    }

    private static void collect(Object current, String path, List<Object> result) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject item : (DynamicObjectCollection) current) {
                collect(item, path, result);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            result.add(null);
            return;
        }
        DynamicObject row = (DynamicObject) current;
        DynamicProperty property = row.getDynamicObjectType().getProperty(path);
        if (property != null) {
            result.add("ref".equals(property.getKind()) ? row.getRaw(path) : row.get(path));
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            throw new KDBizException(row.getDynamicObjectType().getName() + " has no property " + path);
        }
        String rest = path.substring(dot + 1);
        if ("id".equals(rest)) {
            DynamicProperty head = row.getDynamicObjectType().getProperty(path.substring(0, dot));
            if (head != null && "ref".equals(head.getKind())) {
                result.add(row.getRaw(head.getName()));
                return;
            }
        }
        collect(row.get(path.substring(0, dot)), rest, result);
    }

    public String toSerializedString() {
        try {
            return MAPPER.writeValueAsString(toMap());
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("p", property);
        map.put("cp", cp);
        map.put("v", tag(value));
        List<Object> nestList = new ArrayList<>();
        for (Object[] nest : nests) {
            nestList.add(Arrays.asList(nest[0], ((QFilter) nest[1]).toMap()));
        }
        map.put("n", nestList);
        return map;
    }

    private static Object tag(Object value) {
        Object plain = value instanceof Character ? value.toString() : value;
        if (plain == null) {
            return null;
        }
        if (plain instanceof Collection || plain instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object item : items(plain)) {
                list.add(tag(item));
            }
            return Arrays.asList("list", list);
        }
        if (plain instanceof Date) {
            return Arrays.asList("date", ((Date) plain).getTime());
        }
        if (plain instanceof Boolean) {
            return Arrays.asList("bool", plain);
        }
        if (plain instanceof Long || plain instanceof Integer) {
            return Arrays.asList("long", ((Number) plain).longValue());
        }
        if (plain instanceof Number) {
            return Arrays.asList("decimal", plain.toString());
        }
        return Arrays.asList("str", plain.toString());
    }

    @SuppressWarnings("unchecked")
    private static Object untag(Object tagged) {
        if (tagged == null) {
            return null;
        }
        List<Object> pair = (List<Object>) tagged;
        Object raw = pair.get(1);
        switch ((String) pair.get(0)) {
            case "list":
                List<Object> list = new ArrayList<>();
                for (Object item : (List<Object>) raw) {
                    list.add(untag(item));
                }
                return list;
            case "date":
                return new Date(((Number) raw).longValue());
            case "bool":
                return raw;
            case "long":
                return ((Number) raw).longValue();
            case "decimal":
                return new BigDecimal(raw.toString());
            default:
                return raw;
        }
    }

    public static QFilter fromSerializedString(String serialized) {
        try {
            return fromMap(MAPPER.readValue(serialized, new TypeReference<Map<String, Object>>() { }));
        } catch (Exception e) {
            throw new KDBizException("not a serialized filter: " + serialized);
        }
    }

    @SuppressWarnings("unchecked")
    private static QFilter fromMap(Map<String, Object> map) {
        QFilter filter = new QFilter((String) map.get("p"), (String) map.get("cp"), untag(map.get("v")));
        for (Object nest : (List<Object>) map.get("n")) {
            List<Object> pair = (List<Object>) nest;
            filter.nests.add(new Object[]{pair.get(0), fromMap((Map<String, Object>) pair.get(1))});
        }
        return filter;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property).append(' ').append(cp).append(' ').append(value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
