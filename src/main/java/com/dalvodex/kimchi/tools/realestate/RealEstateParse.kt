/*
 * Parses housing-supply notice HTML and apartment trade and rent XML with regular expressions into
 * flat data classes, and formats money and area values. notices picks out each table row that
 * carries a data-pbno attribute, strips the markup from its cells with text, and reads the cells
 * by position through at. trades and rents read each item element's child tags through field.
 * Missing text becomes "" and unparseable numbers become 0. No state is shared, so the functions
 * can be called in any order.
 */
package com.dalvodex.kimchi.tools.realestate

/** 분양/실거래 응답(HTML·XML) 파싱 + 금액/면적 포맷 — 순수 함수. */
object RealEstateParse {

    data class Notice(
        val id: String, val region: String, val supply: String, val type: String,
        val name: String, val builder: String, val phone: String,
        val noticeDate: String, val receipt: String, val announce: String,
    )

    data class Trade(
        val apt: String, val dong: String, val area: Double, val floor: String,
        val price: Int, val date: String,
    )

    data class Rent(
        val apt: String, val area: Double, val floor: String,
        val deposit: Int, val monthly: Int, val date: String,
    )

    /** 공고 목록 HTML → Notice[]. */
    fun notices(html: String): List<Notice> =
        Regex("""(?is)<tr[^>]*data-pbno="(\d+)"[^>]*>(.*?)</tr>""").findAll(html).map { m ->
            val cells = Regex("""(?is)<td[^>]*>(.*?)</td>""").findAll(m.groupValues[2])
                .map { text(it.groupValues[1]) }.toList()
            /**
             * Cells map to fields by position 0 to 8, so a short row leaves the later fields "".
             */
            Notice(
                id = m.groupValues[1],
                region = cells.at(0), supply = cells.at(1), type = cells.at(2),
                name = cells.at(3), builder = cells.at(4),
                phone = cells.at(5).removePrefix("☎").trim(),
                noticeDate = cells.at(6), receipt = cells.at(7), announce = cells.at(8),
            )
        }.toList()

    /**
     * Tags become a space rather than nothing so text in neighbouring tags stays separated. Only
     * &amp; and &nbsp; are decoded.
     */
    private fun text(h: String): String =
        h.replace(Regex("(?is)<img[^>]*>"), "").replace(Regex("<[^>]+>"), " ")
            .replace("&amp;", "&").replace("&nbsp;", " ")
            .replace(Regex("\\s+"), " ").trim()

    /**
     * An index past the end gives "" instead of throwing.
     */
    private fun List<String>.at(i: Int) = if (i in indices) this[i] else ""

    /** 매매 XML → Trade[]. */
    fun trades(xml: String): List<Trade> =
        Regex("(?s)<item>(.*?)</item>").findAll(xml).map { m ->
            val it = m.groupValues[1]
            // Commas are stripped before parsing, so dealAmount "12,500" becomes 12500. Month 3
            // and day 7 become "-03-07", and a missing month gives "00".
            Trade(
                apt = it.field("aptNm"),
                dong = it.field("umdNm"),
                area = it.field("excluUseAr").toDoubleOrNull() ?: 0.0,
                floor = it.field("floor"),
                price = it.field("dealAmount").replace(",", "").toIntOrNull() ?: 0,
                date = "%s-%02d-%02d".format(
                    it.field("dealYear"),
                    it.field("dealMonth").toIntOrNull() ?: 0,
                    it.field("dealDay").toIntOrNull() ?: 0,
                ),
            )
        }.toList()

    /** 전월세 XML → Rent[]. */
    fun rents(xml: String): List<Rent> =
        Regex("(?s)<item>(.*?)</item>").findAll(xml).map { m ->
            val it = m.groupValues[1]
            Rent(
                apt = it.field("aptNm"),
                area = it.field("excluUseAr").toDoubleOrNull() ?: 0.0,
                floor = it.field("floor"),
                deposit = it.field("deposit").replace(",", "").toIntOrNull() ?: 0,
                monthly = it.field("monthlyRent").replace(",", "").toIntOrNull() ?: 0,
                date = "%s-%02d-%02d".format(
                    it.field("dealYear"),
                    it.field("dealMonth").toIntOrNull() ?: 0,
                    it.field("dealDay").toIntOrNull() ?: 0,
                ),
            )
        }.toList()

    /**
     * Returns the first match only, and the tag must have no attributes.
     */
    private fun String.field(name: String): String =
        Regex("<$name>\\s*(.*?)\\s*</$name>").find(this)?.groupValues?.get(1)?.trim() ?: ""

    /** 만원 → "12억 3,400만" / "8,500만" 등 */
    fun won(man: Int): String {
        // For example, 123400 splits into 12 and 3400, giving "12억 3,400만". 120000 gives "12억"
        // with no remainder part.
        if (man >= 10000) {
            val eok = man / 10000
            val rest = man % 10000
            return "${eok}억" + (if (rest > 0) " %,d만".format(rest) else "")
        }
        return "%,d만".format(man)
    }

    /**
     * Divides by 3.3058 m² per pyeong and rounds to one decimal, so 84.97 becomes 25.7.
     */
    fun pyeong(m2: Double): Double = Math.round(m2 / 3.3058 * 10) / 10.0
}
