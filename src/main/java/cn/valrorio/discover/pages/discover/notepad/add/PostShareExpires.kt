/*
 * Sends the notepad form with a caller-supplied share expiry to the share endpoint and returns the
 * decoded response map.
 */
package cn.valrorio.discover.pages.discover.notepad.add

import androidx.compose.runtime.MutableState
import cn.valrorio.core.services.httpManager

// 调用分享接口并返回原始响应。
internal suspend fun postShareExpires(
    expires: String,
    form: MutableState<NotepadFormState>
): Map<String, Any?> {
    // The expiry goes to buildSavePayload, so the share request reuses the save body.
    return httpManager.post(
        "accountBook/share/notepad",
        buildSavePayload(form = form, shareExpiresTime = expires)
    )
}
