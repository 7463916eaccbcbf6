/*
 * Ensures that each processed payable bill has a pending surety release bill linked to it,
 * creating one from the bill and its matching surety bill when none exists. For each data entity,
 * process looks for release bills in status A whose entry points back to the bill and its entity
 * type. If none is found, generateSuretyBill builds a SuretyBean through generateDefaultSuretyBean
 * and hands it to saveSuretyRelease, and the release bills are then reloaded. Field names on the
 * source bill come from the static per-entity property map that the constructor fills, so only the
 * two registered entity types can be resolved. Release bills still lacking a number get one from
 * the code rule before they are saved.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.model.surety.SuretyBean;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillSourceEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PayableSuretyReleaseConfigmService extends AbstractTmcBizOppService {
	
	/**
	 * Fills the shared static map with the field names for the two payable bill entities; the two
	 * maps differ only in the amount field (amounttotal versus amount). Because the map is static,
	 * every construction rewrites the same two keys with identical values.
	 */
	public PayableSuretyReleaseConfigmService(){
		Map<String, String> bizPropMap = new HashMap<>();
		bizPropMap.put("org", "company");
		bizPropMap.put("bizno", "billno");
		bizPropMap.put("finorginfo", "drawerorg");
		bizPropMap.put("currency", "currency");
		bizPropMap.put("amount", "amounttotal");
		bizPropMap.put("suretystatus", "draftbillstatus");
		bizPropMap.put("credit", "creditlimit");
		entityBizPropMap.put("cdm_payablebill_ap_manual", bizPropMap);
		
		Map<String, String> cdmBizPropMap = new HashMap<>();
		cdmBizPropMap.put("org", "company");
		cdmBizPropMap.put("bizno", "billno");
		cdmBizPropMap.put("finorginfo", "drawerorg");
		cdmBizPropMap.put("currency", "currency");
		cdmBizPropMap.put("amount", "amount");
		cdmBizPropMap.put("suretystatus", "draftbillstatus");
		cdmBizPropMap.put("credit", "creditlimit");
		entityBizPropMap.put("cdm_payablebill", cdmBizPropMap);
	}

	/**
	 * Keyed by entity name, then by logical property name (org, bizno, finorginfo, currency,
	 * amount, suretystatus, credit), giving the actual field name on that entity; getBizPropName
	 * reads it.
	 */
	private static final Map<String, Map<String, String>> entityBizPropMap = new HashMap<>(16);

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		for (int i = 0; i < dataEntities.length; i++) {
			Long bizId = dataEntities[i].getLong("id");
			String entityName = dataEntities[0].getDataEntityType().getName();
			// Matches release bills whose entry rows reference this bill by id and entity type and
			// that are still in status A, the same status saveSuretyRelease gives new bills.
			QFilter qFilter = new QFilter("entry.debtbillid", "=", bizId);
			qFilter.and("entry.debttype", "=", entityName);
			qFilter.and("billstatus", "=", "A");
			DynamicObject[] suretyBills = TmcDataServiceHelper.load("fbd_suretyreleasebill"
					, "org,billno,billstatus,enable", new QFilter[]{qFilter});
			// When no pending release bill exists yet, the source bill is reloaded in full so
			// generateSuretyBill can read its org, currency, credit limit and entry fields. The
			// same filter then fetches the bill just saved, with a wider field list.
			if (EmptyUtil.isEmpty(suretyBills)) {
				DynamicObject bizBill = TmcDataServiceHelper.loadSingle(bizId, entityName);
				generateSuretyBill(bizBill);
				suretyBills = TmcDataServiceHelper.load("fbd_suretyreleasebill"
						, "org,billno,billstatus,enable,finorginfo,currency,amount,settleaccount,intdate,term,expiredate,"
								+ "entry,entry.debtbillid,entry.suretysource"
						, new QFilter[]{qFilter});
			}
			for (DynamicObject suretyBill : suretyBills) {
				// Bills created by saveSuretyRelease carry no billno, so the number is generated
				// here from the fbd_suretyreleasebill code rule, scoped by the bill's org id.
				if (EmptyUtil.isEmpty(suretyBill.getString("billno"))){
					suretyBill.set("billno",
							CodeRuleHelper.generateNumber("fbd_suretyreleasebill", suretyBill,
									suretyBill.getDynamicObject("org").getString("id"), ""));
				}
			}
			// Saves on every pass, including bills that were found rather than created, so any
			// number assigned above is persisted.
			TmcDataServiceHelper.save(suretyBills);
		}
	}

	/**
	 * Resolves the field names for this entity type, builds one SuretyBean from the source bill
	 * and saves it as a single-element list. An entity type missing from the map makes
	 * getBizPropName throw a NullPointerException.
	 */
	private void generateSuretyBill(DynamicObject srcBill) {
		String entityName = srcBill.getDataEntityType().getName();
		String bizNoProp = getBizPropName(entityName, "bizno");
		String orgProp = getBizPropName(entityName, "org");
		String creditLimitProp = getBizPropName(entityName, "credit");
		SuretyBean suretyBean = generateDefaultSuretyBean(srcBill, bizNoProp, orgProp, creditLimitProp);
		List<SuretyBean> suretyList = new ArrayList<>(1);
		suretyList.add(suretyBean);
		saveSuretyRelease(suretyList,srcBill);
	}

	/**
	 * 保存保函
	 *
	 * @param suretyList
	 * @param srcBill
	 */
	public static void saveSuretyRelease(List<SuretyBean> suretyList,DynamicObject srcBill) {
		// Beans that name an existing release bill get a new entry row appended to that bill; all
		// others become a new bill in status A with releasesource surety. All resulting bills are
		// written in one save call, which is skipped when the list is empty.
		List<DynamicObject> suretyDOList = new ArrayList<>(suretyList.size());
		for (SuretyBean suretyBean : suretyList) {
			if (EmptyUtil.isNoEmpty(suretyBean.getSuretyBillId())) {
				DynamicObject suretyBill = TmcDataServiceHelper.loadSingle(suretyBean.getSuretyBillId(), "fbd_suretyreleasebill");
				newEntry(suretyBean, suretyBill);
				suretyDOList.add(suretyBill);
			} else {
				DynamicObject newDO = TmcDataServiceHelper.newDynamicObject("fbd_suretyreleasebill");
				newDO.set("org", suretyBean.getOrgId());
				newDO.set("currency", suretyBean.getCurrencyId());
				newDO.set("amount", suretyBean.getAmount());
				// Header values for the new bill are copied from the fbd_suretybill whose entry
				// references the source bill. When none matches, only org, currency, amount,
				// status, creator, release source and the entry row are filled.
				QFilter idFilter = new QFilter("entry.debtbillid", "=", srcBill.getPkValue());
				DynamicObject suretybill = TmcDataServiceHelper.loadSingle("fbd_suretybill",new QFilter[]{idFilter});
				if (EmptyUtil.isNoEmpty(suretybill)){
					newDO.set("suretybill", suretybill);
					newDO.set("investvarieties", suretybill.get("investvarieties"));
					newDO.set("finorginfo", suretybill.get("finorginfo"));
					newDO.set("finorgother", suretybill.get("finorgother"));
					newDO.set("surplusamount", suretybill.get("surplusamount"));
					newDO.set("finaccount", suretybill.get("settleaccount"));
					// A surety bill with no surplus recorded has its whole amount left.
					if (suretybill.get("surplusamount") == null) {
						newDO.set("surplusamount", suretybill.get("amount"));
					}
					newDO.set("interestrate", suretybill.get("interestrate"));
					newDO.set("investorgtype", suretybill.get("investorgtype"));
					newDO.set("releasetype", "current");
					newDO.set("releasedate", new Date());
					newDO.set("demandrate", suretybill.get("demandrate"));
					// When totalamount is empty, the surety bill's own amount is used instead.
					if (EmptyUtil.isNoEmpty(suretybill.get("totalamount"))){ // 累计放款金额
						newDO.set("totalamount", suretybill.get("totalamount"));
					}else{
						newDO.set("totalamount", suretybill.get("amount"));
					}
					// Records the surety bill as the source document, while sourcebillno takes the
					// payable bill's number from the bean rather than the surety bill's.
					newDO.set("sourcebillid", suretybill.get("id"));
					newDO.set("sourcebilltype", "fbd_suretybill");
					newDO.set("interesttype", suretybill.get("interesttype"));
					newDO.set("sourcebillno", suretyBean.getSrcBillNo()); // 源单编号
				}
				newDO.set("billstatus", "A");
				newDO.set("creator", RequestContext.get().getCurrUserId());
				newDO.set("releasesource", "surety");
				newEntry(suretyBean, newDO);
				suretyDOList.add(newDO);
			}
		}
		if (EmptyUtil.isNoEmpty(suretyDOList)) {
			SaveServiceHelper.save(suretyDOList.toArray(new DynamicObject[0]));
		}
	}
	
	/**
	 * Appends one row to the bill's entry collection describing the source debt. Its type, number
	 * and id are the keys process later filters on, followed by counterparty, currency, amount,
	 * start and end dates and surety status, all taken from the bean.
	 */
	private static void newEntry(SuretyBean suretyBean, DynamicObject suretyBill) {
		DynamicObjectCollection entry = suretyBill.getDynamicObjectCollection("entry");
		DynamicObject entryRow = entry.addNew();
		entryRow.set("debttype", suretyBean.getSrcBillType());
		entryRow.set("debtbillno", suretyBean.getSrcBillNo());
		entryRow.set("debtbillid", suretyBean.getSrcBillId());
		entryRow.set("counterparty", suretyBean.getFinOrgId());
		entryRow.set("debtcurrency", suretyBean.getCurrencyId());
		entryRow.set("debtamt", suretyBean.getAmount());
		entryRow.set("startdate", suretyBean.getIntDate());
		entryRow.set("enddate", suretyBean.getExpireDate());
		entryRow.set("suretystatus", suretyBean.getBizStatus());
	}

	/**
	 * Returns null for a property not registered for that entity, and throws NullPointerException
	 * when the entity itself is not registered.
	 */
	protected String getBizPropName(String entityName, String prop) {
		Map<String, String> bizPropMap = entityBizPropMap.get(entityName);
		return bizPropMap.get(prop);
	}
	
		/**
		 * Fills the bean first from the source bill (ids, numbers, finance org, currency, org,
		 * credit limit, status). It then overlays amount, dates, term and other values from the
		 * fbd_suretybill whose entry references the bill, so a finance org found there replaces
		 * the one read from the source bill.
		 */
		private SuretyBean generateDefaultSuretyBean(DynamicObject srcBill, String bizNoProp, String orgProp,
			String creditLimitProp) {
		SuretyBean suretyBean = new SuretyBean();
		suretyBean.setSrcBillId(srcBill.getLong("id"));
		suretyBean.setSrcBillType(srcBill.getDataEntityType().getName());

		suretyBean.setSrcBillNo(srcBill.getString("billno"));
		suretyBean.setBizNo(srcBill.getString(bizNoProp));
		String entityName = srcBill.getDataEntityType().getName();
		String finOrgProp = getBizPropName(entityName, "finorginfo");
		if (EmptyUtil.isNoEmpty(finOrgProp)) {
			// For the manual entity the finance org is read from the first row of entryentity
			// rather than the header; nothing is set when that collection is empty or its first
			// row has no value.
			if ("cdm_payablebill_ap_manual".equals(entityName)) {
				DynamicObjectCollection entryentity = srcBill.getDynamicObjectCollection("entryentity");
				if (EmptyUtil.isNoEmpty(entryentity) && EmptyUtil.isNoEmpty(entryentity.get(0).getDynamicObject(finOrgProp))) {
					suretyBean.setFinOrgId(entryentity.get(0).getDynamicObject(finOrgProp).getLong("id"));
				}
			} else if (EmptyUtil.isNoEmpty(srcBill.getDynamicObject(finOrgProp))) {
				suretyBean.setFinOrgId(srcBill.getDynamicObject(finOrgProp).getLong("id"));
			}
		}

		String currencyProp = getBizPropName(entityName, "currency");
		// A source bill with no currency value throws here, since getLong is called on the result
		// directly.
		suretyBean.setCurrencyId(srcBill.getDynamicObject(currencyProp).getLong("id"));
		QFilter idFilter = new QFilter("entry.debtbillid", "=", srcBill.getPkValue());
		DynamicObject suretyBill = TmcDataServiceHelper.loadSingle("fbd_suretybill",new QFilter[]{idFilter});
		if (EmptyUtil.isNoEmpty(suretyBill)){
			// Without a matching surety bill the bean keeps no amount, dates or term, so the entry
			// row written later leaves those values unset.
			suretyBean.setAmount(suretyBill.getBigDecimal("amount"));
			suretyBean.setIntDate(suretyBill.getDate("intdate"));
			suretyBean.setTerm(suretyBill.getString("term"));
			suretyBean.setExpireDate(suretyBill.getDate("expiredate"));
			if (EmptyUtil.isNoEmpty(suretyBill.getDynamicObject("finorginfo"))){
				suretyBean.setFinOrgId(suretyBill.getDynamicObject("finorginfo").getLong("id"));
			}
			suretyBean.setfinOrgOther(suretyBill.getString("finorgother"));
			suretyBean.setinvestOrgType(suretyBill.getString("investorgtype"));
			suretyBean.setsurplusAmount(suretyBill.getBigDecimal("surplusAmount"));
		}
		DynamicObject org = srcBill.getDynamicObject(orgProp);
		suretyBean.setOrgId(org.getLong("id"));

		// The source is always marked as manual entry (BillSourceEnum.HAND), whatever the entity
		// type.
		suretyBean.setSuretySource(BillSourceEnum.HAND.getValue());
		String bizStatus = getActDebtBizStatus(srcBill, entityName);
		suretyBean.setBizStatus(bizStatus);
		DynamicObject creditLimit = srcBill.getDynamicObject(creditLimitProp);
		if (EmptyUtil.isNoEmpty(creditLimit)){
			suretyBean.setCreditId(creditLimit.getLong("id"));
		}
		return suretyBean;
	}


	/**
	 * Defaults to guaranting. A cdm_payablebill becomes settled only when its draftbillstatus is
	 * payoffed or sendback, and cdm_payablebill_ap_manual is always settled. Example: a
	 * cdm_payablebill with status sendback yields settled, while one in any other status yields
	 * guaranting.
	 */
	public String getActDebtBizStatus(DynamicObject bizBill, String entityName) {
		String suretyStatus = "guaranting";
		if ("cdm_payablebill".equals(entityName)) {
			String draftStatus = bizBill.getString("draftbillstatus");
			if ("payoffed".equals(draftStatus) || "sendback".equals(draftStatus)) {
				suretyStatus = "settled";
			}
		} else if ("cdm_payablebill_ap_manual".equals(entityName)) {
			suretyStatus = "settled";
		}

		return suretyStatus;
	}
}
