package cn.valrorio.valrorio.pages.login

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.valrorio.R

// Protocol agreement row: a checkable toggle and two tappable protocol links.
// onOpenProtocol receives 1 for the user agreement and 2 for the privacy policy.
@Composable
private fun ProtocolRow(
    agreeProtocol: Boolean,
    fontSize: Float,
    textSecondaryColor: Color,
    onToggle: () -> Unit,
    onOpenProtocol: (Int) -> Unit,
) {
    // FlowRow lets the pieces wrap onto a new centered line when the width or fontSize leaves no
    // room for a single line.
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.Center,
        verticalArrangement = Arrangement.Center,
    ) {
        // The icon and lead-in text share one clickable Row, so tapping either one toggles
        // agreement and the two never wrap apart.
        Row(
            modifier = Modifier.clickable(onClick = onToggle),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Color.Unspecified draws the drawable in its own colours rather than tinting it with
            // the content colour.
            Icon(
                painter = painterResource(if (agreeProtocol) R.drawable.toggle_check else R.drawable.toggle_bg),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 4.dp)
                    .size(13.dp),
                tint = Color.Unspecified,
            )
            Text("我已阅读并同意", color = textSecondaryColor, fontSize = fontSize.sp)
        }
        // Tapping a link only opens the document and leaves agreeProtocol unchanged.
        Text(
            text = "《用户使用协议》",
            color = Color(0xFFC40000),
            fontSize = fontSize.sp,
            modifier = Modifier.clickable { onOpenProtocol(1) },
        )
        Text("及", color = textSecondaryColor, fontSize = fontSize.sp)
        Text(
            text = "《隐私政策》",
            color = Color(0xFFC40000),
            fontSize = fontSize.sp,
            modifier = Modifier.clickable { onOpenProtocol(2) },
        )
    }
}
