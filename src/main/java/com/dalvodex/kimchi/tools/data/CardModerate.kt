package com.dalvodex.kimchi.tools.data

/**
 * Constant text shared through a single object instance.
 */
private object CardModerate : () -> String { override fun invoke() = "복용" }
