package cn.valrorio.book.pages.book.car.detection.thirdparty

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.CoordinatedImageUpload
import cn.valrorio.common.services.getDisplayService

// Edit panel for a report: tab header, status selector and the body of the selected tab.
@Composable
private fun ThirdpartyEditContent(
    currentTabIndex: Int,
    status: String,
    link: String,
    pdfUrl: String,
    imgList: List<String>,
    pendingImages: List<CoordinatedImageUpload>,
    onTab: (Int) -> Unit,
    onStatus: () -> Unit,
    onChooseImages: () -> Unit,
    onRetryImage: (String) -> Unit,
    onImageClick: (String) -> Unit,
    onDeleteImage: (Int) -> Unit,
    onPasteLink: () -> Unit,
    onUploadPdf: () -> Unit,
    onDeletePdf: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        //筛选报告类型方式
        Row(
            Modifier
                .fillMaxWidth()
                .height(60.dp)
                .background(colorResource(id = R.color.color_FFFFFF)),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
        ) {
            // Tabs are shown as PDF, photos, link, but each one passes its own index (2, 0, 1) to
            // onTab, and these must match the branches below.
            ThirdpartyTabItem(2, "PDF文件", "(可同步至抖音)", currentTabIndex, onTab)
            ThirdpartyTabItem(0, "报告照片", "(可同步至抖音)", currentTabIndex, onTab)
            ThirdpartyTabItem(1, "报告链接", "(无法同步抖音)", currentTabIndex, onTab)
        }

        Row(
            Modifier
                .fillMaxWidth()
                .height(50.dp)
                .clickable { onStatus() }
                .background(colorResource(id = R.color.color_FFFFFF)),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                modifier = Modifier.padding(start = 15.dp),
                text = "是事故车/泡水车/火烧车吗？",
                color = colorResource(id = R.color.color_000000),
                fontSize = getDisplayService().getFontSize(15f).sp
            )
            // Pushes the two options to the right edge of the row.
            Spacer(Modifier.weight(1f))
            // "非" is selected for every status other than "是", so exactly one option always
            // appears selected. The options take no callback, and a tap anywhere on the row goes
            // to onStatus.
            ThirdpartyStatusOption("是", status == "是")
            ThirdpartyStatusOption("非", status != "是")
        }
        // Any index other than 0 or 1 falls to the PDF tab, so both 2 and any unexpected value
        // show it.
        when (currentTabIndex) {
            // weight(1f) gives the tab body the height left below the 60 dp and 50 dp rows.
            0 -> ThirdpartyImageTab(
                imgList,
                pendingImages,
                onChooseImages,
                onRetryImage,
                onImageClick,
                onDeleteImage,
                Modifier.weight(1f),
            )
            1 -> ThirdpartyLinkTab(
                link,
                onPasteLink,
                Modifier.weight(1f)
            )
            else -> ThirdpartyPdfTab(
                pdfUrl,
                onUploadPdf,
                onDeletePdf,
                Modifier.weight(1f)
            )
        }

    }
}
