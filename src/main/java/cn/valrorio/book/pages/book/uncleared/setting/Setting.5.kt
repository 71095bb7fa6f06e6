package cn.valrorio.book.pages.book.uncleared.setting

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import cn.valrorio.book.R
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.utils.EventUtil

@Route(
  path = "pages/book/uncleared/setting"
)
@Composable
fun BookUnclearedSettingPage(route: NavigationRoute) {
  // Both the top-bar action and the bottom button come here; submitCloseOff runs only when the
  // modal reports confirm.
  fun onSure() {
    showCloseOffModal { result ->
      if (result.confirm) {
        submitCloseOff()
      }
    }
  }

  // Keyed on lifecycleOwner: a new owner disposes the old listeners and observer before
  // registering them again.
  DisposableEffect(lifecycleOwner) {
    // The returned listener ids are kept so onDispose removes exactly these two listeners.
    val accountListenerId = EventUtil.on("autobook_uncleared_setting_account") { data ->
      latestOnAccountEvent(data)
    }
    val payerListenerId = EventUtil.on("autobook_uncleared_setting_payer") { data ->
      latestOnPayerEvent(data)
    }
    // Refresh the page data every time it comes back to the foreground.
    val observer = LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_RESUME) {
        latestOnResume()
      }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Every registration made above is undone here, so the listeners and the observer never
    // outlive the page or pile up when the effect restarts.
    onDispose {
      EventUtil.off(accountListenerId)
      EventUtil.off(payerListenerId)
      lifecycleOwner.lifecycle.removeObserver(observer)
    }
  }

  SettingPageScaffold(
    actions = {
      Text(
        text = "确定结清",
        modifier = Modifier.padding(end = 15.dp).clickable { onSure() },
        color = actionColor,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold
      )
    }
  ) {
    SettingItemRow(onClick = { onAccount() }) {
      Text(
        text = accountName,
        modifier = Modifier.widthIn(max = 105.dp),
        color = textColor,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
      )
      Text(
        text = "余额 " + formatAmount(accountBalance()) + "元",
        modifier = Modifier.padding(start = 8.dp).widthIn(max = 200.dp),
        color = subTextColor,
        fontSize = 15.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
      )
      ArrowRight()
    }

    SettingItemRow(onClick = { onPayer() }) {
      // With a blank portrait the row starts straight with the name.
      if (contact.portrait.isNotBlank()) {
        Box(
          modifier = Modifier.padding(end = 6.dp).size(35.dp),
          contentAlignment = Alignment.Center
        ) {
          // Box stacks children in order, so this 35dp backdrop is drawn first and the 32dp
          // thumbnail sits centred over it, leaving 1.5dp showing on each side.
          Image(
            painter = painterResource(R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.size(35.dp),
            contentScale = ContentScale.Fit
          )
          ImageThumb(
            contact.portrait,
            Modifier.clip(RoundedCornerShape(16.dp)),
            32.dp,
            32.dp,
            16.dp
          )
        }
      }
      Text(
        text = contact.name.ifBlank { "请选择" },
        modifier = Modifier.widthIn(max = 170.dp),
        color = textColor,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
      )
      ArrowRight()
    }

    SettingItemRow(onClick = { onPayDate() })

    SettingConfirmButton(onClick = { onSure() })
  }
}
