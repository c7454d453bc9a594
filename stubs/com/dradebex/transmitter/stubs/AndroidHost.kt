/*
 * The host's part under Robolectric (Android is the host; nothing of the app is replaced here): starts the
 * app as Android starts it (its Application, then MainActivity, composed), turns the main looper in step
 * with real time, reads and drives the composed screen through its semantics, draws it to a PNG and closes
 * the activity the way Android destroys it.
 */
package com.dradebex.transmitter.stubs

import android.app.Activity
import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import com.dradebex.transmitter.core.UiMessage
import com.dradebex.transmitter.ui.MainActivity
import com.dradebex.transmitter.ui.MainViewModel
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers

/** Activity.recreate() as the host sees it: AndroidHost relaunches the activity on its next turn. */
@Implements(Activity::class)
class HostActivity : ShadowActivity() {
    companion object {
        @Volatile
        var recreateRequested = false
    }

    @Implementation
    public override fun recreate() {
        recreateRequested = true
    }
}

class AndroidHost {
    private var controller: ActivityController<MainActivity>

    init {
        // Robolectric gives each test a new Application in one process, while the lifecycle library keeps the
        // first one in a static factory; a new process would start without it.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // The LEDs' infinite animation would keep a free-running choreographer busy for ever; frames
        // come as the looper's clock is turned.
        ShadowChoreographer.setPaused(true)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        run(300)
    }

    val activity: MainActivity get() = controller.get()
    val viewModel: MainViewModel get() = ViewModelProvider(activity)[MainViewModel::class.java]

    private val services = mutableMapOf<String, ServiceController<out Service>>()

    /**
     * Turns the main looper (and with it SystemClock) forward in step with real time, and plays the
     * system's part for services: Robolectric records startService and stopService, the host creates,
     * starts and destroys them.
     */
    fun run(ms: Long, step: Long = 50) {
        val end = System.nanoTime() + ms * 1_000_000
        while (System.nanoTime() < end) {
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            if (HostActivity.recreateRequested) {
                HostActivity.recreateRequested = false
                relaunch()
            }
            deliverServices()
        }
    }

    private fun deliverServices() {
        val app = shadowOf(activity.application)
        generateSequence { app.nextStartedService }.forEach { intent ->
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val service = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
            service.withIntent(intent).startCommand(0, 1)
        }
        generateSequence { app.nextStoppedService }.forEach { services.remove(it.component!!.className)?.destroy() }
    }

    /** Runs until the condition holds, or fails after the time given. */
    fun waitFor(what: String, ms: Long = 10_000, condition: () -> Boolean) {
        val end = System.nanoTime() + ms * 1_000_000
        while (!condition()) {
            check(System.nanoTime() < end) { "timed out waiting for $what; screen: ${texts()}" }
            run(50)
        }
    }

    /**
     * Relaunches the activity as Android does on recreate(): state saved, the old one destroyed while
     * changing configurations, the new one given the retained view models. (Robolectric's own relaunch
     * waits for a window focus that the paused choreographer does not give.)
     */
    private fun relaunch() {
        val state = Bundle()
        val old = controller.get()
        controller.saveInstanceState(state).pause().stop()
        val retained = old.onRetainNonConfigurationInstance()
        ReflectionHelpers.setField(Activity::class.java, old, "mChangingConfigurations", true)
        controller.destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java)
        shadowOf(controller.get()).setLastNonConfigurationInstance(retained)
        controller.create(state).start().restoreInstanceState(state).postCreate(state).resume().visible()
    }

    /** Destroys the activity, which clears its view model, and starts the app's activity anew. */
    fun restart() {
        close()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        run(300)
    }

    fun close() {
        services.values.forEach { it.destroy() }
        services.clear()
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun roots(): List<ViewRootForTest> = WindowManagerGlobal.getInstance().windowViews.flatMap(::composeRoots)

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun nodes(): List<SemanticsNode> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        return roots().flatMap { walk(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun SemanticsNode.text(): String =
        (config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)).joinToString(" ")

    /** The texts of the screen, one per (merged) node. */
    fun texts(): List<String> = nodes().map { it.text() }.filter { it.isNotEmpty() }

    fun shows(text: String): Boolean = texts().any { text in it }

    /** Clicks the first clickable node whose text holds the given text. */
    fun click(text: String) {
        val node = nodes().firstOrNull { text in it.text() && it.config.getOrNull(SemanticsActions.OnClick) != null }
            ?: error("nothing clickable shows \"$text\"; screen: ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        run(200)
    }

    /** Types into the text field whose label holds the given text, as the keyboard would. */
    fun type(label: String, value: String) {
        val node = nodes().firstOrNull { label in it.text() && it.config.getOrNull(SemanticsActions.SetText) != null }
            ?: error("no text field \"$label\"; screen: ${texts()}")
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        run(200)
    }

    fun text(message: UiMessage): String =
        message.raw ?: activity.getString(message.resourceId, *message.arguments.map { it ?: "" }.toTypedArray())

    fun status(): String = text(viewModel.uiState.value.statusMessage)

    fun logLines(): List<String> = viewModel.uiState.value.logs.map { "[${it.timestamp}] ${text(it.message)}" }

    fun screenshot(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
