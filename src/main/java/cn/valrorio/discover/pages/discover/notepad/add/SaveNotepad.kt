/*
 * Submits the notepad form as a new entry without a share expiry and returns the raw response map.
 */
package cn.valrorio.discover.pages.discover.notepad.add

import androidx.compose.runtime.MutableState
import cn.valrorio.core.services.httpManager

internal suspend fun saveNotepad(form: MutableState<NotepadFormState>): Map<String, Any?> {
	return httpManager.post(
		url = "accountBook/add/notepad",
		data = buildSavePayload(form)
	)
}
