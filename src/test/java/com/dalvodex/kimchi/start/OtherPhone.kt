package com.dalvodex.kimchi.start

import android.content.Context
import android.content.ContextWrapper
import com.dalvodex.kimchi.friends.Friends
import java.lang.reflect.InvocationTargetException
import java.net.URL
import java.net.URLClassLoader

/**
 * Another phone with the same app (the host's part; RelayTest's other devices and ./start's
 * `friend:NAME`): its own copy of the app's classes (so its own Friends keys and signalling socket),
 * under prefs of its own ([tag].kimchi_prefs), pointed at the relay stand-in at [relay] as [name]; where
 * this phone has the LLM stand-in (the start), its 김치 has it too, with a key of its own.
 */
class OtherPhone(app: Context, relay: String, tag: String, name: String) {
    val ctx: Context = object : ContextWrapper(app) {
        override fun getSharedPreferences(n: String, mode: Int) = super.getSharedPreferences("$tag.$n", mode)
        override fun getApplicationContext(): Context = this
    }
    private val loader = object : URLClassLoader(arrayOf(URL(Friends::class.java.getResource("Friends.class")!!
        .toString().substringBefore("com/dalvodex/kimchi/friends/"))), Friends::class.java.classLoader) {
        override fun loadClass(n: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(n)) {
            if (!n.startsWith("com.dalvodex.kimchi.")) return super.loadClass(n, resolve)
            findLoadedClass(n) ?: runCatching { findClass(n) }.getOrElse { super.loadClass(n, resolve) }
        }
    }

    init {
        ctx.getSharedPreferences("kimchi_prefs", 0).edit()
            .putString("relay_base_url", relay).putString("user_name", name).commit()
        app.getSharedPreferences("kimchi_prefs", 0).getString("llm_base_url", null)?.let {
            ctx.getSharedPreferences("kimchi_prefs", 0).edit().putString("llm_base_url", it).commit()
            call("AiProviders", "setKey", ctx, "openai", "sk-$tag")
        }
    }

    /** Calls [fn] of the app object com.dalvodex.kimchi.[obj] in this phone's copy. */
    fun call(obj: String, fn: String, vararg args: Any?): Any? {
        val o = loader.loadClass("com.dalvodex.kimchi.$obj").getField("INSTANCE").get(null)
        val m = o.javaClass.methods.first { it.name == fn && it.parameterCount == args.size }
        return try { m.invoke(o, *args) } catch (e: InvocationTargetException) { throw e.targetException }
    }
    val id get() = call("friends.Friends", "ensureRegistered", ctx) as String
    /** This phone's friend entry (its own Friend class) for [id]. */
    fun friend(id: String): Any = (call("friends.Friends", "sync", ctx) as List<*>)
        .first { it!!.javaClass.getMethod("getId").invoke(it) == id }!!
}
