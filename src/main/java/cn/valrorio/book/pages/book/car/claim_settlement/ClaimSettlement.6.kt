package cn.valrorio.book.pages.book.car.claim_settlement

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import cn.valrorio.book.services.CoordinatedImageUpload
import cn.valrorio.common.components.CarSystemHeader

/**
 * The when below compares currentTab against these values. Any value other than 0–2 falls through
 * to the link editor, so the link tab needs no constant of its own.
 */
private const val ClaimSettlementLaborTab = 0
private const val ClaimSettlementImageTab = 1
private const val ClaimSettlementPdfTab = 2

// 编辑区：车系头部、tab 栏，以及按当前 tab 切换的内容区。
@Composable
private fun ClaimSettlementEditorContent(
    pageParams: ClaimSettlementPageParams,
    showLink: Boolean,
    currentTab: Int,
    imgList: List<String>,
    pendingImages: List<CoordinatedImageUpload>,
    pdfUrl: String,
    link: String,
    cardBackground: Color,
    primaryText: Color,
    secondaryText: Color,
    borderColor: Color,
    fieldBackground: Color,
    onBarTap: (Int) -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    onBack: () -> Unit,
    onPreviewImageTap: (String) -> Unit,
    onDeleteImageTap: (Int) -> Unit,
    onChooseImageTap: () -> Unit,
    onRetryImageTap: (String) -> Unit,
    onUploadPdfTap: () -> Unit,
    onDeletePdfTap: () -> Unit,
    onPasteLinkTap: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.background(cardBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // isNotBlank hides the header when carSystem is empty or only whitespace, so the tabs then
        // sit at the top.
        if (pageParams.carSystem.isNotBlank()) {
            CarSystemHeader(
                carSystemText = pageParams.carSystem,
                closed = pageParams.closed,
                billType = pageParams.billType,
                firstLicenceDate = pageParams.firstLicenceDate,
                departureDate = pageParams.departureDate,
                carType = pageParams.carType,
                truckType = pageParams.truckType,
                seatCount = pageParams.seatCount,
                price = pageParams.headerPrice
            )
        }
        ClaimSettlementTabs(
            currentTab = currentTab,
            showLink = showLink,
            borderColor = borderColor,
            cardBackground = cardBackground,
            primaryText = primaryText,
            onTabTap = onBarTap
        )
        // Every branch takes weight(1f) so the content fills the height left under the header and
        // tabs. weight is only reachable here because the branches sit inside the Column's scope.
        when (currentTab) {
            // 工时 tab 以嵌入模式复用 CarMaintain 页面。
            ClaimSettlementLaborTab -> Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) { CarMaintainCarMaintainCarMaintainPage(mapOf("embedded" to true), onBack, onNavigate) }
            // Deletion is by position in imgList, while retry is keyed by a String.
            ClaimSettlementImageTab -> ClaimSettlementImageEditor(imgList = imgList, pendingImages = pendingImages, onPreviewTap = onPreviewImageTap, onDeleteTap = onDeleteImageTap, onAddTap = onChooseImageTap, onRetryTap = onRetryImageTap, modifier = Modifier.weight(1f))
            ClaimSettlementPdfTab -> ClaimSettlementPdfEditor(pdfUrl = pdfUrl, primaryText = primaryText, fieldBackground = fieldBackground, borderColor = borderColor, onUploadTap = onUploadPdfTap, onDeleteTap = onDeletePdfTap, modifier = Modifier.weight(1f))
            else -> ClaimSettlementLinkEditor(link = link, primaryText = primaryText, secondaryText = secondaryText, fieldBackground = fieldBackground, onPasteTap = onPasteLinkTap, modifier = Modifier.weight(1f))
        }
    }
}
