/*
 * Reverses the audit of trade bills. It sets the head draftbilltranstatus and every entry's
 * transtatus to null, and sets each linked draft back to the SUCCESS transaction status. It then
 * saves the drafts before the trade bills.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 反审核 业务操作类
 */
public class TradeBillUnAuditService extends AbstractTmcBizOppService {

	private static Log logger = LogFactory.getLog(TradeBillAuditService.class);

	public void process(DynamicObject[] dataEntities) throws KDException {
		for (DynamicObject draftTradeBill : dataEntities) {
			draftTradeBill.set("draftbilltranstatus", null);
			DynamicObjectCollection dynamicObjects = draftTradeBill.getDynamicObjectCollection("entrys");
			for (DynamicObject entry : dynamicObjects) {
				entry.set("transtatus", null);
			}
		}
		// Drafts are looked up once for all bills after the in-memory reset, so the helper sees
		// the same bills as the loop above.
		DynamicObject[] draftArr = TradeBillHelper.getDraftArrByTradeBillArr(dataEntities);
		for (DynamicObject draft : draftArr) {
			// 交易成功
			draft.set("draftbilltranstatus", DraftTranStatusEnum.SUCCESS.getValue());
		}
		TmcDataServiceHelper.save(draftArr);
		TmcDataServiceHelper.save(dataEntities);
	}

}
