/*
 * Database route named cas, kept as one shared constant.
 */
package kd.tmc.cdm.common.constant;

import kd.bos.db.DBRoute;

/**
 * 数据库路由
 */
public class DBRouteConst {
    public static final DBRoute cas = DBRoute.of("cas");
}
