/*
 * Loads templates of one layout type in two stages on the IO dispatcher. Local templates are
 * filtered and posted at once. Cloud templates fetched within a time limit are then filtered and
 * appended unless their pid is already present locally, and the combined list is posted.
 */
package com.bravonex.app.release.editpagetemplate.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bravonex.app.release.gridtemplate.util.isValidTemplate
import com.bravonex.baselib.sns.data.SnsTemplateParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.launch

/**
 * ViewModel：加载排版模板数据，通过 LiveData 供 UI 层观察。
 */
class LayoutTemplateViewModel : ViewModel() {

    /**
     * 加载的模板数据。
     *
     * 加载流程：
     * 1. 先加载本地二编模板并发布出去
     * 2. 再去尝试加载云端新的模板数据到 List 去
     * 3. 加载完毕后，合并本地和云端的，最终显示出去
     */
    val templateLiveData = MutableLiveData<ArrayList<TemplateData>>()

    /**
     * 获取模板数据。
     *
     * @param type 模板类型，只保留类型相符的模板
     */
    fun getTemplateData(type: Int, isFolding: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            val localTemplates = collectMatchingTemplates(
                LayoutTemplateRepository.getTemplateData(),
                type,
            )
            templateLiveData.postValue(localTemplates)

            // Waits at most 3000 ms; on timeout or a failed request this is null, so the merged
            // list equals the local list.
            val cloudTemplates = withTimeoutOrNull(3000) {
                LayoutTemplateRepository.getTemplateList()
                    ?.templateDataList
            }

            val serverFiltered = collectMatchingTemplates(cloudTemplates, type)

            val merged = ArrayList<TemplateData>().apply {
                addAll(localTemplates)
                // Local entries win on pid clashes: local pids 1,2 plus cloud pids 2,3 give 1,2,3,
                // keeping the local 2. Duplicates within the cloud list itself stay.
                addAll(serverFiltered.filter { !containsPid(localTemplates, it.pid) })
            }

            // postValue keeps only the latest pending value, so if both posts arrive before the
            // main thread runs, observers see just this list.
            templateLiveData.postValue(merged)
        }
    }

    /**
     * A null source yields an empty list. Items are changed in place, including the repository's
     * shared cached items.
     */
    private fun collectMatchingTemplates(
        source: ArrayList<TemplateData>?,
        targetType: Int,
    ): ArrayList<TemplateData> {
        val result = ArrayList<TemplateData>()
        source?.forEach { item ->
            val info = SnsTemplateParser.parse(item.templateInfoJson, item.templateUrl)
            // Templates that fail to parse or are not valid templates are dropped
            // whatever their type. gridTemplateInfo is set before the type check, so non-matching
            // items are still updated.
            if (info != null && isValidTemplate(info)) {
                item.gridTemplateInfo = info
                if (info.type == targetType) {
                    result.add(item)
                }
            }
        }
        return result
    }

    private fun containsPid(list: ArrayList<TemplateData>?, pid: Long): Boolean =
        list?.any { it.pid == pid } == true
}
