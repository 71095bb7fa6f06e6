package cn.valrorio.book.pages.book.car.album.album.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// Header of a certificate image section: title with count and tip, plus share and download actions.
@Composable
private fun CertSectionHeader(
    billId: Long,
    section: AlbumImageSection,
    isActionSection: Boolean,
    onShareTap: () -> Unit,
    onDownloadTap: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 10.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 gives the title group the width left after the share action, so a long
            // title ellipsizes instead of pushing the action off the row.
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                Image(painter = painterResource(R.drawable.title_arr), contentDescription = null, modifier = Modifier.size(14.dp))
                // Shows the count against the limit, e.g. title "行驶证" with 3 nodes and max 5 reads
                // "行驶证 (3/5)".
                Text(
                    section.title + " (" + section.nodes.size + "/" + section.max + ")",
                    modifier = Modifier.padding(start = 6.dp),
                    color = colorResource(R.color.color_333333),
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                // A blank or whitespace-only tip is hidden; otherwise the trimmed tip is shown in
                // parentheses.
                if (section.tip.trim().isNotEmpty()) {
                    Text(
                        "(${section.tip.trim()})",
                        modifier = Modifier.padding(start = 6.dp),
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = getDisplayService().getFontSize(10f).sp,
                        maxLines = 1
                    )
                }
            }
            // Share appears only when billId is non-zero and this is the action section.
            if (billId != 0L && isActionSection) {
                CertActionText(
                    icon = R.drawable.share_img,
                    text = "分享证件照片",
                    onClick = onShareTap
                )
            }
        }

        // The drag-to-sort hint row appears only for the action section, even when billId is zero.
        if (isActionSection) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "* 长按照片可拖动排序",
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    lineHeight = getDisplayService().getFontSize(14f).sp
                )
                // With a zero billId the hint row keeps only the hint, with no download action.
                if (billId != 0L) {
                    CertActionText(
                        icon = R.drawable.download,
                        text = "下载证件照片",
                        onClick = onDownloadTap
                    )
                }
            }
        }
    }
}
