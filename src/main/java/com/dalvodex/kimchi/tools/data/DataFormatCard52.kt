package com.dalvodex.kimchi.tools.data

internal object DataFormatCard52 : () -> String {
    /**
     * Fixed notice text meaning "consult a pharmacist or doctor before taking"; it takes no input.
     */
    override fun invoke(): String = "복용은 약사·의사와 상의"
}
