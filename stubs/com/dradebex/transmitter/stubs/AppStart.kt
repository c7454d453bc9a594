/*
 * The start: runs the app as Android would, under Robolectric (run it inside the private network namespace,
 * see README): its Application, then MainActivity, composed. It turns the main looper in step with real
 * time for -Dstart.seconds (5 by default), saves a PNG of the screen to -Dstart.png (target/screen.png),
 * and prints the status line and the log panel's lines. It is the host's part and no more.
 */
package com.dradebex.transmitter.stubs

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1150dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        val host = AndroidHost()
        host.run((System.getProperty("start.seconds") ?: "5").toLong() * 1000)
        val png = File(System.getProperty("start.png") ?: "target/screen.png")
        host.screenshot(png)
        println("screen: ${png.absolutePath}")
        println("status: ${host.status()}")
        host.logLines().forEach { println("log: $it") }
        host.close()
    }
}
