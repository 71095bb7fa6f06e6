/*
 * Waits 400 ms, then runs the reminder checks with accessors that read and write the shared
 * reminder-checking flag.
 */
package cn.valrorio.book.pages.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun runReminderChecksAfterDelay(
    scope: CoroutineScope,
    reminderChecking: MutableState<Boolean>
) {

	// 延迟 400 毫秒后再执行提醒检查
	delay(400)
	runReminderChecks(
		scope = scope,
		get = { getReminderChecking(reminderChecking) },
		set = { setReminderChecking(reminderChecking, it) }
	)
}

/**
 * Stored as a file-private var, so the function can be replaced within this file.
 */
private var getReminderChecking = fun(it: MutableState<Boolean>): Boolean {

	return readReminderChecking(it)
}

private var setReminderChecking = fun(
	it: MutableState<Boolean>,
	v: Boolean
) {

	writeReminderChecking(it, v)
}
