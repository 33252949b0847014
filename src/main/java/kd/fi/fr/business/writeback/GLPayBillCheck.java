/*
 * Checks the amounts that a payment operation wants to write back against the payment-plan entries
 * of a source bill in fr_glreim_paybill, returning a message on the first failure and null when
 * all pass. check() handles save and submit, and checkNew() handles cancelRefund and cancelRenote;
 * each takes a lock on the source bill id before running its entry checks. The first parameter map
 * supplies the source bill, target bill and operation, and every map supplies one entry pair and
 * amount. sourceEntryId, targetEntryId and amount are instance fields rewritten in each loop step
 * and read by hasWritedBack, so they must be set before it is called.
 */
package kd.fi.fr.business.writeback;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fr.business.utils.GLPayBillPayStatusJudge;
import kd.fi.fr.enums.WriteBackOperateEnum;

public class GLPayBillCheck {
	private static final Log log = LogFactory.getLog(GLPayBillWriteBackTask.class);
	private List<Map<String, Object>> paramList = null;
	private Long sourceId = 0L, sourceEntryId = 0L, targetId = 0L;
	private Long targetEntryId = 0L;
	private String operate = null;
	private BigDecimal amount = BigDecimal.ZERO;

	public GLPayBillCheck(List<Map<String, Object>> paramList) {
		this.paramList = paramList;
	}

	/**
	 * 解析入参
	 */
	private void parseParams() {
		// Only the first map is read for the bill-level values, so an empty list throws here, and
		// the casts expect Long keys and a String operation.
		Map<String, Object> paramMap = paramList.get(0);
		sourceId = (Long) paramMap.get("sourcepk");
		targetId = (Long) paramMap.get("targetpk");
		operate = (String) paramMap.get("operate");
	}

	public String check() {
		String opResult = null;
		parseParams();
		DynamicObject payBill = BusinessDataServiceHelper.loadSingle(sourceId, "fr_glreim_paybill");
		if (payBill == null) {
			opResult = ResManager.loadKDString("源单数据不存在。", "GLPayBillCheckByAgentPay_1", "fi-fr-business",
					new Object[0]);
			return opResult;
		}
		// Any other operation skips every check and returns null, which callers treat as a pass.
		if ("save".equals(operate) || "submit".equals(operate)) {
			// The same lock key is used by checkNew and by the agent-pay checker, so checks on one
			// source bill run one at a time across all of them, and try-with-resources releases
			// the lock once the check returns.
			try (DLock dLock = DLock.create("kd.fi.fr.GLPayBill.writeBack.id." + sourceId,
					String.format(ResManager.loadKDString("校验总账付款申请单：%1$s", "GLPayBillCheckByAgentPay_2",
							"fi-fr-business", new Object[0]), sourceId.toString()));) {
				dLock.lock();
				opResult = checkAmount(payBill);
			}
		}
		return opResult;
	}

	/**
	 * 一般校验
	 */
	private String checkAmount(DynamicObject payBill) {
		String opResult = null;
		// 单据分录
		DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
		// 源单状态校验
		opResult = GLPayBillPayStatusJudge.GLPayBillStatusVerifyUpDoc(payBill, sourceId, operate);
		if (opResult != null) {
			return opResult;
		}
		// 收款人信息校验
		opResult = GLPayBillPayStatusJudge.checkPayeeInfoPayBill(operate, paramList);
		if (opResult != null) {
			return opResult;
		}
		// Every plan entry is paired with every parameter map, so hasWritedBack runs a query for
		// each pair, including pairs whose entry ids do not match.
		int len = payPlanEntry.size();
		for (int i = 0; i < len; i++) {
			DynamicObject payPlan = payPlanEntry.get(i);
			Long entryId = (Long) payPlan.getPkValue();
			for (Map<String, Object> paramMap : paramList) {
				sourceEntryId = (Long) paramMap.get("sourceentrypk");
				targetEntryId = (Long) paramMap.get("targetentrypk");
				// Going through toString accepts any numeric type for the amount; a missing amount
				// throws a NullPointerException.
				amount = new BigDecimal(paramMap.get("amount").toString());
				// A pair whose identical record (same target, target entry, operation group and
				// amount) already exists is skipped, so resending the same write-back is not
				// counted twice.
				boolean hasWriteBack = hasWritedBack();
				if (hasWriteBack) {
					continue;
				}
				if (entryId.equals(sourceEntryId)) {
					BigDecimal payAmount = payPlan.getBigDecimal("payamount");// 付款金额
					BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");// 已锁定未提交金额
					BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");// 可锁定金额
					BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");// 已支付未生成付款单金额
					BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");// 可支付未生成付款单金额
					// 判断正负数：仅允许与付款金额同方向的金额
					if (payAmount.signum() != amount.signum()) {
						opResult = ResManager.loadKDString(
								"金额有误，仅允许同方向金额修改。总账付款申请单为正数金额时，付款处理仅支持修改为正数金额；总账付款申请单为负数金额时，付款处理仅支持修改为负数金额。",
								"GLPayBillVerify_14", "fi-fr-business", new Object[0]);
						return opResult;
					}
					// 判断是否含有生效的回写记录，若存在需先回退数据
					DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection("payplanwriteback");
					// Earlier live records for the same target entry are undone first so a resave
					// replaces, not adds to, the lock. Example: unlockamt 80, lockedamt 20 and a
					// live save of 20 give 100 and 0, then a new amount of 30 gives 70 and 30.
					if (payPlanSubEntry.size() > 0) {
						for (DynamicObject dynObj : payPlanSubEntry) {
							if (("save".equals(dynObj.getString("operate")) && targetId.equals(dynObj.getLong("targetid"))
									&& targetEntryId.equals(dynObj.getLong("targetentryid"))
									&& dynObj.getString("tombstone").equals("false"))
									|| ("submit".equals(dynObj.getString("operate"))
											&& targetId.equals(dynObj.getLong("targetid"))
											&& targetEntryId.equals(dynObj.getLong("targetentryid"))
											&& dynObj.getString("tombstone").equals("false"))
									|| (WriteBackOperateEnum.CANCELPAY.getValue().equals(dynObj.getString("operate"))
											&& targetId.equals(dynObj.getLong("targetid"))
											&& targetEntryId.equals(dynObj.getLong("targetentryid"))
											&& dynObj.getString("tombstone").equals("false"))) {// 判断传入的对应付款单是否存在提交或者保存待撤销
								BigDecimal lastAmount = dynObj.getBigDecimal("amount");// 取上次
								unlockAmt = unlockAmt.add(lastAmount);
								lockedAmt = lockedAmt.subtract(lastAmount);
							}
						}
					} // 判断迭代是否有记录
					unlockAmt = unlockAmt.subtract(amount);
					lockedAmt = lockedAmt.add(amount);
					// The verifier gets the recomputed figures with the stored settled and
					// unsettled ones.
					opResult = GLPayBillPayStatusJudge.GLPayBillExcessVerify(payAmount, lockedAmt, unlockAmt, settledAmt,
							unsettleAmt, operate);
					if (opResult != null) {
						return opResult;
					}
				}
			}
		}

		return null;
	}

	/**
	 * 是否已经占用
	 */
	private boolean hasWritedBack() {
		// Returns true when any write-back record on this source bill matches the current target,
		// target entry and exact amount; for save and submit, a save, submit or cancel-pay record
		// counts, otherwise only the same operation does.
		QFilter idFil = new QFilter("id", "=", sourceId);
		QFilter targetIdFil = new QFilter("paymentplan.payplanwriteback.targetid", "=", targetId);
		QFilter targetEntryFil = new QFilter("paymentplan.payplanwriteback.targetentryid", "=", targetEntryId);
		QFilter operateFil;
		if ("save".equals(operate) || "submit".equals(operate)) {
			List<String> operateList = new LinkedList<>();
			operateList.add("save");
			operateList.add("submit");
			operateList.add(WriteBackOperateEnum.CANCELPAY.getValue());
			operateFil = new QFilter("paymentplan.payplanwriteback.operate", "in", operateList);
		} else {
			operateFil = new QFilter("paymentplan.payplanwriteback.operate", "=", operate);
		}
		QFilter amountFil = new QFilter("paymentplan.payplanwriteback.amount", "=", amount);
		return QueryServiceHelper.exists("fr_glreim_paybill",
				new QFilter[] { idFil, targetIdFil, targetEntryFil, operateFil, amountFil });
	}

	/**
	 * 新校验逻辑
	 */
	public String checkNew() {
		String opResult = null;
		parseParams();
		DynamicObject payBill = BusinessDataServiceHelper.loadSingle(sourceId, "fr_glreim_paybill");
		if (payBill == null) {
			opResult = ResManager.loadKDString("源单数据不存在。", "GLPayBillCheckByAgentPay_1", "fi-fr-business",
					new Object[0]);
			return opResult;
		}
		// Only cancelRefund and cancelRenote are checked here; any other operation returns null.
		if ("cancelRefund".equals(operate) || "cancelRenote".equals(operate)) {
			try (DLock dLock = DLock.create("kd.fi.fr.GLPayBill.writeBack.id." + sourceId,
					String.format(ResManager.loadKDString("校验总账付款申请单：%1$s", "GLPayBillCheckByAgentPay_2",
							"fi-fr-business", new Object[0]), sourceId.toString()));) {
				dLock.lock();
				opResult = checkAmountNew(payBill);
			}
		}
		return opResult;
	}

	/**
	 * 新校验逻辑校验分录
	 */
	private String checkAmountNew(DynamicObject payBill) {
		// Unlike checkAmount there is no status, payee, sign or earlier-record step; the amount is
		// moved straight from the unsettled side to the settled side.
		String opResult = null;
		// 单据分录
		DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
		int len = payPlanEntry.size();
		for (int i = 0; i < len; i++) {
			DynamicObject payPlan = payPlanEntry.get(i);
			Long entryId = (Long) payPlan.getPkValue();
			for (Map<String, Object> paramMap : paramList) {
				sourceEntryId = (Long) paramMap.get("sourceentrypk");
				targetEntryId = (Long) paramMap.get("targetentrypk");
				amount = new BigDecimal(paramMap.get("amount").toString());
				// As in checkAmount, an already-recorded row is skipped and the remaining rows are
				// still verified.
				boolean hasWriteBack = hasWritedBack();
				if (hasWriteBack) {
					continue;
				}
				if (entryId.equals(sourceEntryId)) {
					BigDecimal payAmount = payPlan.getBigDecimal("payamount");// 付款金额
					BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");// 已锁定未提交金额
					BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");// 可锁定金额
					BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");// 已支付未生成付款单金额
					BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");// 可支付未生成付款单金额
					// 校验可锁定金额和 可支付未生成金额
					unlockAmt = unlockAmt.subtract(amount);
					settledAmt = settledAmt.add(amount);
					unsettleAmt = unsettleAmt.subtract(amount);
					opResult = GLPayBillPayStatusJudge.GLPayBillExcessVerify(payAmount, lockedAmt, unlockAmt, settledAmt,
							unsettleAmt, operate);
					if (opResult != null) {
						return opResult;
					}
				}
			}
		}
		return null;
	}
}
