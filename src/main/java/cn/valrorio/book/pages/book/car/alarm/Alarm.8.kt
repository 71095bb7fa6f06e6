package cn.valrorio.book.pages.book.car.alarm

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

@Composable
private fun AlarmContentInput(value: String, enabled: Boolean, height: Dp, onValueChange: (String) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
            .padding(start = 15.dp, top = 15.dp, end = 15.dp, bottom = 0.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Center,
    ) {
        // Font size is scaled by the display service from a base of 13; the placeholder asks for
        // the same base, so hint and typed text match in size.
        val fontSize = getDisplayService().getFontSize(13f).sp
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .background(colorResource(id = R.color.color_F0F0F0), RoundedCornerShape(3.dp))
                .padding(vertical = 7.5.dp, horizontal = 7.5.dp),
            keyboardOptions = KeyboardOptions.Default.copy(imeAction = ImeAction.Done),
            textStyle = TextStyle(
                color = colorResource(id = R.color.color_000000),
                fontSize = fontSize,
                lineHeight = 19.sp,
            ),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Placeholder shown while nothing has been typed
                    if (value.isBlank()) {
                        Text(
                            text = "输入提醒事项",
                            color = colorResource(id = R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(13f).sp,
                        )
                    }
                    // innerTextField must be called exactly once, or the field neither draws nor
                    // takes input. Calling it after the placeholder puts the typed text and cursor
                    // above the hint in the Box.
                    innerTextField()
                }
            },
        )
    }
}

/**
 * Draws a scrollable strip of image thumbnails, then the upload button. Preview and delete
 * callbacks get the image's index in imgList.
 */
@Composable
private fun AlarmImagesRow(
    imgList: List<String>,
    onPreview: (Int) -> Unit,
    onDelete: (Int) -> Unit,
    onChoose: () -> Unit,
) {
    // Padding comes before horizontalScroll, so the 15dp margins stay fixed while only the content
    // inside scrolls. The background covers the padded area too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
            .padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 15.dp)
            .horizontalScroll(rememberScrollState()),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Indices are positions in the current list, so after a delete the later images shift down
        // by one.
        imgList.forEachIndexed { i, s ->
            AlarmImageItem(s, i, onPreview, onDelete)
        }
        // At most three images; the upload button disappears once the limit is reached
        if (imgList.size < 3) {
            Image(
                painter = painterResource(id = R.drawable.upload_img),
                contentDescription = null,
                modifier = Modifier
                    .padding(6.dp)
                    .size(60.dp)
                    .clickable(onClick = onChoose),
            )
        }
    }
}
