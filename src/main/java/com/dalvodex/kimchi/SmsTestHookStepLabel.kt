/*
 * Turns one step into a status line: URLs open quietly, other text goes to Browser.tab, then the
 * current tab list follows.
 */
package com.dalvodex.kimchi

private object SmsTestHookStepLabel : (String) -> CharSequence {
    override fun invoke(step: String): CharSequence {
        // A null or empty result from Browser.tab is shown as "됨".
        val where = if (step.startsWith("http")) {
            Browser.openQuiet(step)
            "열림"
        } else Browser.tab(step).orEmpty().ifEmpty { "됨" }
        return "$step → $where · ${Browser.tabsLine().trim().ifEmpty { "(탭 1개)" }}"
    }
}
