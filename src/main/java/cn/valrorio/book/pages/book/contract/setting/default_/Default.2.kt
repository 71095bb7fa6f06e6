package cn.valrorio.book.pages.book.contract.setting.default_

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService

@Composable
fun CashbookContractSettingDefaultDefaultPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = { defaultBack() },
  onNavigate: (String, Map<String, Any?>) -> Unit = { route, args -> defaultNavigate(route, args) },
) {
  val scope = rememberCoroutineScope()
  val owner = LocalLifecycleOwner.current
  // Rows and effects call through these holders, so a new onBack or onNavigate from the caller is
  // used without re-keying anything.
  val currentOnBack = rememberUpdatedState(onBack)
  val currentOnNavigate = rememberUpdatedState(onNavigate)
  var contractType by remember { mutableStateOf("") }
  var book by remember { mutableStateOf(DefaultBookContext()) }
  var names by remember { mutableStateOf(DefaultTemplateNames()) }
  var looker by remember { mutableStateOf<List<String>>(emptyList()) }
  var lookerLoaded by remember { mutableStateOf(false) }
  var templates by remember { mutableStateOf<List<DefaultContractTemplate>>(emptyList()) }
  var pageReady by remember { mutableStateOf(false) }
  // Lets the lifecycle observer read the latest ready flag without the DisposableEffect restarting
  // each time the flag flips.
  val pageReadyState = rememberUpdatedState(pageReady)

  // Reload everything whenever the route params change.
  LaunchedEffect(params) {
    // Cleared for the whole reload so the observer never sees a half-loaded page as ready. It is
    // set again only after refreshAll returns.
    pageReady = false
    readRouteParams(params)
    refreshAll(force = true)
    pageReady = true
  }

  // Keyed on the owner alone, so the observer is registered once per lifecycle owner. The returned
  // dispose result runs when the owner changes or the page leaves composition.
  DisposableEffect(owner) {
    observeLifecycle(owner, scope, pageReadyState)
  }

  Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
    NavBar(
      title = navTitle(),
      onBack = currentOnBack.value,
      centerContent = { navBarContent() },
    )

    // weight(1f) gives this body all the height left below the nav bar, so only the options and
    // templates scroll while the nav bar stays put.
    Column(modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
      Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
        // contractType and templates are passed as getters so the handler reads their values at
        // click time, not the ones captured when the row was composed.
        DefaultTopOptionRow(
          title = "${typeName()}（${getVersion()}）使用权限",
          checked = showPoint(),
          showArrow = true,
          onClick = { openContractTypeInfo(scope, book, { contractType }, { templates }) { target, value ->
            currentOnNavigate.value(target, value)
          } },
        )
        DefaultTopOptionRow(
          title = "${typeName()}（${getVersion()}）审批人",
          showArrow = true,
          onClick = { openApprovers(scope, book, { contractType }, { templates }) { target, value ->
            currentOnNavigate.value(target, value)
          } },
        )
        // The arrow here and the rename row below depend on the same canRenameType() check.
        DefaultTopOptionRow(
          title = "${typeName()}（${getVersion()}）补充条款",
          showArrow = canRenameType(),
          onClick = { openSupplements(scope, book, { contractType }, { templates }) { target, value ->
            currentOnNavigate.value(target, value)
          } },
        )
        if (canRenameType()) {
          DefaultTopOptionRow(
            title = "设置合同类型名称",
            // Only a custom name is shown; the raw type key shows as empty.
            value = if (typeName() == contractType) "" else typeName(),
            showArrow = false,
            onClick = { renameContractType(scope, book, { contractType }, { names }) },
          )
        }
      }

      Column(
        modifier = Modifier
          .fillMaxWidth()
          .padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 30.dp),
      ) {
        if (templates.isEmpty()) {
          Text(
            text = "暂无合同模版",
            modifier = Modifier.fillMaxWidth().padding(top = 15.dp),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(12f).sp,
            textAlign = TextAlign.Center,
          )
        } else {
          templates.forEach { template ->
            DefaultContractTemplateRow(
              template = template,
              name = templateDisplayName(template),
              modifier = Modifier.padding(top = 10.dp),
              onClick = { selected -> openTemplate(scope, book, { templates }, selected) { target, value ->
                currentOnNavigate.value(target, value)
              } },
            )
          }
        }
      }
    }

  }
}
