package cn.valrorio.book.pages.book.car.album.album.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R

// Certificate block of an album page: lays out the locked notice or the image sections
// with the video panel, and keeps a render copy of the sections that drag sorting can update.
// Declared elsewhere in this package:
// fun canDragSort(canModifyCurrentTab: Boolean, isDeleteMode: Boolean, sections: List<AlbumImageSection>, getUploadState: (String, Int) -> AlbumUploadState): Boolean
// fun sectionMove(section: AlbumImageSection, state: MutableState<List<AlbumImageSection>>, sections: List<AlbumImageSection>, from: Int, to: Int): Unit
// fun sectionVisualMove(section: AlbumImageSection, onSectionVisualMove: (String, Int, Int) -> Unit, from: Int, to: Int): Unit
// @Composable fun CertImageSection(billId: Long, section: AlbumImageSection, isDeleteMode: Boolean, canModifyCurrentTab: Boolean, isDragging: Boolean, canDrag: Boolean, onShareTap: () -> Unit, onDownloadTap: () -> Unit, onChooseImageTap: (String) -> Unit, onImageTap: (String, Int) -> Unit, onUploadRetryTap: () -> Unit, isSelected: (String, Int) -> Boolean, getUploadState: (String, Int) -> AlbumUploadState, onImageLoadStateChange: (String, Int, Boolean, Throwable?) -> Unit, onDraggingChange: (Boolean) -> Unit, onSectionMove: (Int, Int) -> Unit, onVisualMove: (Int, Int) -> Unit)
// @Composable fun CertLockedPanel(title: String)
// @Composable fun CertVideoSection(title: String, subtitle: String, certificatesVideo: String, uploading: Boolean, videoUploadFailed: Boolean, uploadProgress: Int, onVideoTap: (String) -> Unit)
@Composable
fun Cert(
    billId: Long = 0L,
    showCertificatesImg: Boolean = true,
    sections: List<AlbumImageSection> = emptyList(),
    uploadToken: String = "",
    certificatesVideo: String = "",
    isDeleteMode: Boolean = false,
    canModifyCurrentTab: Boolean = false,
    bottomSpace: Float = 16f,
    uploading: Boolean = false,
    videoUploadFailed: Boolean = false,
    uploadProgress: Int = 0,
    modifier: Modifier = Modifier,
    onShareTap: () -> Unit = {},
    onDownloadTap: () -> Unit = {},
    onChooseImageTap: (String) -> Unit = {},
    onUploadRetryTap: () -> Unit = {},
    onSectionVisualMove: (String, Int, Int) -> Unit = { _, _, _ -> },
    onImageTap: (String, Int) -> Unit = { _, _ -> },
    onVideoTap: (String) -> Unit = {},
    isSelected: (String, Int) -> Boolean = { _, _ -> false },
    getUploadState: (String, Int) -> AlbumUploadState = { _, _ -> AlbumUploadState.None },
    onImageLoadStateChange: (String, Int, Boolean, Throwable?) -> Unit = { _, _, _, _ -> },
) {
// One flag is shared by all sections: any section starting a drag pauses refreshes for the whole
// block.
val dragging = remember { mutableStateOf(false) }
 
// The remembered value is only the first copy; later refreshes go through the effect below.
val renderSections = remember { mutableStateOf(copyAlbumSections(sections)) }

// Refresh the render copy from the incoming sections unless a drag is in progress
LaunchedEffect(sections, uploadToken) {
    // While a drag is active the incoming update is skipped, and it is not reapplied when the drag
    // ends; the copy keeps the dragged order until sections or uploadToken change again.
    if (!dragging.value) {
        renderSections.value = copyAlbumSections(sections)
    }
}


// The copy can be empty when it was first built from an empty list and the effect has not
// refreshed it yet; the incoming sections are shown directly until then.
val collection = if (renderSections.value.isEmpty()) sections else renderSections.value





Box(
    modifier =modifier.fillMaxSize() .background(colorResource(R.color.color_FFFFFF)),contentAlignment = Alignment.TopStart
) {
    Column(modifier = Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(start = 12.dp,top = 6.dp, end = 12.dp),verticalArrangement = Arrangement.Top,horizontalAlignment = Alignment.Start) {
        // When locked, both the image sections and the video panel are hidden.
        if (!showCertificatesImg){
            CertLockedPanel(title = "证件照片已锁")

        }else{
            for (section in collection){
                val isDragging = dragging.value
                // This is judged on the whole displayed list, so every section gets the same
                // value.
                val canDrag = canDragSort(
                    canModifyCurrentTab = canModifyCurrentTab,
                    isDeleteMode = isDeleteMode,
                    sections = collection,
                    getUploadState = getUploadState,
                )


                  // Moves are written into renderSections. Visual moves go to the caller, tagged
                  // by this section.
                  CertImageSection(
                        billId = billId,
                        section = section,
                        isDeleteMode = isDeleteMode,
                        canModifyCurrentTab = canModifyCurrentTab,
                        isDragging = isDragging,
                        canDrag = canDrag,
                        onShareTap =onShareTap,
                        onDownloadTap =onDownloadTap,
                        onChooseImageTap = onChooseImageTap,
                        onImageTap =onImageTap,
                        onUploadRetryTap =onUploadRetryTap,
                        isSelected =isSelected,
                        getUploadState =getUploadState,
                        onImageLoadStateChange =onImageLoadStateChange,
                        onDraggingChange = { isDraggingValue -> dragging.value = isDraggingValue },
                        onSectionMove = { from, to -> sectionMove(section, renderSections, sections, from, to) },
                        onVisualMove = { from, to -> sectionVisualMove(section, onSectionVisualMove, from, to) },
                    )
            }
            // The video panel always comes after all image sections.
            CertVideoSection(title = "证件视频",subtitle ="仅内部查看" , certificatesVideo = certificatesVideo, uploading =uploading , videoUploadFailed =videoUploadFailed , uploadProgress =uploadProgress , onVideoTap = onVideoTap)
        }

        // The spacer is inside the scrolling column, so bottomSpace adds scrollable space in both
        // branches.
        Spacer(Modifier.height(bottomSpace.dp))





    }
}






    

}



/**
 * Each section gets its own images list, so reordering a copy's list leaves the caller's lists
 * unchanged; the image entries themselves are shared.
 */
private fun copyAlbumSections(sections: List<AlbumImageSection>): List<AlbumImageSection> =
     sections.map { it.copy(tabIndex = it.tabIndex, tabLabel = it.tabLabel, images = it.images.toList()) }
