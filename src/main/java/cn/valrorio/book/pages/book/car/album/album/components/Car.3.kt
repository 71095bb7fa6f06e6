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
import cn.valrorio.common.services.getDisplayService

// Photo header of the car album: title with counter and tip, hint text, and the
// share and download actions, which are shown only when a bill id is set.
@Composable
private fun CarPhotoHeader(
    photoTitle: String,
    photoTip: String,
    photoHint: String,
    billId: Long,
    photoCount: Int,
    photoLimit: Int,
    onShareTap: () -> Unit,
    onDownloadTap: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(R.drawable.title_arr), contentDescription = null, modifier = Modifier.size(14.dp))
                // The counter is built inline, so a count of 3 with a limit of 9 shows as "title
                // (3/9)". Long titles are cut to one line with an ellipsis.
                Text("$photoTitle ($photoCount/$photoLimit)", modifier = Modifier.padding(start = 6.dp), color = colorResource(R.color.color_333333), fontSize = getDisplayService().getFontSize(15f).sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // A tip that is empty or only whitespace shows nothing. Otherwise it is trimmed
                // and shown in brackets after the counter.
                if (photoTip.trim().isNotEmpty()) Text("(${photoTip.trim()})", modifier = Modifier.padding(start = 6.dp), color = colorResource(R.color.color_8B8B8B), fontSize = getDisplayService().getFontSize(10f).sp, maxLines = 1)
            }
            // A bill id of 0 hides both actions. Line 51 uses the same check, so share and
            // download always appear together.
            if (billId != 0L) AlbumActionText(R.drawable.share_img, "分享车辆照片", onShareTap)
        }
        Row(modifier = Modifier.fillMaxWidth().padding(top = 2.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // The hint may take two lines. Its line height is set a little above the font size.
            Text(photoHint, color = colorResource(R.color.color_8B8B8B), fontSize = getDisplayService().getFontSize(12f).sp, lineHeight = getDisplayService().getFontSize(14f).sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
            if (billId != 0L) AlbumActionText(R.drawable.download, "下载车辆照片", onDownloadTap)
        }
    }
}
