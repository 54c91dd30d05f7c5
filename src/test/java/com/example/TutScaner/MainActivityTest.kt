/*
 * Runs MainActivity under Robolectric against a local ServerSocket that plays the PC side and
 * drives the screen through its label and button texts. Before each test the app is launched
 * through its launcher intent and every MediaPlayer it creates is recorded, so tone playback can
 * be checked. After each test the activity and the server are closed. Helpers connect through the
 * UI and accept the socket, wait for status text, or assert that no connection arrives within a
 * window. The tests cover line-per-barcode sending with a tone, failure without a connection,
 * clean disconnect, recovery from a stalled connect and reconnect on resume.
 */
package com.example.TutScaner

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

// The ServerSocket on 127.0.0.1:38300 stands for the PC program.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty rule is used because ActivityScenario, not the rule, starts the activity; the rule
     * only queries the composition that is showing.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * JUnit builds a new test instance per test, so each test binds a fresh server, and close()
     * frees the port for the next one.
     */
    private val server = ServerSocket(38300, 50, InetAddress.getByName("127.0.0.1"))
    private val players = mutableListOf<MediaPlayer>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun launch() {
        // Gives each media source a 60 000 ms duration, so a tone that just started still reports
        // isPlaying when it is asserted.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        // Collects every player the activity creates; a test with no successful send expects this
        // list to stay empty.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Launching by the launcher intent checks that MainActivity is the app's entry point; the
        // !! fails the test if no launcher activity exists.
        scenario = ActivityScenario.launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
    }

    @After
    fun close() {
        // Closing the scenario destroys the activity, whose onDestroy disconnects the client
        // before the server socket goes away.
        scenario.close()
        server.close()
    }

    /**
     * Querying all nodes lets the check return false while the text is absent, instead of
     * throwing, until the 5000 ms limit passes.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Passes only if accept times out; any connection arriving inside the window makes accept
     * return and the assertion fail.
     */
    private fun noConnectionWithin(millis: Int) {
        server.soTimeout = millis
        assertThrows(SocketTimeoutException::class.java) { server.accept() }
    }

    private fun connect(): Socket {
        rule.onNodeWithText("IP адрес ПК").performTextInput("127.0.0.1")
        rule.onNodeWithText("Подключить").performClick()
        // Resets the accept timeout, because noConnectionWithin may have left a shorter one on the
        // same server.
        server.soTimeout = 5000
        return server.accept().also { waitForText("Подключено") }
    }

    /**
     * performTextInput appends to the field, so the field must be empty for the code to arrive
     * unchanged.
     */
    private fun scan(code: String) = rule.onNodeWithText("Штрихкод").performTextInput(code)

    @Test
    fun launcherShowsDisconnectedScreen() {
        rule.onNodeWithText("Нет подключения").assertExists()
    }

    @Test
    fun sendsEachBarcodeAsALineAndPlaysTone() {
        // readLine only returns at a line end, so each assertion below also checks that every code
        // is sent with its own terminator.
        val lines = connect().getInputStream().bufferedReader()
        scan("4601234567890")
        rule.onNodeWithText("Отправить").performClick()
        assertEquals("4601234567890", lines.readLine())
        // The field becomes empty only on a successful send result, which is the same callback
        // that starts the tone.
        rule.waitUntil(5000) { rule.onAllNodesWithText("4601234567890").fetchSemanticsNodes().isEmpty() }
        assertTrue(players.last().isPlaying)
        scan("ABC-42")
        rule.onNodeWithText("Штрихкод").performImeAction() // Enter сканера
        // The second code arrives on the same stream, so the connection stays open across sends.
        assertEquals("ABC-42", lines.readLine())
    }

    @Test
    fun sendWithoutConnectionFails() {
        scan("4601234567890")
        rule.onNodeWithText("Отправить").performClick()
        waitForText("Не отправлено")
        assertTrue(players.isEmpty())
        // A short window is enough to check that a send with no connection did not open one.
        noConnectionWithin(500)
    }

    @Test
    fun disconnectEndsStreamWithoutReconnect() {
        val peer = connect()
        rule.onNodeWithText("Отключить").performClick()
        // Bounds the read, so a client that never closes fails the test after 5 s instead of
        // hanging it; a read of -1 means the app closed its end.
        peer.soTimeout = 5000
        assertEquals(-1, peer.getInputStream().read())
        waitForText("Нет подключения")
        noConnectionWithin(4000) // the loop would retry after 3 s
    }

    @Test
    fun newConnectionSurvivesBlockedOldConnect() {
        // 127.0.0.2's accept queue is full, so the old connect blocks until its 5 s timeout.
        val stuck = ServerSocket(38300, 1, InetAddress.getByName("127.0.0.2"))
        repeat(2) { Socket(stuck.inetAddress, 38300) }
        rule.onNodeWithText("IP адрес ПК").performTextInput("127.0.0.2")
        rule.onNodeWithText("Подключить").performClick()
        // Clears the host field found by its current text; otherwise connect() would append and
        // produce "127.0.0.2127.0.0.1".
        rule.onNodeWithText("127.0.0.2").performTextClearance()
        val peer = connect().apply { soTimeout = 3000 }
        // Waits past the stalled attempt's 5 s timeout, so its outcome lands after the new
        // connection is already up.
        Thread.sleep(5500)
        scan("1")
        rule.onNodeWithText("Отправить").performClick()
        // The code must still arrive on the new connection, so the late result of the old attempt
        // did not replace or close it.
        assertEquals("1", peer.getInputStream().bufferedReader().readLine())
        stuck.close()
    }

    @Test
    fun resumeReconnectsAtOnceAfterServerDrop() {
        // The server closes its side right after accepting, so the app sees the drop and shows the
        // disconnected status.
        connect().close()
        waitForText("Нет подключения")
        // Stepping down to STARTED and back to RESUMED makes the activity pause and resume, which
        // calls onResume again.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        server.soTimeout = 2000 // sooner than the loop's own retry after 3 s
        // Accept throws if no connection arrives within the 2000 ms timeout set above, which fails
        // the test.
        server.accept()
        waitForText("Подключено")
    }
}
