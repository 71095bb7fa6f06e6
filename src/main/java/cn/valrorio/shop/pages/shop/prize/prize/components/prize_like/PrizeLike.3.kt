package cn.valrorio.shop.pages.shop.prize.prize.components.prize_like

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun PrizeLikeCountRow(
    value: String,
    onClick: () -> Unit,
) {
    // Because clickable comes before padding, taps anywhere in the full 55dp row, including the
    // side padding, trigger onClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight lets the labels take whatever width the fixed 110dp box leaves. Long labels are
        // cut to one line with an ellipsis.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "设置点赞达标数",
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = "注:点赞数达标之后才能抽奖",
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(12f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

        Row(
            modifier = Modifier
                .width(110.dp)
                .height(35.dp)
                .background(colorResource(R.color.color_F0F0F0), RoundedCornerShape(4.dp))
                .padding(horizontal = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The value only gets the box width that remains after the padding and the "个赞"
            // suffix. Longer numbers are ellipsized, not wrapped.
            Text(
                text = value,
                modifier = Modifier.weight(1f),
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = "个赞",
                modifier = Modifier.padding(start = 10.dp),
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                maxLines = 1,
            )
        }
    }
}

// Binds the phone callback, registers the controller actions and
// releases the bound callback code on dispose.
@Composable
private fun PrizeLikeControllerEffect(
    state: PrizeLikeState,
    controller: PrizeLikeController,
    scope: CoroutineScope,
    onBack: () -> Unit,
    onSubmitted: () -> Unit,
    shareScope: CoroutineScope,
    shareDrawerController: ShareDrawerController,
    navigateTo: (String, Map<String, Any>) -> Unit,
) {
    // Keyed on Unit, so this runs once when the effect enters composition. The controller lambdas
    // keep the state, scopes and callbacks from that first composition, and later changes to them
    // are not picked up.
    DisposableEffect(Unit) {
        val phoneCallbackCode = state.bindPersonPhoneCallback()
        // Runs only after the callback is bound, so a selection that is already waiting is
        // consumed with the new binding in place.
        state.consumePendingPersonPhoneSelection()
        // The call returns at once. The work runs in scope and stops if that scope is cancelled.
        controller.getData = {
            scope.launch { state.getData() }
        }
        controller.handleSubmit = { callback ->
            scope.launch { state.handleSubmit(callback, onBack, onSubmitted) }
        }
        controller.handleShare = {
            state.handleShare(shareScope, shareDrawerController, navigateTo)
        }
        controller.preview = {
            state.preview(scope, navigateTo)
        }
        onDispose {
            // Passes back the code returned by the bind above, so this undoes this effect's own
            // binding.
            state.bindPersonPhoneCallback(phoneCallbackCode)
        }
    }
}
