// Stand-in for the host's ORM: entity rows in tables t_<entity> of one embedded H2 database.
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Unlike the host's ORM, which keeps entries and multi-language texts in tables of their own and
 * filters, sorts and pages in SQL, this stub stores each entity in one H2 table t_<entity>.
 * Entries, multi-select references and multi-language texts go there as JSON text in a single
 * column, and every load reads all rows of the table before filtering, sorting and paging them in
 * memory.
 */
public class EntityStore {

    /**
     * The JDBC URL can be pointed elsewhere with the system property kd.db.url.
     */
    private static final String URL = System.getProperty("kd.db.url",
            "jdbc:h2:mem:hrptc;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=10000");
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static boolean tablesReady;

    private interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    public static Connection newConnection() throws SQLException {
        createTables();
        return DriverManager.getConnection(URL, "sa", "");
    }

    private static synchronized void createTables() throws SQLException {
        if (tablesReady) {
            return;
        }
        try (Connection connection = DriverManager.getConnection(URL, "sa", "");
             Statement statement = connection.createStatement()) {
            for (MainEntityType type : EntityMetadata.getTypes().values()) {
                StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(type.getName()))
                        .append(" (fseq BIGINT AUTO_INCREMENT");
                for (DynamicProperty property : type.getProperties()) {
                    ddl.append(", ").append(column(property)).append(' ').append(sqlType(property));
                    if ("id".equals(property.getName())) {
                        ddl.append(" PRIMARY KEY");
                    }
                }
                statement.execute(ddl.append(')').toString());
            }
        }
        tablesReady = true;
    }

    private static String table(String entity) {
        return "t_" + entity;
    }

    private static String column(DynamicProperty property) {
        return "ref".equals(property.getKind()) ? "f" + property.getName() + "id" : "f" + property.getName();
    }

    private static String sqlType(DynamicProperty property) {
        switch (property.getKind()) {
            case "long":
                return "BIGINT";
            case "int":
                return "INT";
            case "boolean":
                return "BOOLEAN";
            case "date":
                return "TIMESTAMP";
            case "decimal":
                return "DECIMAL(30,10)";
            case "ref":
                return "text".equals(refKeyType(property)) ? "CHARACTER VARYING" : "BIGINT";
            default:
                return "CHARACTER VARYING";
        }
    }

    private static String refKeyType(DynamicProperty property) {
        return EntityMetadata.getType(property.getRefEntity()).getKeyType();
    }

    private static <T> T withConnection(Work<T> work) {
        try {
            Connection current = TX.currentConnection();
            if (current != null) {
                return work.run(current);
            }
            try (Connection connection = newConnection()) {
                return work.run(connection);
            }
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
        return withConnection(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, params);
                try (ResultSet resultSet = statement.executeQuery()) {
                    return handler.handle(resultSet);
                }
            }
        });
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
        }
    }

    private static List<DynamicObject> rows(MainEntityType type, String where, Object[] params) {
        String sql = "SELECT * FROM " + table(type.getName()) + (where == null ? "" : " WHERE " + where) + " ORDER BY fseq";
        return query(sql, params, resultSet -> {
            List<DynamicObject> rows = new ArrayList<>();
            while (resultSet.next()) {
                DynamicObject row = new DynamicObject(type);
                for (DynamicProperty property : type.getProperties()) {
                    row.set(property.getName(), fromColumn(property, resultSet));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    public static DynamicObject loadSingle(String entity, Object pk) {
        MainEntityType type = EntityMetadata.getType(entity);
        Object key = pk == null ? null : DynamicObject.toKey(type.getKeyType(), pk);
        if (key == null) {
            return null;
        }
        List<DynamicObject> rows = rows(type, "fid = ?", new Object[]{key});
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static List<DynamicObject> select(String entity, QFilter[] filters, String orderBy, int start, int limit) {
        List<DynamicObject> rows = rows(EntityMetadata.getType(entity), null, null);
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    rows = rows.stream().filter(filter::test).collect(Collectors.toList());
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(comparator(orderBy));
        }
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = limit <= 0 ? rows.size() : Math.min(rows.size(), from + limit);
        return new ArrayList<>(rows.subList(from, to));
    }

    private static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> comparator = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String path = words[0];
            Comparator<DynamicObject> next = (a, b) -> QFilter.compare(
                    QFilter.values(a, path).get(0), QFilter.values(b, path).get(0));
            comparator = comparator.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? next.reversed() : next);
        }
        return comparator;
    }

    /**
     * Entity objects holding the key and the selected properties (all when select is null).
     */
    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy, int start, int limit) {
        List<DynamicObject> rows = select(entity, filters, orderBy, start, limit);
        if (select == null || select.trim().isEmpty() || "*".equals(select.trim())) {
            return rows.toArray(new DynamicObject[0]);
        }
        Set<String> names = new LinkedHashSet<>();
        names.add("id");
        for (String path : selectNames(select)) {
            names.add(path.split("\\.")[0]);
        }
        DynamicObject[] result = new DynamicObject[rows.size()];
        for (int i = 0; i < result.length; i++) {
            DynamicObject row = rows.get(i);
            result[i] = new DynamicObject(row.getDynamicObjectType());
            for (String name : names) {
                result[i].set(name, row.getRaw(name));
            }
        }
        return result;
    }

    /**
     * Flat rows whose properties are the select names as written; a reference gives its key and a
     * multi-language text its current-language value.
     */
    public static DynamicObject[] queryOriginal(String entity, String select, QFilter[] filters, String orderBy,
                                                int start, int limit) {
        List<DynamicObject> rows = select(entity, filters, orderBy, start, limit);
        List<String> names = selectNames(select);
        if (!names.contains("id")) {
            names.add(0, "id");
        }
        DynamicObjectType flatType = new DynamicObjectType(entity, null);
        for (String name : names) {
            flatType.addProperty(new DynamicProperty(name, "any", null, null, null));
        }
        DynamicObject[] result = new DynamicObject[rows.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new DynamicObject(flatType);
            for (String name : names) {
                Object value = QFilter.values(rows.get(i), name).get(0);
                result[i].set(name, value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value);
            }
        }
        return result;
    }

    private static List<String> selectNames(String select) {
        List<String> names = new ArrayList<>();
        for (String name : select.split(",")) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim());
            }
        }
        return names;
    }

    public static boolean exists(String entity, Object pk) {
        return loadSingle(entity, pk) != null;
    }

    /**
     * Inserts or updates by key; an object with no key gets a new one. An update writes only the
     * properties the object holds.
     */
    public static void save(DynamicObject object) {
        if (!(object.getDynamicObjectType() instanceof MainEntityType)) {
            throw new KDBizException("not an entity object: " + object.getDynamicObjectType().getName());
        }
        MainEntityType type = (MainEntityType) object.getDynamicObjectType();
        Object pk = object.getRaw("id");
        Object key = pk == null ? null : DynamicObject.toKey(type.getKeyType(), pk);
        boolean insert = key == null || !exists(type.getName(), key);
        if (key == null) {
            key = "text".equals(type.getKeyType()) ? ID.genStringId() : (Object) ID.genLongId();
        }
        object.set("id", key);
        List<DynamicProperty> properties = new ArrayList<>();
        for (DynamicProperty property : type.getProperties()) {
            if (!"id".equals(property.getName()) && (insert || object.isLoaded(property.getName()))) {
                properties.add(property);
            }
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        if (insert) {
            sql.append("INSERT INTO ").append(table(type.getName())).append(" (fid");
            StringBuilder marks = new StringBuilder("?");
            for (DynamicProperty property : properties) {
                sql.append(", ").append(column(property));
                marks.append(", ?");
                params.add(toColumn(property, object.getRaw(property.getName())));
            }
            sql.append(") VALUES (").append(marks).append(')');
            params.add(0, key);
        } else {
            if (properties.isEmpty()) {
                return;
            }
            sql.append("UPDATE ").append(table(type.getName())).append(" SET ");
            for (DynamicProperty property : properties) {
                sql.append(params.isEmpty() ? "" : ", ").append(column(property)).append(" = ?");
                params.add(toColumn(property, object.getRaw(property.getName())));
            }
            sql.append(" WHERE fid = ?");
            params.add(key);
        }
        execute(sql.toString(), params.toArray());
    }

    public static void delete(String entity, Object pk) {
        MainEntityType type = EntityMetadata.getType(entity);
        Object key = pk == null ? null : DynamicObject.toKey(type.getKeyType(), pk);
        if (key != null) {
            execute("DELETE FROM " + table(entity) + " WHERE fid = ?", new Object[]{key});
        }
    }

    private static void execute(String sql, Object[] params) {
        withConnection(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, params);
                return statement.executeUpdate();
            }
        });
    }

    private static Object toColumn(DynamicProperty property, Object raw) {
        try {
            switch (property.getKind()) {
                case "long":
                case "int":
                case "decimal":
                    return raw == null ? 0 : raw;
                case "boolean":
                    return raw != null && (Boolean) raw;
                case "date":
                    return raw == null ? null : new Timestamp(((Date) raw).getTime());
                case "ref":
                    return raw == null ? ("text".equals(refKeyType(property)) ? " " : (Object) 0L) : raw;
                case "locale":
                    return MAPPER.writeValueAsString(raw == null ? new LinkedHashMap<>() : raw);
                case "mulref":
                case "entry":
                    return MAPPER.writeValueAsString(rowsToJson(property, (DynamicObjectCollection) raw));
                default:
                    return raw == null || raw.toString().isEmpty() ? " " : raw.toString();
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static List<Object> rowsToJson(DynamicProperty property, DynamicObjectCollection rows) {
        List<Object> json = new ArrayList<>();
        if (rows == null) {
            return json;
        }
        for (DynamicObject row : rows) {
            if ("mulref".equals(property.getKind())) {
                json.add(row.getRaw("fbasedataid"));
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            for (DynamicProperty itemProperty : property.getItemType().getProperties()) {
                Object value = row.getRaw(itemProperty.getName());
                item.put(itemProperty.getName(), value instanceof Date ? ((Date) value).getTime() : value);
            }
            json.add(item);
        }
        return json;
    }

    private static Object fromColumn(DynamicProperty property, ResultSet resultSet) throws SQLException {
        String column = column(property);
        switch (property.getKind()) {
            case "long":
                return resultSet.getLong(column);
            case "int":
                return resultSet.getInt(column);
            case "boolean":
                return resultSet.getBoolean(column);
            case "date":
                return resultSet.getTimestamp(column);
            case "decimal":
                BigDecimal decimal = resultSet.getBigDecimal(column);
                return decimal == null ? null : decimal.stripTrailingZeros();
            case "ref":
                return resultSet.getObject(column);
            case "locale":
                return json(resultSet.getString(column), "{}", new TypeReference<Map<String, String>>() { });
            case "mulref":
            case "entry":
                List<Object> items = json(resultSet.getString(column), "[]", new TypeReference<List<Object>>() { });
                DynamicObjectCollection rows = new DynamicObjectCollection(property.getItemType());
                for (Object item : items) {
                    DynamicObject row = new DynamicObject(property.getItemType());
                    if ("mulref".equals(property.getKind())) {
                        row.set("fbasedataid", item);
                    } else {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> values = (Map<String, Object>) item;
                        for (DynamicProperty itemProperty : property.getItemType().getProperties()) {
                            Object value = values.get(itemProperty.getName());
                            boolean date = "date".equals(itemProperty.getKind()) && value != null;
                            row.set(itemProperty.getName(), date ? new Timestamp(((Number) value).longValue()) : value);
                        }
                    }
                    rows.add(row);
                }
                return rows;
            default:
                return resultSet.getString(column);
        }
    }

    private static <T> T json(String text, String empty, TypeReference<T> type) {
        try {
            return MAPPER.readValue(text == null || text.trim().isEmpty() ? empty : text, type);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
