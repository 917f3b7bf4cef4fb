// Stand-in for the host's API (ActiveObjects): how an entity interface maps to an H2 table, and the proxy that is
// one row of it. Table: @Table value, else the interface's simple name in UPPER_SNAKE. Columns: one per getter/setter
// pair (its own and inherited, e.g. @Polymorphic mix-ins) in UPPER_SNAKE (getConfigType -> CONFIG_TYPE, isActive ->
// ACTIVE); a getter returning another entity is the column <NAME>_ID holding that entity's id; ID is the primary key.
package standin.ao;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.java.ao.Generator;
import net.java.ao.RawEntity;
import net.java.ao.ValueGenerator;
import net.java.ao.schema.Default;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

final class EntityTable {
    static final class Column {
        String name;
        Class<?> javaType;
        Class<?> entityType;
        String defaultValue;
        Class<? extends ValueGenerator<?>> generator;
        int length = 255;
        boolean indexed;
        boolean unique;

        String sqlType() {
            Class<?> t = entityType != null ? Integer.class : javaType;
            if (t == int.class || t == Integer.class) return "INTEGER";
            if (t == long.class || t == Long.class) return "BIGINT";
            if (t == boolean.class || t == Boolean.class) return "BOOLEAN";
            if (t == double.class || t == Double.class) return "DOUBLE PRECISION";
            if (Date.class.isAssignableFrom(t)) return "TIMESTAMP";
            if (t == String.class && length <= 0) return "CLOB";
            return "VARCHAR(" + (t == String.class ? length : 255) + ")";
        }
    }

    final Class<?> type;
    final String name;
    final Map<String, Column> columns = new LinkedHashMap<>();
    private final Map<String, Column> byMethod = new LinkedHashMap<>();

    EntityTable(Class<?> type) {
        this.type = type;
        Table table = type.getAnnotation(Table.class);
        // The name is the @Table value or the converted interface name, used as it stands. Real
        // ActiveObjects adds the prefix AO_ and a short hexadecimal code for the plug-in to every
        // table name, so names here are shorter than the host's.
        this.name = table != null ? table.value() : upperSnake(type.getSimpleName());
        for (Method m : type.getMethods()) {
            String n = m.getName();
            Class<?> javaType;
            String property;
            if (n.startsWith("get") && n.length() > 3 && m.getParameterCount() == 0 && m.getReturnType() != void.class) {
                property = n.substring(3);
                javaType = m.getReturnType();
            } else if (n.startsWith("is") && n.length() > 2 && m.getParameterCount() == 0
                    && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
                property = n.substring(2);
                javaType = m.getReturnType();
            } else if (n.startsWith("set") && n.length() > 3 && m.getParameterCount() == 1) {
                property = n.substring(3);
                javaType = m.getParameterTypes()[0];
            } else {
                continue;
            }
            if (property.equals("ID")) {
                continue;
            }
            boolean isEntity = RawEntity.class.isAssignableFrom(javaType);
            String columnName = upperSnake(property) + (isEntity ? "_ID" : "");
            Column c = columns.computeIfAbsent(columnName, k -> new Column());
            c.name = columnName;
            if (c.javaType == null || !n.startsWith("set")) {
                c.javaType = javaType;
            }
            if (isEntity) {
                c.entityType = javaType;
            }
            Default d = m.getAnnotation(Default.class);
            if (d != null) c.defaultValue = d.value();
            Generator g = m.getAnnotation(Generator.class);
            if (g != null) c.generator = g.value();
            StringLength len = m.getAnnotation(StringLength.class);
            if (len != null) c.length = len.value();
            c.indexed |= m.isAnnotationPresent(Indexed.class);
            c.unique |= m.isAnnotationPresent(Unique.class);
            byMethod.put(n, c);
        }
    }

    static String upperSnake(String s) {
        return s.replaceAll("([a-z0-9])([A-Z])", "$1_$2").replaceAll("([A-Z])([A-Z][a-z])", "$1_$2").toUpperCase(Locale.ROOT);
    }

    static String quote(String identifier) {
        return "\"" + identifier + "\"";
    }

    /** A Java value as it is written to a column or bound as a where parameter. */
    static Object toDb(Object v) {
        if (v instanceof RawEntity && Proxy.isProxyClass(v.getClass())
                && Proxy.getInvocationHandler(v) instanceof Row) {
            return ((Row) Proxy.getInvocationHandler(v)).id;
        }
        if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        return v instanceof Enum ? ((Enum<?>) v).name() : v;
    }

    /** A column value as a getter returns it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object fromDb(Object v, Class<?> t) {
        if (v == null) {
            if (t == boolean.class) return false;
            if (t == long.class) return 0L;
            if (t == double.class) return 0d;
            return t == int.class ? 0 : null;
        }
        if (t == int.class || t == Integer.class) return ((Number) v).intValue();
        if (t == long.class || t == Long.class) return ((Number) v).longValue();
        if (t == double.class || t == Double.class) return ((Number) v).doubleValue();
        if (t == String.class) return v.toString();
        if (t == Date.class) return new Date(((Date) v).getTime());
        if (t.isEnum()) return Enum.valueOf((Class<Enum>) t, v.toString());
        return v;
    }

    /** The proxy's handler: one row's values; getters read them, setters change them, save() writes the changed ones. */
    static final class Row implements InvocationHandler {
        final H2ActiveObjects ao;
        final EntityTable table;
        final int id;
        final Map<String, Object> values;
        final Set<String> changed = new LinkedHashSet<>();

        Row(H2ActiveObjects ao, EntityTable table, int id, Map<String, Object> values) {
            this.ao = ao;
            this.table = table;
            this.id = id;
            this.values = values;
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) {
            String n = m.getName();
            switch (n) {
                case "getID": return id;
                case "save": ao.save(this); return null;
                case "hashCode": return table.name.hashCode() * 31 + id;
                case "toString": return table.name + "{ID=" + id + ", " + values + "}";
                case "equals":
                    Object o = args[0];
                    return o != null && Proxy.isProxyClass(o.getClass()) && Proxy.getInvocationHandler(o) instanceof Row
                            && ((Row) Proxy.getInvocationHandler(o)).table.name.equals(table.name)
                            && ((Row) Proxy.getInvocationHandler(o)).id == id;
                default:
            }
            Column c = table.byMethod.get(n);
            if (c == null) {
                throw new UnsupportedOperationException(table.type.getName() + "." + n);
            }
            if (args == null || args.length == 0) {
                Object v = values.get(c.name);
                if (c.entityType != null) {
                    return v == null ? null : ao.byId(c.entityType, ((Number) v).intValue());
                }
                return fromDb(v, m.getReturnType());
            }
            values.put(c.name, toDb(args[0]));
            changed.add(c.name);
            return null;
        }
    }
}
