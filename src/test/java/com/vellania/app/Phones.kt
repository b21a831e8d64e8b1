package com.vellania.app

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.vellania.app.link.LinkManager
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** A second phone in the same JVM: the application, with preferences of its own. */
class PhoneContext(private val tag: String) : ContextWrapper(ApplicationProvider.getApplicationContext()) {
    override fun getApplicationContext(): Context = this
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        baseContext.getSharedPreferences("$tag-$name", mode)
}

/** Starts MainActivity as the launcher does; returns it with its view model. */
fun launchMain(): Pair<ActivityScenario<MainActivity>, MainViewModel> {
    // The view-model factory is a process-wide singleton that would keep an earlier test's
    // Application; a phone has one Application per process.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    lateinit var vm: MainViewModel
    scenario.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
    return scenario to vm
}

/** Runs the main looper in step with real time until [cond] holds. */
fun waitFor(timeoutMs: Long = 15_000, what: String = "condition", cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS)
        Thread.sleep(20)
    }
}

/** Every value the flow emits from now on. */
fun <T> Flow<T>.collected(): MutableList<T> {
    val list = Collections.synchronizedList(mutableListOf<T>())
    CoroutineScope(Dispatchers.Unconfined).launch { collect { list += it } }
    return list
}

/** Every message the link manager emits from now on. */
fun LinkManager.messages(): MutableList<String> = events.collected()
