/*
 * Wraps certUploadStates, otherUploadStates and carUploadStates as a (tab, list) callback so a
 * caller can pass a tab's upload states without holding all three.
 */
package cn.valrorio.book.pages.book.car.album.temp_img

import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.car.album.album.components.AlbumUploadState

internal class PreviewImageSetUploadStates(
    private val certUploadStates: MutableState<List<AlbumUploadState>>,
    private val otherUploadStates: MutableState<List<AlbumUploadState>>,
    private val carUploadStates: MutableState<List<AlbumUploadState>>
) : (Int, List<AlbumUploadState>) -> Unit {
    override fun invoke(tab: Int, list: List<AlbumUploadState>) {
        // Routing by tab happens in setUploadStatesByTab.
        setUploadStatesByTab(certUploadStates, otherUploadStates, carUploadStates, tab, list)
    }
}
