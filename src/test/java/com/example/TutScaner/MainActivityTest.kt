package com.example.TutScaner

import android.media.MediaPlayer
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.net.InetAddress
import java.net.InetSocketAddress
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

// The test's ServerSocket on 127.0.0.1:38300 stands for the PC program.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var server: ServerSocket
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val players = mutableListOf<MediaPlayer>()

    @Before
    fun start() {
        server = ServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 38300))
        }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        // Как лаунчер: MainActivity из манифеста
        val context = ApplicationProvider.getApplicationContext<Context>()
        scenario = ActivityScenario.launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
    }

    @After
    fun stop() {
        scenario.close()
        server.close()
    }

    private fun waitForText(text: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun connect(): Socket {
        rule.onNodeWithText("IP адрес ПК").performTextInput("127.0.0.1")
        rule.onNodeWithText("Подключить").performClick()
        server.soTimeout = 5000
        val peer = server.accept()
        waitForText("Подключено")
        return peer
    }

    @Test
    fun launcherShowsDisconnectedScreen() {
        rule.onNodeWithText("Нет подключения").assertExists()
        rule.onNodeWithText("Штрихкод").assertExists()
    }

    @Test
    fun sendsEachBarcodeAsALineAndPlaysTone() {
        val lines = connect().getInputStream().bufferedReader()
        rule.onNodeWithText("Штрихкод").performTextInput("4601234567890")
        rule.onNodeWithText("Отправить").performClick()
        assertEquals("4601234567890", lines.readLine())
        rule.waitUntil(5000) { rule.onAllNodesWithText("4601234567890").fetchSemanticsNodes().isEmpty() }
        assertTrue(players.last().isPlaying)
        // the field is cleared, so the next scan stands alone; Enter on the scanner is the IME action
        rule.onNodeWithText("Штрихкод").performTextInput("ABC-42")
        rule.onNodeWithText("Штрихкод").performImeAction()
        assertEquals("ABC-42", lines.readLine())
        rule.onNodeWithText("Подключено").assertExists()
    }

    @Test
    fun sendWithoutConnectionFails() {
        rule.onNodeWithText("Штрихкод").performTextInput("4601234567890")
        rule.onNodeWithText("Отправить").performClick()
        waitForText("Не отправлено")
        assertTrue(players.isEmpty())
        server.soTimeout = 500
        assertThrows(SocketTimeoutException::class.java) { server.accept() }
    }

    @Test
    fun disconnectEndsStreamWithoutReconnect() {
        val peer = connect()
        rule.onNodeWithText("Отключить").performClick()
        peer.soTimeout = 5000
        assertEquals(-1, peer.getInputStream().read())
        waitForText("Нет подключения")
        // автопереподключение было бы через 3 с
        server.soTimeout = 4000
        assertThrows(SocketTimeoutException::class.java) { server.accept() }
    }

    @Test
    fun resumeReconnectsAtOnceAfterServerDrop() {
        connect().close()
        waitForText("Нет подключения")
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        // the loop's own retry waits 3 s; onResume must not
        server.soTimeout = 2000
        server.accept()
        waitForText("Подключено")
    }
}
