/*
 * Keeps the Browser's web view playing a short-video feed back to back until a deadline passes,
 * the page leaves youtube.com, or stop() is called. start() opens the page and starts a background
 * loop that injects the JS watcher every 3 seconds. The window.__kShorts guard makes repeat
 * injections only answer 'alive'. stop() clears running, which ends the loop, then pauses playback
 * on the UI thread. The @Volatile fields are shared by callers, the loop thread and the UI thread.
 */
package com.dalvodex.kimchi

// 쇼츠(Shorts) 연속 재생 자동화.
//
// m.youtube.com/shorts 웹 페이지를 열어 재생.
// JS 로 영상 끝 감지 → 버튼 클릭(없으면 scroll).
object ShortsAuto {
    @Volatile var running = false; private set
    /**
     * Absolute deadline in epoch millis, for example minutes=5 gives now+300000. The loop rereads
     * it on every pass, so a new limit takes effect without a restart.
     */
    @Volatile private var until = 0L   // 0 = 명시적으로 stop 할 때까지
    @Volatile var onState: ((Boolean) -> Unit)? = null
    /**
     * Only stop() sets this, and this object never clears it.
     */
    @Volatile var justStopped = false

    const val URL = "https://m.youtube.com/shorts"

    /**
     * Every 500 ms the page picks the visible video and resumes it if paused. It advances at most
     * once per pathname. It advances near the end or when the video wraps: for duration 30, a last
     * sample of 29.5 and a current time of 0.3 count as a restart between polls.
     */
    private val JS = """
        (function(){
          if (window.__kShorts) return 'alive';
          var last=-1, done='';
          window.__kShorts=setInterval(function(){
            var v=[].slice.call(document.querySelectorAll('video')).find(function(x){var r=x.getBoundingClientRect();return r.height>100&&r.top<innerHeight&&r.bottom>0}); if(!v||!v.duration) return;
            if(v.paused){ try{ var pr=v.play(); if(pr&&pr.catch) pr.catch(function(){}); }catch(e){} }
            var id=location.pathname, wrapped = last > v.duration-1.2 && v.currentTime < 0.8;
            last=v.currentTime;
            if(done==id) return;
            if(v.currentTime > v.duration-0.4 || wrapped){
              done=id;
              var b=[].slice.call(document.querySelectorAll('button')).find(function(x){return /^(다음 동영상|Next video|下一个视频|下一部影片|次の動画)$/.test(x.getAttribute('aria-label')||'')});
              if(b) b.click(); else { var s=document.scrollingElement; s.scrollBy(0, innerHeight); }
            }
          }, 500);
          return 'started';
        })()
    """.trimIndent()

    private val STOP = "(function(){ if(window.__kShorts){ clearInterval(window.__kShorts); window.__kShorts=null; } [].slice.call(document.querySelectorAll('video')).forEach(function(v){ try{ v.pause(); }catch(e){} }); return 'stopped' })()"

    fun start(minutes: Int): String {
        // When already running, only the deadline changes, and minutes <= 0 removes it.
        if (running) { until = if (minutes>0) System.currentTimeMillis()+minutes*60_000L else 0L
            return "이미 쇼츠를 계속 보는 중" + (if (minutes>0) "(${minutes} 분 뒤 멈춤으로 바꿈)" else ""); }
        Browser.sizeIfHidden()
        Browser.showNow()
        Browser.setAutoplay(true)
        Browser.open(URL)
        running = true
        until = if (minutes>0) System.currentTimeMillis()+minutes*60_000L else 0L
        onState?.invoke(true)
        Thread {
            // 정해진 분이 지나거나 YouTube 를 벗어나면 멈춤. 분이 0 이면 stop() 까지 계속.
            while (running) {
                // The URL is checked before the time limit, so leaving YouTube stops playback even
                // with no deadline.
                if (!Browser.currentUrl().contains("youtube.com")) { stop(); break }
                if (until > 0L && System.currentTimeMillis() > until) { stop(); break }
                // A failed evaluation is ignored so that the loop thread survives.
                runCatching { Browser.evalJs(JS) }
                Thread.sleep(3000)
            }
        }.start()
        return "쇼츠 계속 보기 시작" + (if (minutes>0) "(${minutes} 분)" else "(멈출 때까지)")
    }

    fun stop(): String {
        if (!running) return "쇼츠 계속 보기가 켜져 있지 않음"
        // running turns false first, so the loop exits at its next check.
        running = false; justStopped = true
        onState?.invoke(false)
        val web = Browser.web
        // 그 사이 다시 시작됐으면 건너뜀 — UI 스레드에서 JS 정지 + autoplay 복원.
        web?.post {
            if (!running) {
                web.evaluateJavascript(STOP, null)
                web.settings.mediaPlaybackRequiresUserGesture = true
            }
        }
        return "쇼츠 계속 보기를 멈췄음"
    }
}
