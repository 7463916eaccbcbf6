// Stand-in of the host platform: the database. Ids count up; the tables that exist are those the
// input names in "tables", with the rows it gives.
package kd.bos.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DB {
    private static long lastId = 100000L;
    private static final Map<String, List<Map<String, Object>>> TABLES = new HashMap<>();

    public static synchronized long genGlobalLongId() {
        return ++lastId;
    }

    /** Keeps the ids given by the input below the ones generated. */
    public static synchronized void seeId(long id) {
        lastId = Math.max(lastId, id);
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return TABLES.containsKey(table.toLowerCase());
    }

    public static void createTable(String table, List<Map<String, Object>> rows) {
        TABLES.put(table.toLowerCase(), new ArrayList<>(rows));
    }

    public static void clearTables() {
        TABLES.clear();
    }

    public static List<Map<String, Object>> rows(String table) {
        return TABLES.getOrDefault(table.toLowerCase(), new ArrayList<>());
    }
}
