/*
 * Builds a fixed prompt from the given names, joined with ", " into a constant template that
 * mentions youtube_videos and show_videos. str opens the text and str2 sits near its end.
 */
package com.dalvodex.kimchi

object MyFeedsVideoPrompt : (List<String>) -> String {
    override fun invoke(l: List<String>): String {
        val str = "\ub0b4\uac00 \uc88b\uc544\ud558\ub294 \uc720\ud29c\ube0c \ucc44\ub110\uc758 \uc0c8 \uc601\uc0c1\uc744 \ubcf4\uc5ec \uc918."
        val str2 = "\ub2e4\ub978 \ucc44\ub110 \uc601\uc0c1\uc740 \ub123\uc9c0 \ub9c8."
        return "$str\n- \ucc44\ub110: ${l.joinToString(", ")}\n- \ucc44\ub110\ub9c8\ub2e4 \uac00\uc7a5 \ucd5c\uadfc \uc601\uc0c1 2\uac1c\uc529 youtube_videos \ub85c \ucc3e\uc544 show_videos \uce74\ub4dc\ub85c \ubcf4\uc5ec \uc918. $str2 \ub9d0\uc740 \ud55c \uc904\ub9cc."
    }
}
