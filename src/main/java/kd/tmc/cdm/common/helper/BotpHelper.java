/*
 * Creates downstream bills from a source bill and records source-to-target links with the platform
 * tracker. pushByRule builds one unsaved target per call and links it at once, leaving the save to
 * the caller. saveRelation links one existing source to many targets, one tracker call per id.
 */
package kd.tmc.cdm.common.helper;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.DB;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 单据转换工具类
 */
public class BotpHelper {

    /**
     * 按转换规则下推生成目标单（未保存），并记录源单与目标单的关联
     */
    public static DynamicObject[] pushByRule(DynamicObject source, String targetEntity, String ruleId) {
        // After cloning into the target entity type, id is replaced with a fresh global id so the
        // copy does not share the source key, then billstatus and the three source fields are set.
        DynamicObject target = (DynamicObject) OrmUtils.clone(source, new DynamicObjectType(targetEntity), true, true);
        target.set("id", DB.genGlobalLongId());
        target.set("billstatus", "A");
        target.set("sourcebilltype", source.getDataEntityType().getName());
        target.set("sourcebillid", source.getPkValue());
        target.set("sourcebillnumber", source.getString("billno"));
        // The link uses the id assigned above, so that id must stay unchanged when the caller
        // later saves the target.
        BFTrackerServiceHelper.saveLink(source.getDataEntityType().getName(), source.getPkValue(), targetEntity, target.getPkValue());
        return new DynamicObject[]{target};
    }

    /**
     * 保存源单与目标单的关联
     */
    public static void saveRelation(String sourceEntity, long sourceId, String targetEntity, Collection<Long> targetIds) {
        for (Long targetId : targetIds) {
            BFTrackerServiceHelper.saveLink(sourceEntity, sourceId, targetEntity, targetId);
        }
    }

    public static void saveRelation(DBRoute route, String sourceEntity, long sourceId, String targetEntity, Collection<Long> targetIds) {
        saveRelation(sourceEntity, sourceId, targetEntity, targetIds);
    }
}
