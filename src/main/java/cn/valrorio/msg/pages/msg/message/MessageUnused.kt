/*
 * Six contract MsgTypes, private to this file, so the name cannot clash package-wide.
 */
package cn.valrorio.msg.pages.msg.message

import cn.valrorio.common.models.MsgType

private val CONTRACT_TYPES = setOf(
    MsgType.ContractApproval,
    MsgType.ApprovalContract, MsgType.RevokeContract, MsgType.RefuseContract, MsgType.ContractValid, MsgType.ContractBreak
)
