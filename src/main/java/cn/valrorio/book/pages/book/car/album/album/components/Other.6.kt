package cn.valrorio.book.pages.book.car.album.album.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

// Header of an album section: a title row with an optional tip and share action, plus an
// optional row with the long-press hint and download action.
@Composable
private fun OtherSectionHeader(
    billId: Long,
    section: AlbumImageSection,
    isActionSection: Boolean,
    displayCount: Int,
    onShareTap: () -> Unit,
    onDownloadTap: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 lets the title group take the width left over by the share action, so the
            // action stays at the right edge.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    painter = painterResource(R.drawable.title_arr),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                )
                Text(
                    text = "${section.title} ($displayCount/${section.max})",
                    modifier = Modifier.padding(start = 6.dp),
                    color = colorResource(R.color.color_333333),
                    fontSize = displayService.getFontSize(15f).sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A tip of only whitespace is treated as absent; otherwise it is shown trimmed, in
                // parentheses.
                if (section.tip.trim().isNotEmpty()) {
                    Text(
                        text = "(${section.tip.trim()})",
                        modifier = Modifier.padding(start = 6.dp),
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = displayService.getFontSize(10f).sp,
                        maxLines = 1,
                    )
                }
            }

            // The share action needs both a nonzero billId and an action section; a billId of 0
            // hides it even in an action section.
            if (billId != 0L && isActionSection) {
                OtherActionText(R.drawable.share_img, "分享其他照片", onShareTap)
            }
        }

        // The drag-to-sort hint appears in every action section, but download also requires a
        // nonzero billId.
        if (isActionSection) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "* 长按照片可拖动排序",
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(12f).sp,
                    lineHeight = displayService.getFontSize(14f).sp,
                )
                if (billId != 0L) {
                    OtherActionText(R.drawable.download, "下载其他照片", onDownloadTap)
                }
            }
        }
    }
}
