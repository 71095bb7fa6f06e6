/*
 * Groups MsgType values into fixed sets, one per family of message, covering bills, daily bills,
 * approvals, price changes, store car details and contracts. No MsgType appears in two of these
 * sets. Being private top-level values, they can be read only from code in this file.
 */
package cn.valrorio.msg.pages.msg.message

import cn.valrorio.common.models.MsgType

private val BILL_RECORD_TYPES = setOf(
  MsgType.CreateBill, MsgType.AddBillCost, MsgType.AddBillSale, MsgType.ModifyBill,
  MsgType.ModifyBillCost, MsgType.ModifyBillSale, MsgType.RestoreBill
)
private val BILL_NOTICE_TYPES = setOf(MsgType.DeleteBill)
private val BILL_PRICE_TYPES = setOf(
  MsgType.AdjustPrice, MsgType.ReducedPrice, MsgType.RisePrice, MsgType.CarStatusPerson,
  MsgType.AnnuIns, MsgType.ComInsur, MsgType.SalePeriod
)
private val DAILY_BILL_RECORD_TYPES = setOf(
  MsgType.CreateDailyBill, MsgType.ModifyDailyBill, MsgType.RestoreDailyBill
)
private val DAILY_APPROVAL_TYPES = setOf(
  MsgType.DailyApproval, MsgType.RecheckDailyApproval, MsgType.RescindDailyApproval,
  MsgType.RefuseDailyApproval, MsgType.PassDailyApproval, MsgType.PassDailyApprovalCopies
)
private val DAILY_NOTICE_TYPES = setOf(MsgType.DeleteDailyBill)
/**
 * Holds only Approval and RecheckApproval; the other approval types are in APPROVAL_CAR_TYPES.
 */
private val APPROVAL_ENTRY_TYPES = setOf(MsgType.Approval, MsgType.RecheckApproval)
private val APPROVAL_CAR_TYPES = setOf(
  MsgType.RescindApproval, MsgType.RefuseApproval, MsgType.PassApproval, MsgType.PassApprovalCopies
)
private val STORE_CAR_DETAIL_TYPES = setOf(
  MsgType.RestoreCar, MsgType.ModifyPrice, MsgType.ShopAdjustPrice,
  MsgType.ShopReducedPrice, MsgType.ShopRisePrice
)
private val CONTRACT_TYPES = setOf(
  MsgType.ContractApproval, MsgType.ApprovalContract, MsgType.RevokeContract,
  MsgType.RefuseContract, MsgType.ContractValid, MsgType.ContractBreak
)
