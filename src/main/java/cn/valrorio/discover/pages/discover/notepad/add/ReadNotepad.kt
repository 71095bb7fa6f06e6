/*
 * Fetches one notepad by id for the current runtime user and returns the unparsed response map.
 */
package cn.valrorio.discover.pages.discover.notepad.add

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

internal suspend fun readNotepad(id: Long): Map<String, Any?> {
	// The user id is read at call time.
	return httpManager.post(
		url = "accountBook/read/notepad?",
		data = mapOf("userId" to userService.getRuntimeUserId(), "id" to id)
	)
}
