/*
 * Forwards a click on a form slot to handleSlotClick, passing every value captured at construction
 * plus the clicked view, which may be null.
 */
package com.dalvodex.kimchi

import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import kotlin.jvm.internal.Ref

class DoListActivitySlotClickListener(val text: EditText, val slot: DoForms.Slot, val activity: DoListActivity, val manager: InputMethodManager, val map: LinkedHashMap<*, *>, val set: LinkedHashSet<*>, val ref: Ref.ObjectRef<*>, val list: List<*>, val index: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        handleSlotClick(this.text, this.slot, this.activity, this.manager, this.map, this.set, ref, list, index, v)
    }
}
