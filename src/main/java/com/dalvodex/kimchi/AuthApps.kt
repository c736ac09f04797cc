package com.dalvodex.kimchi

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * 본인인증·간편결제 등 외부 앱으로 넘겨야 하는 링크를 식별하고 연다.
 */
object AuthApps {

    // 인식할 앱 패키지.
    val PACKAGES = setOf(
        "com.kakao.talk",                 // 카카오톡
        "com.nhn.android.search",         // 네이버앱
        "com.sktelecom.tauth",            // SKT PASS
        "com.kt.ktauth",
        "com.lguplus.smartotp",
        "viva.republica.toss",            // 토스
        "com.nhnent.payapp",              // Payco
        "com.samsung.android.samsungpass",// Samsung Pass
        "com.kbstar.kbbank",              // KB스타뱅킹
        "com.shinhan.sbanking",           // 신한 SOL
        "com.kebhana.hanapush",
        "nh.smart.banking",
        "com.wooribank.smart.npib",
        "com.kakaobank.channel",          // 카카오뱅크
        "com.rainist.banksalad2",         // 뱅크샐러드
        "kr.go.nts.android"               // 국세청 손택스
    )

    // scheme만으로 오는 링크용.
    val SCHEMES = setOf(
        "kakaotalk", "naversearchapp", "naversearchthirdlogin",
        "supertoss", "tauthlink", "ktauthexternalcall",
        "upluscorporation", "payco", "samsungpass"
    )

    /** 이 URL이 외부 인증 앱으로 보내야 하는 링크인지. */
    fun isAuthLink(url: String): Boolean {
        // A URL without ':' yields the whole string as its scheme, so it matches only if it equals
        // a listed scheme.
        val scheme = url.substringBefore(':').lowercase()
        if (scheme in SCHEMES) return true
        if (scheme != "intent") return false
        // intent:#Intent;...;package=X;scheme=Y;end — 목록의 패키지나 scheme을
        // 실어 나르면 인증 링크로 본다.
        val pkg = Regex("[;#]package=([A-Za-z0-9._]+)").find(url)?.groupValues?.get(1)
        // Only the scheme is lowercased. The package name is compared case-sensitively.
        val sc = Regex("[;#]scheme=([A-Za-z0-9.+-]+)").find(url)?.groupValues?.get(1)?.lowercase()
        return (pkg != null && pkg in PACKAGES) || (sc != null && sc in SCHEMES)
    }

    /**
     * 인증 링크면 외부 앱으로 열고, 열지 못하면 패키지가 있을 때 마켓으로 보낸다.
     * 인증 링크로 처리했으면 true.
     */
    fun open(ctx: Context?, url: String): Boolean {
        if (ctx == null || !isAuthLink(url)) return false
        val scheme = url.substringBefore(':').lowercase()
        val intent = runCatching {
            // If parseUri throws, the result is false, so the caller keeps handling the URL
            // itself.
            if (scheme == "intent") Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            else Intent(Intent.ACTION_VIEW, Uri.parse(url))
        }.getOrNull() ?: return false
        // 명시 컴포넌트·셀렉터를 지우고 브라우저에서 열 수 있는 대상으로만
        // 제한해 새 태스크로 연다.
        intent.component = null
        // With component and selector cleared, only intent filters resolve the target. BROWSABLE
        // then limits it to activities that accept browser links.
        intent.selector = null
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val launched = runCatching {
            ctx.startActivity(intent); true
        }.getOrDefault(false)
        if (!launched) {
            // 패키지가 있으면 마켓으로 보낸다.
            val pkg = intent.`package` ?: return true
            runCatching {
                ctx.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
        // Also true when the market launch fails.
        return true
    }
}
