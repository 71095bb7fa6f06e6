/*
 * Builds a form for binding an account. A personal or company type decides which fields show and
 * which checks apply, typed text goes into one DyInfoForm state through copies, and for a company
 * a licence photo is picked and uploaded in the page scope. Submitting checks the required fields
 * in a fixed order, toasts the first missing one, asks for confirmation and then hands the form to
 * doSubmit. The form, the submitting, uploading and certificate flags are shared by the rows, the
 * submit check and the small helpers at the end, which read or replace whole state values.
 */
package cn.valrorio.payment.pages.payment.live_streaming

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.R
import cn.valrorio.payment.models.DyInfoForm
import cn.valrorio.payment.models.asMap
import kotlinx.coroutines.launch

/**
 * This red colours the selected type label and the submit button.
 */
private val DyInfoRed = Color(0xFFC40000)

/**
 * 绑定抖音账号页面：个人号填姓名与身份证号，企业号填营业执照、统一社会信用代码并上传执照照片。
 *
 * 参数 info 可携带已有账号用于预填表单；未传时使用空表单。
 */
@Composable
fun PaymentLiveStreamingDyInfoPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // Keyed on params, so a new params map refills the form from its info map, or starts empty
    // when info is absent or not a map.
    val info = remember(params) { mutableStateOf(params["info"].asMap()?.let { DyInfoForm(it) } ?: DyInfoForm()) }
    // These two flags are not keyed, so they keep their values when params change.
    val isSubmitting = remember { mutableStateOf(false) }
    val isUploading = remember { mutableStateOf(false) }
    // This starts true when the prefilled form already has a gcn, so an existing company account
    // passes the photo check without a new upload.
    val hadCertificate = remember(params) { mutableStateOf(info.value.gcn.isNotBlank()) }
    // form is a snapshot for this composition. Any write to info recomposes the page with a new
    // one, and submit and the type labels read it.
    val form = getInfo(info)

    fun submit() {
        // A second tap while a submit is running is ignored. The flag itself is handed to
        // doSubmit.
        if (isSubmitting.value) return
        focusManager.clearFocus()
        Uni.hideKeyboard()
        // The first failing check wins. For example, a company form with a blank name and no photo
        // shows only the name message. A type other than 0 or 1 needs only the account.
        val missing = when {
            form.account.isBlank() -> "请输入抖音账号"
            form.type == 0 && form.name.isBlank() -> "请输入姓名"
            form.type == 0 && form.idcard.isBlank() -> "请输入身份证号"
            form.type == 1 && form.company.isBlank() -> "请输入营业执照名称"
            form.type == 1 && form.companyNo.isBlank() -> "请输入统一社会信用代码"
            form.type == 1 && !hadCertificate.value -> "请上传营业执照照片"
            else -> ""
        }
        if (missing.isNotEmpty()) {
            Uni.showToast(missing)
            return
        }
        // Nothing is sent until the user confirms, and cancelling only closes the modal.
        Uni.showModal(title = "提示", content = "确定提交吗？") { res ->
            if (res.confirm) scope.launch { doSubmit(onBack, isSubmitting, info) }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_DCDCDC))) {
        NavBar(title = "绑定抖音账号", onBackClick = onBack)
        Column(modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
            Row(
                modifier = Modifier.fillMaxWidth().height(55.dp).background(colorResource(R.color.color_FFFFFF)).padding(horizontal = 15.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = "抖音账号认证类型", modifier = Modifier.weight(1f), fontSize = displayService.getFontSize(15f).sp)
                // Switching type keeps the other type's fields in the form; only the rows shown
                // and the checks applied change.
                listOf(0 to "个人号", 1 to "企业号").forEach { (type, label) ->
                    Text(
                        text = label,
                        modifier = Modifier.padding(start = 15.dp).clickable { setInfo(info, form.copy(type = type)) },
                        color = if (form.type == type) DyInfoRed else colorResource(R.color.color_8B8B8B),
                        fontSize = displayService.getFontSize(15f).sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
            // Input rows read info again when they fire instead of using form, so each keystroke
            // copies the latest form.
            DyInfoInputRow("绑定抖音账号", form.account, "请输入抖音账号") { setInfo(info, getInfo(info).copy(account = it)) }
            if (form.type == 0) {
                DyInfoInputRow("姓名", form.name, "请输入姓名") { setInfo(info, getInfo(info).copy(name = it)) }
                DyInfoInputRow("身份证号", form.idcard, "请输入身份证号") { setInfo(info, getInfo(info).copy(idcard = it)) }
            } else {
                DyInfoInputRow("营业执照", form.company, "请输入营业执照名称") { setInfo(info, getInfo(info).copy(company = it)) }
                DyInfoInputRow("统一社会信用代码", form.companyNo, "请输入统一社会信用代码") {
                    setInfo(info, getInfo(info).copy(companyNo = it))
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(55.dp)
                        .background(colorResource(R.color.color_FFFFFF))
                        .clickable {
                            // Taps are ignored while an upload is running, so this row starts at
                            // most one upload at a time.
                            if (isUploading.value) return@clickable
                            Uni.chooseImage(count = 1) { images ->
                                val uri = images.firstOrNull().orEmpty()
                                if (uri.isNotBlank()) scope.launch { chooseAndUploadImage(isUploading, uri, info, hadCertificate) }
                            }
                        }
                        .padding(horizontal = 15.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(text = "营业执照照片", modifier = Modifier.weight(1f), fontSize = displayService.getFontSize(15f).sp)
                    // Once the certificate flag is set, the row shows gcn as a cropped 45dp
                    // thumbnail; otherwise it shows an upload prompt.
                    if (hadCertificate.value) {
                        ImageThumb(src = form.gcn, imageWidth = 45.dp, imageHeight = 45.dp, objectFit = ContentScale.Crop, modifier = Modifier.size(45.dp))
                    } else {
                        Text(text = "请上传", color = colorResource(R.color.color_8B8B8B), fontSize = displayService.getFontSize(16f).sp)
                    }
                }
            }
        }
        Box(
            modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).padding(vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.867f)
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(DyInfoRed)
                    .clickable { submit() },
                contentAlignment = Alignment.Center,
            ) {
                Text(text = "提交审核", color = Color.White, fontSize = displayService.getFontSize(18f).sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Draws a 55dp labelled row with a single-line field aligned to the end, followed by a divider.
 */
@Composable
private fun DyInfoInputRow(label: String, value: String, placeholder: String, onValueChange: (String) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().height(55.dp).background(colorResource(R.color.color_FFFFFF)).padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, fontSize = displayService.getFontSize(15f).sp)
        BasicTextField(
            value = value,
            onValueChange = { onValueChange(it.take(100)) },
            modifier = Modifier.weight(1f).padding(start = 12.dp),
            textStyle = TextStyle(fontSize = displayService.getFontSize(16f).sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End),
            singleLine = true,
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterEnd) {
                    // The placeholder shows only while the value is empty and sits in the same box
                    // as the field, so the field draws over it.
                    if (value.isEmpty()) {
                        Text(text = placeholder, color = colorResource(R.color.color_8B8B8B), fontSize = displayService.getFontSize(16f).sp)
                    }
                    inner()
                }
            },
        )
    }
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}

/**
 * setInfo replaces the whole form, so callers pass a copy with one field changed.
 */
internal fun getInfo(info: MutableState<DyInfoForm>): DyInfoForm = info.value

internal fun setInfo(info: MutableState<DyInfoForm>, value: DyInfoForm) {
    info.value = value
}

/**
 * Each flag setter replaces one Boolean state's value, which recomposes whatever reads it.
 */
internal fun setSubmitting(isSubmitting: MutableState<Boolean>, value: Boolean) {
    isSubmitting.value = value
}

internal fun setUploading(isUploading: MutableState<Boolean>, value: Boolean) {
    isUploading.value = value
}

internal fun setHadCertificate(hadCertificate: MutableState<Boolean>, value: Boolean) {
    hadCertificate.value = value
}
