/*
 * Posts the form's notepad id together with the runtime user id to the notepad delete endpoint and
 * returns the raw response map.
 */
package cn.valrorio.discover.pages.discover.notepad.add

import androidx.compose.runtime.MutableState

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

internal suspend fun deleteNotepadRequest(
    form: MutableState<NotepadFormState>,
): Map<String, Any?> {
    return httpManager.post(
        "accountBook/delete/notepad?",
        mapOf(
            "userId" to userService.runtimeUserId,
            "id" to form.value.id,
        ),
    )
}
