/*
 * Reads phone rows from the device contacts provider through the content resolver. Each function
 * checks READ_CONTACTS first and returns a plain text message instead of data when it is missing.
 * list returns filtered, deduplicated JSON. find returns raw "name: number" lines.
 */
package com.dalvodex.kimchi

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import org.json.JSONArray
import org.json.JSONObject

/**
 * 휴대폰의 연락처를 읽어 이름→전화번호를 찾아준다.
 * READ_CONTACTS 권한이 있어야 한다.
 */
object ContactsBook {

    /** 전화번호가 있는 연락처를 이름순으로 JSON 배열 문자열로. q 를 넣으면 그 글자가 든 이름에만 거른다.
     * 번호는 숫자만 남기고, 9자리 미만이거나 이미 나온 번호는 뺀다. 최대 limit 개. */
    fun list(ctx: Context, q: String, limit: Int): String {
        // This refusal is a sentence, not JSON, so callers parsing the output must expect either
        // form.
        if (ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS) !=
            PackageManager.PERMISSION_GRANTED) {
            return "연락처 권한이 없음"
        }
        val out = JSONArray()
        val seen = HashSet<String>()
        // LIKE with %q% matches any part of the name, and a blank q selects every row. Any % or _
        // inside q also works as a wildcard.
        ctx.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER),
            if (q.isBlank()) null else "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} LIKE ?",
            if (q.isBlank()) null else arrayOf("%$q%"),
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC"
        )?.use { c ->
            while (c.moveToNext() && out.length() < limit) {
                // A number such as "+82 10-1234-5678" becomes "821012345678", which has 12 digits
                // and is kept.
                val number = (c.getString(1) ?: "").filter { it.isDigit() }
                // seen.add returns false for a repeated number. Short numbers such as "112" are
                // skipped and do not count toward limit. A limit of 0 or less yields "[]".
                if (number.length >= 9 && seen.add(number)) {
                    out.put(JSONObject().put("name", c.getString(0) ?: "").put("number", number))
                }
            }
        }
        return out.toString()
    }

    fun find(ctx: Context, name: String): String {
        if (ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS) !=
            PackageManager.PERMISSION_GRANTED) {
            return "연락처 권한이 없음. 사용자에게 허용해 달라고 말할 것"
        }
        val found = StringBuilder()
        ctx.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER),
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} LIKE ?",
            arrayOf("%$name%"), null
        )?.use { c ->
            var n = 0
            // Unlike list, this returns at most 15 rows with numbers as stored, without
            // deduplication and in no requested order.
            while (c.moveToNext() && n < 15) {
                found.append("${c.getString(0)}: ${c.getString(1)}\n"); n++
            }
        }
        return if (found.isEmpty()) "(연락처에 '$name' 없음)" else found.toString()
    }
}
