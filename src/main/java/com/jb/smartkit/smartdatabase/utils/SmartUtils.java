/*
 * Helps turn annotated classes into SQLite tables and run versioned migrations. Field types are
 * mapped to column type names, annotated migration methods are filtered for a given version step,
 * and their shape is checked as taking no arguments and returning String. SortMethod pairs each
 * version with its method so that migrations can be sorted in ascending or descending order and
 * then invoked to get their SQL text.
 */
package com.jb.smartkit.smartdatabase.utils;

import com.jb.smartkit.smartdatabase.annotations.datasmart.Version;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.Date;

public class SmartUtils {
    private enum DataType { INTEGER, TEXT, BLOB, REAL };
    private static final String INSERT_QUERY = "INSERT OR REPLACE INTO %s (%s) values (%s);";
    private static final String DELETE_QUERY = "DELETE FROM %s WHERE ?;";

    /**
     * Maps Java field types to SQLite storage classes; int, short, long, boolean and Date (its
     * milliseconds) all become INTEGER, float and double become REAL; any other type throws.
     */
    public static String getColumnType(Class<?> type) {
        if(type == int.class || type == Integer.class) return DataType.INTEGER.name();
        else if(type == short.class || type == Short.class) return DataType.INTEGER.name();
        else if(type == long.class || type == Long.class) return DataType.INTEGER.name();
        else if(type == float.class || type == Float.class) return DataType.REAL.name();
        else if(type == double.class || type == Double.class) return DataType.REAL.name();
        else if(type == String.class) return DataType.TEXT.name();
        else if(type == Byte[].class || type == byte[].class) return DataType.BLOB.name();
        else if(type == boolean.class || type == Boolean.class) return DataType.INTEGER.name();
        else if(type == Date.class) return DataType.INTEGER.name();
        else throw new RuntimeException("Not supported column type");
    }

    // Upgrades accept versions in (lastVersion, newVersion], downgrades in [newVersion, lastVersion)
    public static boolean checkVersion(Version version, boolean update, int lastVersion, int newVersion) {
        // A method whose direction does not match the requested one is rejected first, so an
        // upgrade migration never runs during a downgrade, and the reverse.
        if(version == null || version.upgrade() != update) return false;
        if(version.upgrade()) {
            // For example, upgrading from 2 to 4 accepts versions 3 and 4 but not 2, which is
            // already applied.
            if(version.value() > lastVersion && version.value() <= newVersion) return true;
        } else {
            // For example, downgrading from 4 to 2 accepts versions 3 and 2 but not 4.
            if(version.value() >= newVersion && version.value() < lastVersion) return true;
        }
        return false;
    }

    public static void checkMethod(Method m) {
        // Both checks throw instead of returning a result, so a bad migration method stops
        // processing.
        if(m.getReturnType() != String.class) throw new RuntimeException(m.getName()+" SQL database version control method should return String type and should it be SQL command");
        if(m.getParameterTypes().length != 0) throw new RuntimeException(m.getName()+" SQL database version control method should have no parameters");
    }

    public static class SortMethod {
        /**
         * Sorts in ascending order of version.
         */
        public static Comparator<SortMethod> comparator = new Comparator<SortMethod>() {
            @Override
            public int compare(SortMethod lhs, SortMethod rhs) {
                // Equal versions compare as 0, so they keep the order they were found in.
                return Integer.compare(lhs.version, rhs.version);
            }
        };
        /**
         * Sorts in descending order of version.
         */
        public static Comparator<SortMethod> comparatorReverse = new Comparator<SortMethod>() {
            @Override
            public int compare(SortMethod lhs, SortMethod rhs) {
                return Integer.compare(rhs.version, lhs.version);
            }
        };
        private int version;
        private Method method;
        public SortMethod(int version, Method method) {
            this.version = version;
            this.method = method;
        }

        public String fetchSQLCommand(Object object) {
            try {
                // The call passes no arguments, which matches the no-parameter rule enforced by
                // checkMethod, and the String cast relies on that method's return-type check.
                return (String) method.invoke(object);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Illegal access exception on "+method.getName()+" method");
            } catch (InvocationTargetException e) {
                // Only the method name is kept. The exception thrown by the migration method
                // itself is not passed on.
                throw new RuntimeException("Invocation target exception on "+method.getName()+" method");
            }
        }
    }
}
