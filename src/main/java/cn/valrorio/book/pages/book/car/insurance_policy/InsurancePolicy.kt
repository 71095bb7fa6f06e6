package cn.valrorio.book.pages.book.car.insurance_policy

import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger

private const val ROUTE_IMAGE_PREVIEW = "pages/common/image-preview/image-preview"

private const val API_MODIFY_COMMERCIAL_POLICY = "bill/modify/commercialInsurance/policy"
private const val API_MODIFY_COMPULSORY_POLICY = "bill/modify/compulsoryInsurance/policy"
private const val API_SHARE_POLICY = "bill/get/insurancePolicyToken"
/**
 * Ends with the query key, so a document URL is appended directly after this prefix.
 */
private const val PDF_VIEWER_PREFIX = "https://www.pdf-viewer.example/pdf/pdf.html?url="
private const val MAX_IMAGE_COUNT = 5

private val logger = Logger("BookCarInsurancePolicy")

// Entry points that forward to the shared policy page, leaving its second parameter at its default.
@Composable
fun InsurancePolicy(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCarInsurancePolicyInsurancePolicyPage(params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Same forwarding as InsurancePolicy under a second name, so both entry points open an identical
 * page and any change to one call should be made to the other.
 */
@Composable
fun InsurancePolicyPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCarInsurancePolicyInsurancePolicyPage(params, onBack = onBack, onNavigate = onNavigate)
}
