/*
 * Runs the save and submit amount check for a payment document passed in the "info" parameter,
 * whose first element holds entry rows that carry the source bill id, the source plan-entry id and
 * an e_amount. The source bill comes from the first row and the target id from the document's own
 * key, and each row's key is its target entry id. Instead of one query per row, the rows' (target
 * entry, amount) pairs are looked up in batched queries, and rows whose source plan entry is
 * returned are skipped. The remaining rows go through the same undo-then-lock arithmetic as the
 * general check, and the agent-pay excess verifier stops at the first failure. Only the first
 * entry row's source bill is loaded, and an empty entry list passes with null.
 */
package kd.fi.fr.business.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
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

public class GLPayBillCheckByAgentPay {
	private static final Log log = LogFactory.getLog(GLPayBillWriteBackTask.class);
	private Map<String, Object> param = null;
	private Long sourceId = 0L;
	private Object[] info = null;
	private DynamicObjectCollection infoEntry = null;
	private Long targetId = 0L;
	private String operate = null;
	/**
	 * Value the batch query requires on write-back records' tombstone field.
	 */
	private String tombstone = "0";

	public GLPayBillCheckByAgentPay(Map<String, Object> param) {
		this.param = param;
	}

	/**
	 * 解析入参
	 */
	private void parseParams() {
		info = (Object[]) param.get("info");
		operate = (String) param.get("operate");
		DynamicObject infoDyo = (DynamicObject) info[0];
		DynamicObjectCollection entry = infoDyo.getDynamicObjectCollection("entry");
		this.infoEntry = entry;
		DynamicObject row0 = entry.get(0);
		sourceId = (Long) row0.get("sourcebillid");
		targetId = (Long) infoDyo.getPkValue();
	}

	public String check() {
		String opResult = null;
		// The entry list is read before parseParams so an empty list returns before entry.get(0)
		// could throw.
		info = (Object[]) param.get("info");
		DynamicObject infoDyo = (DynamicObject) info[0];
		DynamicObjectCollection entry = infoDyo.getDynamicObjectCollection("entry");
		if (entry.size() == 0) {
			return null;
		}
		parseParams();

		DynamicObject payBill = BusinessDataServiceHelper.loadSingle(sourceId, "fr_glreim_paybill");
		if (payBill == null) {
			opResult = ResManager.loadKDString("源单数据不存在。", "GLPayBillCheckByAgentPay_1", "fi-fr-business",
					new Object[0]);
			return opResult;
		}
		// Locks on the same key as the general checker, so both serialize on one source bill.
		if ("save".equals(operate) || "submit".equals(operate)) {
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
		log.info("start kd.fi.fr.business.writeback.GLPayBillCheckByAgentPay.checkAmount,sourceId:" + sourceId);
		String opResult = null;
		// 单据分录
		DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
		// 源单状态校验
		opResult = GLPayBillPayStatusJudge.GLPayBillStatusVerifyUpDocByAgentPay(payBill, sourceId, operate);
		if (opResult != null) {
			return opResult;
		}
		// 收款人信息校验
		opResult = GLPayBillPayStatusJudge.checkPayeeInfoAgentPay(operate, info);
		if (opResult != null) {
			return opResult;
		}
		// Rows with an equal entry id and amount collapse into one pair.
		Set<Tuple2<Long, BigDecimal>> targetEntryAmounts = infoEntry.stream().map(row -> {
			return new Tuple2<Long, BigDecimal>((Long) row.getPkValue(), (BigDecimal) row.get("e_amount"));
		}).collect(Collectors.toSet());
		// 判断源单分录是否已占用,没占用就拿出来做校验
		Set<Long> entryIds = hasWritedBack(targetEntryAmounts);
		// Keyed by source plan-entry id; when two rows point at the same plan entry, the later row
		// replaces the earlier one, so only one of them is checked.
		Map<Long, DynamicObject> map = new HashMap<>(entryIds.size());// key-源单分录id
		for (DynamicObject row : infoEntry) {
			Long sourceEntryId = (Long) row.get("sourceentryid");
			boolean hasWriteBack = entryIds.contains(sourceEntryId);
			if (!hasWriteBack) {
				map.put(sourceEntryId, row);
			}
		}
		int len = payPlanEntry.size();
		for (int i = 0; i < len; i++) {
			DynamicObject payPlan = payPlanEntry.get(i);
			Long entryId = (Long) payPlan.getPkValue();

			if (map.containsKey(entryId)) {
				// The document row's key serves as the target entry id when matching earlier
				// write-back records.
				Long targetEntryId = (Long) map.get(entryId).getPkValue();
				BigDecimal amount = (BigDecimal) map.get(entryId).get("e_amount");
				BigDecimal payAmount = payPlan.getBigDecimal("payamount");// 付款金额
				BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");// 已锁定未提交金额
				BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");// 可锁定金额
				BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");// 已支付未生成付款单金额
				BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");// 可支付未生成付款单金额
				// 判断是否含有生效的回写记录，若存在需先回退数据
				DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection("payplanwriteback");
				// Earlier live records for this target entry are added back to unlockamt and taken
				// from lockedamt before the new amount is applied. Example: unlockamt 80,
				// lockedamt 20, a live submit of 20 and a new amount of 30 end at 70 and 30.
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
				opResult = GLPayBillPayStatusJudge.GLPayBillExcessVerifyByAgentPay(payAmount, lockedAmt, unlockAmt,
						settledAmt, unsettleAmt, operate);
				if (opResult != null) {
					return opResult;
				}
			}
		}

		log.info("end kd.fi.fr.business.writeback.GLPayBillCheckByAgentPay.checkAmount,sourceId:" + sourceId);
		return null;
	}

	/**
	 * 查询已经占用的源单分录id
	 */
	private Set<Long> hasWritedBack(Set<Tuple2<Long, BigDecimal>> set) {
		// Returns the plan-entry ids the queries report, not the target entry ids that were passed
		// in.
		Set<Long> returnSet = new HashSet<>(set.size());
		// Batches of 1000 pairs keep each OR filter bounded; the bill, target, operation and
		// tombstone filters are rebuilt per batch.
		List<Set<Tuple2<Long, BigDecimal>>> sets = splitSet(set, 1000);
		for (Set<Tuple2<Long, BigDecimal>> chunk : sets) {
			QFilter idFil = new QFilter("id", "=", sourceId);
			QFilter targetIdFil = new QFilter("paymentplan.payplanwriteback.targetid", "=", targetId);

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
			QFilter tombstoneFil = new QFilter("paymentplan.payplanwriteback.tombstone", "=", tombstone);

			// An always-false seed lets each pair be OR-ed on: pairs (A, 10) and (B, 5) give false
			// OR (A and 10) OR (B and 5), which matches either pair.
			QFilter filter = new QFilter("1", "!=", 1);
			for (Tuple2<Long, BigDecimal> targetEntryAmount : chunk) {
				QFilter targetEntryFil = new QFilter("paymentplan.payplanwriteback.targetentryid", "=",
						targetEntryAmount.t1);
				QFilter amountFil = new QFilter("paymentplan.payplanwriteback.amount", "=",
						targetEntryAmount.t2);
				targetEntryFil.and(amountFil);
				filter.or(targetEntryFil);
			}

			// 查询出总账：paymentplan.id
			try (DataSet dataSet = QueryServiceHelper.queryDataSet("hasWritedBack", "fr_glreim_paybill",
					"paymentplan.id", new QFilter[] { idFil, targetIdFil, filter, operateFil, tombstoneFil },
					null)) {
				for (Row row : dataSet) {
					Long entryid = row.getLong("paymentplan.id");
					returnSet.add(entryid);
				}
			}

		}
		return returnSet;
	}

	/**
	 * Splits in iteration order into sets of chunkSize, with a smaller last set; 2500 elements
	 * give 1000, 1000 and 500, and 2000 give two sets with no empty trailing one. chunkSize must
	 * be positive, since zero divides by zero at the modulo.
	 */
	private static <T> List<Set<T>> splitSet(Set<T> originalSet, int chunkSize) {
		List<Set<T>> chunks = new ArrayList<>();
		int count = 0;
		Set<T> currentChunk = new HashSet<>(chunkSize);
		for (T element : originalSet) {
			currentChunk.add(element);
			count++;

			if (count % chunkSize == 0) {
				chunks.add(currentChunk);
				currentChunk = new HashSet<>();
			}
		}

		// An empty input yields an empty list, so the caller runs no query.
		if (!currentChunk.isEmpty()) {
			chunks.add(currentChunk);
		}

		return chunks;
	}
}
