/*
 * Requests a QR URL for the current payload and language and stores it, with a render version
 * appended, in the state's render data; a blank result leaves the state unchanged.
 */
package cn.valrorio.shop.pages.shop.share.preview.video

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.ShareLayoutLanguageCode

private suspend fun updatePayloadWithQrUrl(
    lang: ShareLayoutLanguageCode,
    payloadState: MutableState<PreviewVideoPayload>
) {
    val payload = payloadState.value
    val qrUrl = requestPreviewVideoQrUrl(payload, lang)
    if (qrUrl.isNotBlank()) {
        // Rereads the state after the suspending request so changes made meanwhile are kept.
        payloadState.value = payloadState.value.copy(
            renderData = payloadState.value.renderData.copy(qrUrl = appendQrRenderVersion(qrUrl, lang))
        )
    }
}
