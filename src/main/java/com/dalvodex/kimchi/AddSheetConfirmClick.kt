/*
 * Handles the confirm tap on the add-booking sheet: it normalises the typed time, checks the slot
 * with Shop.why against the profile and stored bookings, then saves the booking and redraws. date
 * and item are Ref holders that the day and item pickers also write, so the values read here are
 * whatever was picked last.
 */
package com.dalvodex.kimchi

import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** + 예약 시트 `확인` 한 번 누름 — 시각을 `HH:MM` 으로 맞추고(`14` → `14:00`) 규칙을 통과하면 저장, 아니면 이유 토스트. */
internal class AddSheetConfirmClick(
    private val time: EditText,
    private val activity: ShopActivity,
    private val people: EditText?,
    private val p: JSONObject,
    private val date: Ref.ObjectRef<String>,
    private val item: Ref.ObjectRef<String>,
    private val phone: EditText,
    private val name: EditText,
    private val dlg: BottomSheetDialog,
) : (View) -> Unit {
    override fun invoke(it: View) {
        // A bare one- or two-digit hour gets ":00" appended before Shop.mins parses it, so "9" is
        // read as "9:00". Unparseable text leaves t null.
        val t = Shop.mins(time.text.toString().trim().replace(Regex("^(\\d{1,2})$"), "$1:00"))?.let { m -> Shop.hm(m) }
        if (t == null) { Toast.makeText(activity, "시각을 14:00처럼 적어 주세요", Toast.LENGTH_SHORT).show(); return }
        // A blank or non-numeric party size counts as 1, and numbers are clamped to 1..99, so
        // "150" becomes 99 and "0" becomes 1.
        val peopleN = people?.text?.toString()?.toIntOrNull()?.coerceIn(1, 99) ?: 1
        val bks = Shop.list(Shop.bookings(activity))
        // A non-null result is the reason for refusing the slot. Today and the current minute are
        // passed in so the check can compare the slot with the present.
        val whyMsg = Shop.why(p, bks, date.element, t, item.element, peopleN, Shop.today(), Shop.nowMin())
        if (whyMsg != null) { Toast.makeText(activity, "이 시간은 받을 수 없어요: $whyMsg", Toast.LENGTH_LONG).show(); return }
        // Only the digits of the phone number are kept, so "010-1234-5678" is stored as
        // "01012345678".
        val ph = phone.text.toString().filter { c -> c.isDigit() }; val nm = name.text.toString().trim()
        Shop.add(activity, ph, nm, date.element, t, peopleN, item.element, "직접", "ok")
        dlg.dismiss()
        // day is set to the booked date before paint, so the redraw shows the day that was just
        // booked.
        activity.day = date.element; activity.paint()
    }
}
