// Stand-in of the host platform: the route to one of the databases.
package kd.bos.db;

public class DBRoute {
    public DBRoute(String name) {
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }
}
