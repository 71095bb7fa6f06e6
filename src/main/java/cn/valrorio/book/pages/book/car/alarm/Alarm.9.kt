package cn.valrorio.book.pages.book.car.alarm

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import coil.compose.AsyncImage

@Composable
private fun AlarmImageItem(url: String, index: Int, onPreview: (Int) -> Unit, onDelete: (Int) -> Unit) {

        // Padding comes before size, so each item takes 72dp (60dp image plus 6dp on every side),
        // spacing neighbours apart.
        Box(modifier = Modifier
                .padding(6.dp)
                .size(60.dp)
        ) {

                AsyncImage(
                        model = url,
                        contentDescription = null,
                        modifier = Modifier
                                .fillMaxSize()
                                .clickable { onPreview(index) },
                        contentScale = ContentScale.Fit
                )

                // Drawn after the image, so this icon sits on top at the corner and takes taps
                // there instead of the preview handler.
                Image(
                        painter = painterResource(R.drawable.delete_red),
                        contentDescription = null,
                        modifier = Modifier
                                .align(Alignment.TopEnd)
                                .size(15.dp)
                                .clickable { onDelete(index) }
                )
        }
}

@Composable
private fun AlarmSaveButton(onClick: () -> Unit) {

        // The system navigation-bar inset is added on top of the 20dp bottom padding, keeping the
        // button clear of the bar.
        Row(
                modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 50.dp, bottom = 20.dp)
                        .navigationBarsPadding(),
                horizontalArrangement = Arrangement.Center
        ) {

                // Clip comes before background and clickable, so the fill and the touch ripple
                // stay inside the rounded shape. A 21dp radius is half the 42dp height, which
                // gives a pill shape.
                Row(
                        modifier = Modifier
                                .fillMaxWidth(0.92f)
                                .height(42.dp)
                                .clip(RoundedCornerShape(21.dp))
                                .background(colorResource(R.color.color_C40000))
                                .clickable { onClick() },
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                ) {
                        Text(
                                text = "保存",
                                fontSize = getDisplayService().getFontSize(16f).sp,
                                color = Color.White,
                                fontWeight = FontWeight.Bold
                        )
                }

        }

}
