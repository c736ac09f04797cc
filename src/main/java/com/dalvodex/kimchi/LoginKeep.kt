/*
 * Injects a script into a WebView that acts only on pages with a password field. The script finds
 * checkbox-like controls whose label matches keep-signed-in or auto-login wording and clicks those
 * not yet checked. It scans once right away. Then, unless window.__kkT from an earlier run is
 * still set, it rescans every 800 ms and stops after the 41st tick, so controls rendered later are
 * caught.
 */
package com.dalvodex.kimchi

import android.webkit.WebView

/**
 * 로그인 화면에서 '로그인 상태 유지'·'자동 로그인' 류의 체크박스를 찾아 자동으로 켠다.
 */
internal object LoginKeep {
    // 로그인 페이지 URL 패턴.
    val LOGIN_PAGE = Regex("login|signin|sign-in|nidlogin|auth|member/Login|/ct/login|SCR_MSB_0011", RegexOption.IGNORE_CASE)

    /**
     * Each handled element is tagged __kk so rescans never click it twice. Label text falls back
     * from the element's own text to aria-label, title, a for-linked label, an enclosing label,
     * and finally the first 40 characters of the parent's text.
     */
    private val JS = """(function(){
  var RE=/로그인\s*상태\s*유지|로그인\s*유지|자동\s*로그인|아이디\s*저장하고\s*자동|keep\s*me\s*(signed|logged)\s*in|stay\s*signed\s*in|remember\s*me/i;
  function on(){
    var hit=0;
    if(!document.querySelector('input[type=password]')) return 0;   // 로그인 화면일 때만
    document.querySelectorAll('input[type=checkbox],[role=checkbox],[role=switch],button[aria-pressed],label').forEach(function(e){
      if(e.__kk) return;
      var lab=(e.innerText||e.getAttribute('aria-label')||e.title||'').trim();
      if(!lab && e.id){ var l=document.querySelector('label[for="'+e.id+'"]'); if(l) lab=(l.innerText||'').trim(); }
      if(!lab && e.closest('label')) lab=(e.closest('label').innerText||'').trim();
      if(!lab && e.parentElement) lab=(e.parentElement.innerText||'').trim().slice(0,40);
      if(!RE.test(lab)) return;
      var box = e.tagName=='LABEL' ? (e.control || e.querySelector('input[type=checkbox]')) : e;
      var checked = box ? (box.checked===true || box.getAttribute('aria-checked')=='true' || box.getAttribute('aria-pressed')=='true') : false;
      if(e.tagName=='LABEL' && !box){ var c=e.className||''; if(/on|checked|active/i.test(c)) checked=true; }
      e.__kk=1; if(box) box.__kk=1;
      if(!checked){ try{ (e.tagName=='LABEL'?e:box).click(); hit++; }catch(x){} }
    });
    return hit;
  }
  on();
  if(window.__kkT) return 'running';
  var n=0; window.__kkT=setInterval(function(){ on(); if(++n>40){ clearInterval(window.__kkT); window.__kkT=0; } }, 800);
  return 'ok';
})()""".trimIndent()

    /**
     * Nothing runs for a null URL, the URL is not otherwise used, and evaluation errors are
     * swallowed.
     */
    fun run(w: WebView?, url: String?) { if (url != null) runCatching { w?.evaluateJavascript(JS, null) } }
}
