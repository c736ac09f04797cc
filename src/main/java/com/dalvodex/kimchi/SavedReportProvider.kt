package com.dalvodex.kimchi

// 통화 id 로 저장된 리포트를 불러온다.
internal class SavedReportProvider(private val activity: AiTelActivity) : Function1<String, String> {
    /**
     * The argument is the call id; errors are not caught here.
     */
    override fun invoke(it: String): String = AiTel.savedReport(activity, it)
}
