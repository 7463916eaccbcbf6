// Stand-in of the host platform: distributed transactions, plain as the local ones.
package kd.bos.kdtx.sdk.session;

import kd.bos.db.DBRoute;

public class DTX {
    public static DTXHandle requiresNew(String name, DBRoute route) {
        return new DTXHandle();
    }
}
