/*
 * Defines an agent tool that opens a page's photo picker so that the attached photos can be
 * supplied to it. It first checks through Attachments whether any photos are held. It then runs a
 * script in the page that clicks a matching button, or falls back to a file input. The tool
 * returns guidance text for the agent rather than confirming that the upload happened.
 */
package com.dalvodex.kimchi.tools.content

import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

class AttachPhotosTool : AgentTool {
    override val name = "attach_photos"

    override fun schema() = ToolKit.fn(name,
        "사용자가 📎 로 첨부한 사진을 지금 글쓰기 화면(블로그·카페 에디터, 인스타 새 게시물)에 넣기: 사진 버튼(또는 파일 칸)을 눌러 파일 고르기 창을 띄우면 첨부 사진이 들어간다. 첨부가 없으면 안내만 돌려준다",
        JSONObject()
            .put("button", ToolKit.s("누를 버튼 글자(기본: 사진·이미지·photo·컴퓨터에서 선택)")),
        emptyList())

    override fun label(a: JSONObject) = "🖼️ ${ToolText.t(R.string.t_lb_059)}"
    override fun run(env: ToolEnv, a: JSONObject): String {
        val count = Attachments.count()
        // A null count means no attachment holder was found, and zero means it is empty. Either
        // way the page is left untouched and only the status text is returned.
        if (count == null || count == 0) return Attachments.status()
        // A blank or missing button argument falls back to this alternation. The text is used as a
        // case-insensitive regular expression, so any user text is also read as a pattern.
        val keys = a.optString("button").ifBlank { "사진|이미지|photo|image|컴퓨터에서 선택|select from|갤러리" }
        // The script tests each candidate's text, aria-label, title and class against the pattern,
        // and skips candidates 4px wide or less. It clicks the first match, otherwise the first
        // file input. It returns 'button:' plus up to 20 characters of the label, 'file', or
        // 'none'.
        val hit = Browser.evalJs("""(function(){
            var re=new RegExp(${ContentJs.q(keys)},'i');
            var b=[].find.call(document.querySelectorAll('button,[role=button],a,label,.se-toolbar-item'),function(x){var t=(x.innerText||'')+' '+(x.getAttribute('aria-label')||'')+' '+(x.title||'')+' '+(x.className||'');return re.test(t)&&x.getBoundingClientRect().width>4});
            if(b){ b.scrollIntoView({block:'center'}); b.click(); return 'button:'+((b.innerText||b.getAttribute('aria-label')||'').trim().slice(0,20)); }
            var f=document.querySelector('input[type=file]'); if(f){ f.click(); return 'file'; }
            return 'none'; })()""")
        if (hit == "none") return "사진 버튼을 못 찾음. browser_read 로 사진 넣기 버튼 번호를 찾아 browser_click 할 것(${Attachments.status()})"
        // This blocks the calling thread so the picker has time to open before the reply goes out.
        Thread.sleep(2500)
        return "사진 넣기를 눌렀음($hit) · ${Attachments.status()}. 몇 초 뒤 browser_read 로 사진이 들어갔는지 확인하고, 파일 고르기 창이 남아 있으면 사용자에게 사진을 골라 달라고 할 것"
    }
}
