package com.dalvodex.kimchi

/** Renders one slot as "- key: value", with a placeholder when the value is blank. */
internal object SlotLine : (Pair<DoForms.Slot, String>) -> CharSequence {
    override fun invoke(pair: Pair<DoForms.Slot, String>): CharSequence {
        val (s, v) = pair
        // A blank place slot shows "(정하지 않음)"; any other blank slot shows "(비움)".
        return "- ${s.key}: ${v.ifBlank { if (s.kind == "place") "(정하지 않음)" else "(비움)" }}"
    }
}
