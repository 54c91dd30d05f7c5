/*
 * Keeps one TCP connection to a host on a fixed port, sends newline-terminated text lines over it,
 * and reconnects after drops. connect() starts a coroutine loop that opens the socket, publishes
 * it in the shared volatile socket and output fields, then blocks reading until the peer closes
 * it. send() writes through whatever output is currently published. disconnect() clears the
 * auto-reconnect flag and closes the socket. The callbacks usually run on the main dispatcher, but
 * disconnect() calls onDisconnected on the caller's thread.
 */
package com.example.TutScaner

import android.util.Log
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TcpClient(
    private val port: Int = 38300,
    private val onConnected: () -> Unit = {},
    private val onDisconnected: () -> Unit = {},
    private val onSendResult: (Boolean) -> Unit = {}, // успех/неудача отправки
) {
    // SupervisorJob keeps a failed send coroutine from cancelling the connect loop, which shares
    // this scope.
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var job: Job? = null

    // Используем volatile для потокобезопасности
    @Volatile
    private var socket: Socket? = null

    @Volatile
    private var output: OutputStream? = null

    // Флаги состояния
    @Volatile
    private var autoReconnect: Boolean = false

    @Volatile
    private var currentHost: String? = null

    fun connect(host: String) {
        // Сначала отключаемся, если уже подключены
        disconnect()

        currentHost = host
        autoReconnect = true

        job = scope.launch {
            connectLoop(host)
        }
    }

    private suspend fun connectLoop(host: String) = coroutineScope {
        while (isActive && autoReconnect) {
            try {
                val s = Socket()
                // The 5000 ms timeout or a refusal throws, so control goes to the outer catch.
                s.connect(InetSocketAddress(host, port), 5000)
                // A loop cancelled while connect() blocked leaves the shared socket to the newer one.
                if (!isActive) { s.close(); break }
                s.tcpNoDelay = true
                socket = s
                output = s.getOutputStream()

                Log.d("TcpClient", "Connected to $host:$port")
                withContext(Dispatchers.Main) { onConnected() }

                // Ждём пока соединение живо
                try {
                    // read() blocks until a byte arrives, the peer closes (-1) or the socket is
                    // closed elsewhere, which makes it throw.
                    while (isActive && !s.isClosed && s.getInputStream().read() != -1) {
                        // Входящие данные читаются и отбрасываются
                    }
                } catch (_: Exception) {
                }

                Log.d("TcpClient", "Disconnected")
                output = null
                socket = null
                s.close()
                withContext(Dispatchers.Main) { onDisconnected() }

            } catch (e: Exception) {
                // A cancelled loop exits quietly, and disconnect() or the newer loop handles the
                // state.
                if (!isActive) break
                Log.e("TcpClient", "Connection failed: ${e.message}")
                output = null
                socket = null
                withContext(Dispatchers.Main) { onDisconnected() }
            }

            // Пауза перед переподключением (только если разрешено и не отключены явно)
            if (autoReconnect && isActive) {
                Log.d("TcpClient", "Reconnecting in 3s...")
                // A host that refuses is retried about every 3 s, or up to 8 s when each attempt
                // waits out the 5 s timeout.
                delay(3000)
            }
        }
    }

    fun send(barcode: String) {
        scope.launch {
            // Reading output into a local once means a concurrent reset to null cannot switch
            // streams partway through the write.
            val out = output
            if (out == null) {
                Log.w("TcpClient", "Send failed: not connected")
                withContext(Dispatchers.Main) { onSendResult(false) }
                return@launch
            }

            try {
                // The trailing newline marks where each barcode ends, so "123" goes out as 4
                // bytes.
                val bytes = (barcode + "\n").toByteArray(Charsets.UTF_8)
                out.write(bytes)
                out.flush()
                Log.d("TcpClient", "Sent ${bytes.size} bytes: $barcode")
                withContext(Dispatchers.Main) { onSendResult(true) }
            } catch (e: Exception) {
                Log.e("TcpClient", "Send error", e)
                // При ошибке отправки закрываем сокет
                output = null
                // Closing the socket also breaks the loop's blocking read, so the loop runs its
                // own disconnect branch and retries after its pause.
                socket?.close()
                socket = null
                withContext(Dispatchers.Main) {
                    onSendResult(false)
                    onDisconnected()
                }
            }
        }
    }

    /**
     * Полное отключение - отключаем автоматическое переподключение
     */
    fun disconnect() {
        autoReconnect = false
        currentHost = null
        job?.cancel()
        job = null
        output = null
        // Cancelling the job does not interrupt a blocking read, but closing the socket does.
        socket?.close()
        socket = null
        // The cancelled loop cannot report the disconnect itself.
        onDisconnected()
    }

    /**
     * Принудительное переподключение
     */
    fun reconnectNow() {
        val host = currentHost ?: return
        // This proceeds only between connect() and disconnect(), since disconnect() clears both
        // values.
        if (!autoReconnect) return

        if (socket?.isConnected == true && socket?.isClosed == false) {
            // Сокет еще жив, ничего не делаем
            return
        }

        // Отменяем текущую задачу и запускаем новую
        job?.cancel()
        // The old loop may still be blocked in connect(), and its isActive check stops it from
        // taking over the shared fields.
        job = scope.launch {
            connectLoop(host)
        }
    }
}
