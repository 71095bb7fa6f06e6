/*
 * Posts the form to the share endpoint with the last stored expiry and returns the raw response
 * map.
 */
package cn.valrorio.discover.pages.discover.notepad.add

import androidx.compose.runtime.MutableState
import cn.valrorio.core.services.httpManager

internal suspend fun shareNotepad(
	lastShareExpires: MutableState<String>,
	form: MutableState<NotepadFormState>
): Map<String, Any?> {
	// The expiry is read from state when this runs.
	return httpManager.post(
		url = "accountBook/share/notepad",
		data = buildSavePayload(form = form, shareExpiresTime = lastShareExpires.value)
	)
}
