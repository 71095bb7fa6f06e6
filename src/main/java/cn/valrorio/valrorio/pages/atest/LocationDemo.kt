/*
 * Renders a demo screen with a navigation bar and one card whose button asks the location service
 * for the current position and shows the outcome as text. A single remembered string holds either
 * the formatted location or an error message. The card shows that text only when the string is not
 * blank, so the initial empty value keeps the area hidden. formatLocation turns the returned
 * LocationInfo into labelled lines, while LocationDemoCard and LocationDemoButton supply the
 * shared card frame and button styling.
 */
package cn.valrorio.valrorio.pages.atest

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.valrorio.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.GetCurrentLocationOptions
import cn.valrorio.common.services.LocationInfo
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getLocationService
import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun LocationDemoPage(onBack: () -> Unit) {
    // This scope is tied to this composable, so a location request still pending is cancelled when
    // the page leaves composition.
    val scope = rememberCoroutineScope()
    // remember keeps the last result or error text across recompositions, but not after the page
    // is removed.
    val state = remember { mutableStateOf("") }

    val backgroundColor = colorResource(R.color.color_F0F0F0)
    val cardBackground = colorResource(R.color.color_FFFFFF)
    val cardBorder = colorResource(R.color.color_DCDCDC)
    val textColor = colorResource(R.color.color_333333)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundColor)
    ) {
        NavBar(title = "\u7cfb\u7edf\u5b9a\u4f4d", onBackClick = onBack)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(backgroundColor)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            LocationDemoCard(backgroundColor = cardBackground, borderColor = cardBorder) {
                Text(
                    text = "LocationService",
                    color = textColor,
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    modifier = Modifier.padding(bottom = 12.dp)
                )

                LocationDemoButton(title = "\u83b7\u53d6\u7cfb\u7edf\u5b9a\u4f4d") {
                    // The click launches a coroutine so the suspending location call runs without
                    // blocking the click handler.
                    scope.launch {
                        try {
                            Uni.showLoading("\u5b9a\u4f4d\u4e2d")
                            val location = getLocationService().getCurrentLocation(GetCurrentLocationOptions(true, "test"))
                            // The loading indicator is hidden before the state update and the
                            // success toast, so it is gone by the time the result appears.
                            Uni.hideLoading()
                            state.value = formatLocation(location)
                            Uni.showSuccessToast("\u5b9a\u4f4d\u6210\u529f")
                        } catch (e: CancellationException) {
                            // Cancellation is caught on its own so the loading indicator is still
                            // dismissed. It is then rethrown so cancellation propagates instead of
                            // being reported as a location failure by the general handler below.
                            Uni.hideLoading()
                            throw e
                        } catch (e: Exception) {
                            Uni.hideLoading()
                            // A null message becomes an empty string, which the isNotBlank check
                            // treats as nothing to show, so any earlier result is cleared from the
                            // card.
                            state.value = e.message ?: ""
                            Uni.showFailToast("\u5b9a\u4f4d\u5931\u8d25")
                        }
                    }
                }

                if (state.value.isNotBlank()) {
                    Text(
                        text = state.value,
                        color = textColor,
                        fontSize = getDisplayService().getFontSize(13f).sp,
                        modifier = Modifier.padding(top = 12.dp)
                    )
                }
            }

            // A fixed gap after the card extends the scrollable content past the last card.
            Spacer(modifier = Modifier.height(200.dp))
        }
    }
}

/**
 * Builds six lines separated by newlines, each a fixed label followed by one field. Province and
 * city share a line, joined by a space. Fields are joined with string +, so a null field would
 * appear as the text null.
 */
private fun formatLocation(location: LocationInfo): String {
    val stringBuilder = StringBuilder()
    stringBuilder.append("\u7ecf\u5ea6\uff1a" + location.longitude).append("\n")
    stringBuilder.append("\u7eac\u5ea6\uff1a" + location.latitude).append("\n")
    stringBuilder.append("\u7701\u5e02\uff1a" + location.province + " " + location.city).append("\n")
    stringBuilder.append("\u533a\u53bf\uff1a" + location.district).append("\n")
    stringBuilder.append("\u8857\u9053\uff1a" + location.street).append("\n")
    stringBuilder.append("\u5730\u5740\uff1a" + location.address)
    return stringBuilder.toString()
}

/**
 * The first padding lies outside the card, leaving a gap on the sides and top only. Shadow, fill
 * and border then share the same 12dp rounded shape, and the last padding insets the content
 * inside the border.
 */
@Composable
private fun LocationDemoCard(
    backgroundColor: Color,
    borderColor: Color,
    content: @Composable () -> Unit
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 15.dp, end = 15.dp)
            .shadow(10.dp, RoundedCornerShape(12.dp))
            .background(backgroundColor, RoundedCornerShape(12.dp))
            .border(1.dp, borderColor, RoundedCornerShape(12.dp))
            .padding(15.dp)
    ) {
        content()
    }
}

/**
 * The button fills the width at a fixed height. Its title is centred in a Box that fills the
 * button, and its font size goes through the display service like the page's other text.
 */
@Composable
private fun LocationDemoButton(title: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,

        modifier = Modifier.fillMaxWidth().height(44.dp),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFF1677FF)
        )
    ) {
        Box(Modifier
            .fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                text = title,
                fontSize = getDisplayService().getFontSize(15f).sp,
                color = Color.White
            )
        }
    }
}
