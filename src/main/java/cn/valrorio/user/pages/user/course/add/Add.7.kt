package cn.valrorio.user.pages.user.course.add

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.DividerLine
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.user.pages.user.asMapValue
import cn.valrorio.user.pages.user.asTextValue
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import org.json.JSONObject

@Composable
private fun CourseSubmitBar(
  backgroundColor: Color,
  dividerColor: Color,
  brandRed: Color,
  onSubmit: () -> Unit
) {
  // The background is applied before the navigation bar padding, so it also fills the inset area.
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .background(backgroundColor)
      .navigationBarsPadding(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    DividerLine(color = dividerColor, background = backgroundColor)

    Box(
      modifier = Modifier
        .fillMaxWidth()
        .padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 20.dp),
      contentAlignment = Alignment.Center
    ) {
      // A 22dp radius on a 44dp height gives a pill shape. Clipping before clickable keeps the
      // touch feedback inside it.
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .height(44.dp)
          .clip(RoundedCornerShape(22.dp))
          .background(brandRed)
          .clickable { onSubmit() },
        contentAlignment = Alignment.Center
      ) {
        Text(text = "完成", textAlign = TextAlign.Center, color = Color.White, fontSize = displayService.getFontSize(16.0f).sp)
      }
    }
  }
}

/**
 * Suspends until the picker reports success and resumes with the first path, or "" when the list
 * is empty. The isActive check keeps a late callback from resuming a cancelled continuation. Only
 * success is wired, so without a callback the caller waits until cancelled.
 */
private suspend fun chooseOneImage(): String = suspendCancellableCoroutine { cont ->
  Uni.chooseImage(
    count = 1,
    onSuccess = { paths ->
      if (cont.isActive) cont.resume(paths.firstOrNull().orEmpty())
    }
  )
}

/**
 * Same contract as chooseOneImage: first path or "", resumed only while active.
 */
private suspend fun chooseOneVideo(): String = suspendCancellableCoroutine { cont ->
  Uni.chooseVideo(
    count = 1,
    onSuccess = { paths ->
      if (cont.isActive) cont.resume(paths.firstOrNull().orEmpty())
    }
  )
}

// Accepts either a map or a JSON string; anything unparsable yields an empty map.
private fun resolveCourse(raw: Any?): Map<String, Any?> {
  val mapValue = raw.asMapValue()
  // A map is used as is, so it never goes through JSON parsing.
  if (mapValue != null) return normalizeCourse(mapValue)

  val jsonText = raw.asTextValue()
  // Malformed JSON or a failure in normalizeCourse yields an empty map instead of throwing.
  return runCatching {
    val jsonObject = JSONObject(jsonText)
    normalizeCourse(jsonObject.toMap())
  }.getOrElse { emptyMap() }
}
