package cn.valrorio.book.pages.book.car.album.album.components

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni

import coil.compose.AsyncImagePainter

private fun readThumbFallback(state: MutableState<Boolean>): Boolean = state.value

private fun setThumbFallback(
  state: MutableState<Boolean>,
  value: Boolean
) {
  state.value = value
}

fun onImageCardAction(
  locked: Boolean,
  isFocused: Boolean,
  titleConfirmed: Boolean,
  remarkConfirmed: Boolean,
  focusManager: FocusManager,
  onTitleConfirm: (String, Int) -> Unit,
  section: String,
  itemId: Int,
  action: String,
  normalizedUploadState: AlbumUploadState,
  onImageAction: (String, Int) -> Unit
) {
  // A locked card ignores every tap, including the one that would commit a pending title or remark
  // edit.
  if (locked) return

  // While a field is focused and either the title or the remark is unconfirmed, the tap only
  // commits the edit: focus and keyboard close, the confirm callback runs, and the requested
  // action is dropped.
  if (isFocused && (!titleConfirmed || !remarkConfirmed)) {
    focusManager.clearFocus(true)
    Uni.hideKeyboard()
    onTitleConfirm(section, itemId)
    return
  }

  val allConfirmed = titleConfirmed && remarkConfirmed
  // The "condition" action stays blocked until both texts are confirmed whenever the upload is
  // waiting, uploading or in either error state.
  if (action == "condition" && !isFocused && !allConfirmed &&
    normalizedUploadState.status in setOf("waiting", "uploading", "loaderr", "uperr")
  ) {
    return
  }
  onImageAction(action, itemId)
}

fun onThumbSuccess(
  itemSection: String,
  itemId: Int,
  onThumbLoadResult: (String, Int, Boolean, Throwable?) -> Unit,
  @Suppress("UNUSED_PARAMETER") state: AsyncImagePainter.State.Success
) {
  onThumbLoadResult(itemSection, itemId, true, null)
}

fun onThumbError(
  itemSection: String,
  itemId: Int,
  onThumbLoadResult: (String, Int, Boolean, Throwable?) -> Unit,
  thumbUrl: String,
  originalUrl: String,
  usingOriginalFallback: MutableState<Boolean>,
  state: AsyncImagePainter.State.Error
) {
  // A failed thumbnail switches to the original image once before the failure is reported.
  val canFallback = !readThumbFallback(usingOriginalFallback) && thumbUrl != originalUrl
  // Equal URLs skip the retry because it would load the same image. Once the flag is true, it
  // stays true here, so the next error is reported.
  if (canFallback) {
    Log.w(
      "AlbumUpload",
      "ITEM_THUMB_FALLBACK item=$itemSection:$itemId thumbUrl=$thumbUrl originalUrl=$originalUrl",
      state.result.throwable
    )
    // No result is reported on this path, so the caller hears nothing until the original image
    // succeeds or fails.
    setThumbFallback(usingOriginalFallback, true)
  } else {
    onThumbLoadResult(itemSection, itemId, false, state.result.throwable)
  }
}

fun onStringIntClick(
  onClick: (String, Int) -> Unit,
  section: String,
  itemId: Int
) {
  onClick(section, itemId)
}

fun onStringClick(
  onClick: (String) -> Unit,
  section: String
) {
  onClick(section)
}

@Composable
private fun OtherRemarkField(
  value: String,
  enabled: Boolean,
  onValueChange: (String) -> Unit
) {
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 5.dp)
      .height(24.dp)
      .background(colorResource(R.color.color_F0F0F0), RoundedCornerShape(3.dp)),
    contentAlignment = Alignment.CenterStart
  ) {
    // Text is clamped to 12 characters both when shown and when passed up. Pasting 15 characters
    // keeps the first 12. Reaching exactly 12 by typing also shows the toast.
    BasicTextField(
      value = value.take(12),
      onValueChange = { input ->
        onValueChange(input.take(12))
        if (input.length >= 12) {
          Uni.showToast("最多12个字备注")
        }
      },
      modifier = Modifier
        .fillMaxSize()
        .padding(start = 6.dp, end = 6.dp),
      enabled = enabled,
      textStyle = TextStyle(
        color = colorResource(R.color.color_000000),
        fontSize = getDisplayService().getFontSize(12f).sp,
        lineHeight = getDisplayService().getFontSize(14f).sp
      ),
      keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
      singleLine = true,
      decorationBox = { innerTextField ->
        Box(
          modifier = Modifier.fillMaxSize(),
          contentAlignment = Alignment.CenterStart
        ) {
          // A whitespace-only remark counts as blank, so the hint shows behind it.
          if (value.isBlank()) {
            Text(
              text = "照片备注",
              color = colorResource(R.color.color_A9A9A9),
              fontSize = getDisplayService().getFontSize(12f).sp,
              lineHeight = getDisplayService().getFontSize(14f).sp
            )
          }
          innerTextField()
        }
      }
    )
  }
}
