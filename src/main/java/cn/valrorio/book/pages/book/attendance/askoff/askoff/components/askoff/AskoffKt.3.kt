package cn.valrorio.book.pages.book.attendance.askoff.askoff.components.askoff

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

// The leave-reason section: a header followed by a scrollable, editable text field inside a grey rounded box.
// Helpers used here that are declared elsewhere in this file:
//   private fun AskoffSectionHeader(title: String, subtitle: String? = ...)
//   private fun String.reasonHeightDp(): Int
@Composable
private fun AskoffReasonSection(
    reason: String,
    onReasonChange: (String) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AskoffSectionHeader(title = "请假原因")
        // Padding after background keeps the 10dp top gap white.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(id = R.color.color_FFFFFF))
                .padding(top = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            // Height follows reasonHeightDp() of the current text, so the box resizes as the
            // reason changes. Clip comes before background so the grey fill takes the rounded
            // corners. The 0.92 width is centred by the parent, leaving 4% each side.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .height(reason.reasonHeightDp().dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(colorResource(id = R.color.color_F0F0F0))
                    .padding(5.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // fillMaxSize plus verticalScroll lets text taller than the box scroll instead of
                // being cut off.
                BasicTextField(
                    value = reason,
                    onValueChange = onReasonChange,
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                    textStyle = TextStyle(
                        color = colorResource(id = R.color.color_000000),
                        fontSize = displayService.getFontSize(15f).sp,
                        lineHeight = 18.sp
                    ),
                    decorationBox = { innerTextField ->
                        // Placeholder shown while nothing has been typed
                        if (reason.isBlank()) {
                            // isBlank() means whitespace-only input still shows the placeholder.
                            // It is drawn before innerTextField so the field and cursor sit on
                            // top. It uses the same scaled font size so the two line up.
                            Text(
                                text = "请输入请假原因",
                                color = colorResource(id = R.color.color_8B8B8B),
                                fontSize = displayService.getFontSize(15f).sp
                            )
                        }
                        innerTextField()
                    }
                )
            }
        }
    }
}
