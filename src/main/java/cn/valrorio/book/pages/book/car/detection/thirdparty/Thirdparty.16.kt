package cn.valrorio.book.pages.book.car.detection.thirdparty

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Small wrappers that forward their arguments unchanged to the screen and tab composables
// of this file.

@Composable
internal fun ThirdpartyPageLambda173(
  map: Map<String, Any?>,
  goBack: () -> Unit,
  jump: (String, Map<String, Any?>) -> Unit,
) {
  // The map is handed over as-is, with no keys checked or defaults filled in here, so the page
  // sees exactly what the caller built.
  ThirdpartyPage(map, goBack, jump)
}

@Composable
private fun ThirdpartyTabItemLambda201(
  index: Int,
  text: String,
  completedText: String,
  count: Int,
  changeAction: (Int) -> Unit,
) {
  ThirdpartyTabItem(index, text, completedText, count, changeAction)
}

@Composable
private fun ThirdpartyStatusOptionLambda203(
  text: String,
  isSelected: Boolean,
) {
  ThirdpartyStatusOption(text, isSelected)
}

@Composable
private fun ThirdpartyRightButtonLambda185(
  text: String,
  enabled: Boolean,
  active: Boolean,
  clickAction: () -> Unit,
  closeAction: () -> Unit,
) {
  // enabled and active stay separate flags and are not combined at this level.
  ThirdpartyRightButton(text, enabled, active, clickAction, closeAction)
}

@Composable
private fun ThirdpartyPreviewContentLambda191(
  pdf: ThirdpartyPdf,
  shareLink: String,
  myImages: List<String>,
  action: (String) -> Unit,
  modifier: Modifier,
) {
  // The modifier is passed on untouched, so size and padding come entirely from the caller.
  ThirdpartyPreviewContent(pdf, shareLink, myImages, action, modifier)
}

@Composable
private fun ThirdpartyLinkTabLambda232(
  shareLink: String,
  onClick: () -> Unit,
  modifier: Modifier,
) {
  ThirdpartyLinkTab(shareLink, onClick, modifier)
}

@Composable
private fun ThirdpartyPdfTabLambda241(
  text: String,
  onClick: () -> Unit,
  onSecondaryClick: () -> Unit,
  modifier: Modifier,
) {
  ThirdpartyPdfTab(text, onClick, onSecondaryClick, modifier)
}

@Composable
private fun ThirdpartyWebViewLambda263(
  url: String,
  modifier: Modifier,
) {
  ThirdpartyWebView(url, modifier)
}
