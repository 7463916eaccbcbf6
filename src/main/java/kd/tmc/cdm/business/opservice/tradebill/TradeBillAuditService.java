package kd.tmc.cdm.business.opservice.tradebill;

import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 审核 业务操作类：审核由平台完成，本类不另做处理
 */
public class TradeBillAuditService extends AbstractTmcBizOppService {
}
