// Stand-in of the maker's treasury base module: serial numbers of electronic-banking batches.
package kd.tmc.fbp.service.ebservice.utils;

import kd.bos.db.DB;

public class BeServiceHelper {
    public static String generateSerialNumber() {
        return "SN" + DB.genGlobalLongId();
    }
}
