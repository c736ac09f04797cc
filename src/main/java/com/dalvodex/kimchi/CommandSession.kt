package com.dalvodex.kimchi

/**
 * 명령 하나가 전화기(기기)를 쓰는 동안 쥐는 자리. 한 번에 한 명령만 쥘 수 있다.
 *
 * [run] 안에서 도는 코드는 [requirePhone] 으로 그 스레드에 묶인 세션이 자리를 잡게 하고,
 * [onPhone]·[bound] 로 지금 세션과 그 자리 상태를 본다.
 */
class CommandSession(private val stopped: () -> Boolean = { false }) {

    companion object {
        /**
         * One fair permit shared by every session: only one command holds the phone, and waiters
         * get it in arrival order.
         */
        private val phone = java.util.concurrent.Semaphore(1, true)
        /**
         * Set only inside run; on other threads requirePhone does nothing and bound is null.
         */
        private val current = java.lang.ThreadLocal<CommandSession?>()

        /** 액션이 손을 대기 직전에 부른다. 이 스레드에 묶인 세션이 있을 때만 기다린다. */
        fun requirePhone() { current.get()?.acquire() }

        val onPhone: Boolean get() = current.get()?.ownsPhone == true
        val bound: CommandSession? get() = current.get()
    }

    @Volatile var ownsPhone: Boolean = false
        private set

    @Throws(InterruptedException::class)
    fun tryAcquire(): Boolean {
        // Never blocks and never takes a second permit; when stopped it takes none.
        if (!ownsPhone && !stopped()) ownsPhone = phone.tryAcquire(0, java.util.concurrent.TimeUnit.MILLISECONDS)
        return ownsPhone
    }

    /** 멈출 수 있게 200ms 씩 나눠 기다린다. 명령이 멈추면 InterruptedException 을 던진다. */
    fun acquire() {
        while (!ownsPhone) {
            if (stopped()) throw InterruptedException("Command stopped")
            // Waiting in 200ms slices lets a stop be noticed within about 200ms.
            ownsPhone = phone.tryAcquire(200, java.util.concurrent.TimeUnit.MILLISECONDS)
        }
        // The permit is still held here, so release is still needed after this throws.
        if (stopped()) throw InterruptedException("Command stopped")
    }

    fun <T> run(block: () -> T): T {
        current.set(this)
        // The binding is cleared even if block throws; the permit is kept until release.
        return try { block() } finally { current.remove() }
    }

    fun release() {
        // The guard lets release be called more than once while giving back the permit only once.
        if (ownsPhone) {
            ownsPhone = false
            phone.release()
        }
    }

    var publishAllowance: Int = 0
}
