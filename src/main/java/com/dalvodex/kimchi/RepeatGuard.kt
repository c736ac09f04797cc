package com.dalvodex.kimchi

// 같은 도구를 같은 인수로 불러 같은 결과가 연달아 나오면, 도구 결과 끝에 경고를 덧붙여
// 다른 방법으로 바꾸게 한다. 결과 해시가 직전과 다르면 횟수가 1로 다시 시작된다.
class RepeatGuard {
    private val last = HashMap<String, Pair<Int, Int>>()   // 이름+인수 → (결과 해시, 같은 결과가 연달아 나온 횟수)
    private var hits = 0       // 3회 이상 반복된 누적 횟수(takeHits가 꺼내며 0으로 되돌린다)
    fun takeHits(): Int { val h = hits; hits = 0; return h }
    fun note(name: String, args: String, result: String): String {
        // The NUL separator stops "ab"+"c" and "a"+"bc" from sharing a key.
        val key = "$name\u0000$args"
        // Only hashes are compared, so different results with equal hashes count as a repeat.
        val rh = result.hashCode()
        val prev = last[key]
        val n = if (prev != null && prev.first == rh) prev.second + 1 else 1
        last[key] = rh to n
        // Every call from the third repeat on adds one, so four identical results add 2.
        if (n >= 3) hits++
        // 두 번째(n=2)에는 방법을 바꾸라고 하고, 세 번째부터는 되풀이를 멈추고 답하라고 한다.
        return if (n < 2) "" else if (n == 2)
            "\n\n[앱 알림] 같은 방법을 다시 했지만 결과가 방금과 똑같다. 이 방법은 통하지 않는다. 다른 방법(다른 도구·다른 주소·다른 검색어)으로 바꿔라."
        else
            "\n\n[앱 알림] 같은 방법을 ${n}번 했고 결과가 계속 똑같다. 더 되풀이하지 말 것. 지금까지 실제로 확인한 것만으로 답하고, 못 한 부분은 못 했다고 말해라."
    }
}
