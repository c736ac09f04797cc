package com.dalvodex.kimchi.tools.data

internal class DataFormatCardChg11(
    private val item : String
) : () -> String {
    /**
     * The item is used as given, so "+3%" becomes "7일 +3%".
     */
    override fun invoke(): String = "7일 "+item
}
