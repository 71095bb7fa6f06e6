package cn.valrorio.book.pages.book.attendance.askoff.approval

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.utils.Uni
import java.math.RoundingMode
import java.time.format.DateTimeFormatter

@Composable
internal fun AskoffInfoCard(info: AskoffInfo) {
    // The outer padding comes before the clip, so it leaves a margin outside the white rounded
    // card. The bottom padding comes after the background, so it adds space inside the card,
    // because each row pads only its top.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 15.dp, start = 15.dp, end = 15.dp)
            .clip(RoundedCornerShape(15.dp))
            .background(colorResource(R.color.color_ffffff))
            .padding(bottom = 15.dp),
    ) {
        AskoffInlineRow(stringResource(R.string.applicant), info.applicant.userName)
        // When center is true, start and end times include hours and minutes; otherwise only the
        // date is shown. Both rows use the same pattern.
        val pattern = if (info.center) "yyyy-MM-dd HH:mm" else "yyyy-MM-dd"
        AskoffInlineRow(
            stringResource(R.string.startTime),
            DateTimeFormatter.ofPattern(pattern).format(info.startDateTime),
        )
        AskoffInlineRow(
            stringResource(R.string.endTime),
            DateTimeFormatter.ofPattern(pattern).format(info.endDateTime),
        )
        // The duration is rounded half-up to one decimal, so 2.25 shows as 2.3 and 3 shows as 3.0,
        // followed by the day label inside the parentheses.
        AskoffInlineRow(
            stringResource(R.string.askoffInfo),
            "${info.overtyp.overtypName}(${
                info.duration.setScale(
                    1,
                    RoundingMode.HALF_UP,
                )
            }${stringResource(R.string.day)})",
        )
        AskoffInlineRow(
            stringResource(R.string.applyTime),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(info.crteDttm),
        )
        AskoffBlockRow(stringResource(R.string.reason), info.rsn)
        // The image row appears only when there are images. Tapping one hides the keyboard first
        // and then previews the full list starting at index i.
        if (info.imgList.size > 0) AskoffImgRow(info.imgList) { i ->
            Uni.hideKeyboard()
            Uni.previewImage(info.imgList, i)
        }
    }
}

@Composable
internal fun AskoffUserCard(user: AskoffUser) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 15.dp, start = 15.dp, end = 15.dp)
            .clip(RoundedCornerShape(15.dp))
            .background(colorResource(R.color.color_ffffff))
            .padding(bottom = 15.dp),
    ) {
        Portrait(user, 50)
        AskoffInlineRow(stringResource(R.string.orgName), user.orgName)
        AskoffInlineRow(stringResource(R.string.duty), user.duty)
        AskoffInlineRow(stringResource(R.string.job), user.job)
        // Gender, age and job number are skipped when they are blank or when age is zero or less.
        // Organization, duty and job always show, even if empty.
        if (user.gender.isNotBlank()) AskoffInlineRow(stringResource(R.string.gender),
            genderText(user.gender))
        if (user.age > 0) AskoffInlineRow(stringResource(R.string.age), user.age.toString())
        if (user.jobNo.isNotBlank()) AskoffInlineRow(stringResource(R.string.jobNo), user.jobNo)
    }
}

@Composable
private fun AskoffInlineRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = colorResource(R.color.color_8B8B8B),
            fontSize = 14.sp,
            maxLines = 1,
        )
        // The label keeps its width on one line, while the value takes the remaining width,
        // right-aligned, and ellipsizes after two lines.
        Text(
            text = value,
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp),
            color = colorResource(R.color.color_000000),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

@Composable
private fun AskoffBlockRow(label: String, value: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 15.dp, end = 15.dp),
    ) {
        Text(
            text = label,
            color = colorResource(R.color.color_8B8B8B),
            fontSize = 14.sp,
            maxLines = 1,
        )
        // There is no line limit, so a long reason wraps in full.
        Text(
            text = value,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 5.dp),
            color = colorResource(R.color.color_000000),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Start,
            lineHeight = 22.sp,
        )
    }
}

@Composable
private fun Portrait(user: AskoffUser, size: Int) {
    Box(
        modifier = Modifier.size(size.dp),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
        )
        // The portrait is drawn slightly smaller than its background frame
        if (user.portrait.isBlank()) {
            Image(
                painter = painterResource(R.drawable.default_portrait),
                contentDescription = null,
                modifier = Modifier
                    .size((size - 3).dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            // With size 50 the image is 47dp, and the radius is 47 / 2 = 23dp after integer
            // division, which is close to a circle.
            ImageThumb(
                user.portrait,
                width = (size - 3).dp,
                height = (size - 3).dp,
                radius = ((size - 3) / 2).dp,
            )
        }
    }
}
