package cn.valrorio.discover.pages.discover.citywide.citywide.components.cars

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.services.CitywideCarParam
import cn.valrorio.discover.services.getCitywideService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 加载数据的函数 */
private suspend fun loadData(
    pagedListDataSource: SmoothPagedListDataSource<CitywideCarRow>,
    param: MutableState<CitywideCarParam>,
    loadingRef: MutableState<Boolean>,
    lastParamRef: MutableState<CitywideCarParam?>,
    searchParameter: MutableState<CitywideCarParam>,
    data: MutableState<List<CitywideCarRow>>,
    noCar: MutableState<Boolean>,
    condition: MutableState<Map<String, List<String>>>,
    funcAuth: Boolean,
    scope: CoroutineScope,
    type: String,
    newParam: CitywideCarParam = param.value,
) {
    // While a load is running, only a "reload" is queued, as its parameters reset to page 1; later
    // calls replace earlier ones, and other types are dropped.
    if (loadingRef.value) {
        if (type == "reload") {
            lastParamRef.value = newParam.copy(
                page = 1,
            )
        }
        return // 如果正在加载数据，则直接返回，不重复加载
    }

    loadingRef.value = true
    // 构造请求参数
    val requestParam = newParam.copy(
        userId = getUserService().runtimeUserId,
        pageSize = 10,
        page = 1,
    )

    // 更新搜索参数
    searchParameter.value = requestParam
    // 更新加载基础参数
    param.value = requestParam

    // 数据初始化提示
    if (type == "refresh") {
        // A refresh keeps the current items shown until the new first page arrives; other types
        // clear the list at once.
        pagedListDataSource.beginFirstPage()
    } else {
        pagedListDataSource.restoreCached(listOf())
        data.value = listOf()
    }
    noCar.value = false

    try {
        // 队列执行数据加载
        val response = getCitywideService().getCars(
            requestParam
        )

        // 已有待处理的新参数时丢弃本次结果
        if (lastParamRef.value != null) return

        // A null response leaves the list empty and noCar false; the finally block still runs.
        if (response == null) {
            return
        }
        
        // An empty condition map keeps the previous filter options.
        if (response.condition.isNotEmpty()) {
            condition.value = response.condition
        }

        val smoothPage = toSmoothPage(
            funcAuth = funcAuth,
            response = response,
            page = 1,
        )
        pagedListDataSource.initialize(
            page = smoothPage,
        )
        data.value = smoothPage.items
        noCar.value = smoothPage.lastPage
    } finally {
        // 队列加载完成后的处理
        loadingRef.value = false
        
        // Cleared before relaunching, so the queued reload does not discard its own result when it
        // checks this after fetching.
        lastParamRef.value?.let { newParam ->
            lastParamRef.value = null
            scope.launch {
                loadData(
                    pagedListDataSource = pagedListDataSource,
                    param = param,
                    loadingRef = loadingRef,
                    lastParamRef = lastParamRef,
                    searchParameter = searchParameter,
                    data = data,
                    noCar = noCar,
                    condition = condition,
                    funcAuth = funcAuth,
                    scope = scope,
                    type = "reload",
                    newParam = newParam,
                )
            }
        }
    }
}


private fun refreshCars(
    scope: CoroutineScope,
    loadingRef: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    searchParameter: MutableState<CitywideCarParam>,
    pagedListDataSource: SmoothPagedListDataSource<CitywideCarRow>,
    lastParamRef: MutableState<CitywideCarParam?>,
    pagingParam: MutableState<CitywideCarParam>,
    data: MutableState<List<CitywideCarRow>>,
    noCar: MutableState<Boolean>,
    condition: MutableState<Map<String, List<String>>>,
    funcAuth: Boolean,
) {


    // Both flags are checked because loadingRef is set only once the launched coroutine runs;
    // loading covers the gap in between.
    if (loadingRef.value || loading.value) {
        return // 如果正在加载数据，则直接返回，不重复加载
    }

    
    // Set before launching so a second call made before the coroutine starts is rejected.
    loading.value = true
    scope.launch {
        try {
            loadData(
                pagedListDataSource = pagedListDataSource,
                param = searchParameter,
                loadingRef = loadingRef,
                lastParamRef = lastParamRef,
                searchParameter = pagingParam,
                data = data,
                noCar = noCar,
                condition = condition,
                funcAuth = funcAuth,
                scope = scope,
                type = "refresh",
                newParam = searchParameter.value.copy(page = 1),
            )
        } finally {
            // 队列完成后的处理
            loading.value = false
        }
    }
}




/**
 * 检查身份提示框
 */
private fun check(
    funcAuth: Boolean,
    go: (url: String, params: Map<String, Any?>) -> Unit
): Boolean {
    Uni.hideKeyboard()

    if (!funcAuth) {
        Uni.showModal(
            content = "您暂未实名认证！无法使用该功能",
            confirmText = "去认证",
            cancelText = "取消",
            
            success = success@{ res ->
                if (res.confirm) {
                    go("pages/payment/idcard/idcard", mapOf())
                }
                return@success
            },
        )
        // Returns false at once; navigation happens later, and only if the dialog is confirmed.
        return false
    }

    
    return true
}
