/*
 * Forwards a chat report to MessageService.submitChatReport and returns its Boolean result.
 */
package cn.valrorio.msg.pages.msg.report

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import cn.valrorio.msg.services.MessageService

/**
 * Reads each state's current value at call time, trims the remarks, and passes a toList copy of
 * the image list.
 */
private suspend fun MessageService.submitReportSuccess(
	selectedReasons: List<String>,
	imgList: SnapshotStateList<String>,
	targetIdDelegate: MutableState<Long>,
	remarksDelegate: MutableState<String>,
): Boolean = submitChatReport(
	targetIdDelegate.value,
	selectedReasons,
	remarksDelegate.value.trim(),
	imgList.toList(),
)
