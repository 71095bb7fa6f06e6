/*
 * Forwards an upload request unchanged to uploadVideo, passing the three video states, the sold-id
 * state, the tab and the uri in that order.
 */
package cn.valrorio.book.pages.book.customer.sold_records.album.album

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

private suspend fun uploadVideoTap(
    certVideo: MutableState<String>,
    otherVideo: MutableState<String>,
    carVideo: MutableState<String>,
    soldId: MutableLongState,
    tab: Int,
    uri: String
) {
    uploadVideo(certVideo, otherVideo, carVideo, soldId, tab, uri)
}
