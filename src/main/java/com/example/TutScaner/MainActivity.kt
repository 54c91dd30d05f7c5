/*
 * Shows a screen for entering a PC host address, connecting or disconnecting a TcpClient, seeing
 * the connection status and sending typed or scanned barcodes through that client. The client's
 * callbacks write into Compose state fields, and the setContent tree reads those fields, so every
 * callback redraws the status, error text or barcode field. A successful send plays a tone and
 * clears the barcode, while a failed one keeps the code and shows an error. The client is built
 * first in onCreate because the UI, onResume and onDestroy all call it; each resume asks it to
 * reconnect and destruction disconnects it.
 */
package com.example.TutScaner

import android.media.MediaPlayer
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.example.TutScaner.ui.theme.WBPscanerTheme

class MainActivity : ComponentActivity() {
    /**
     * Assigned at the start of onCreate; onResume and onDestroy run after onCreate, so they always
     * find it set.
     */
    private lateinit var client: TcpClient

    /**
     * These delegates are observable state: the composable reads them, so any write from a client
     * callback triggers recomposition.
     */
    private var host by mutableStateOf("")
    private var barcode by mutableStateOf("")
    private var connected by mutableStateOf(false)
    /**
     * Set to the negation of each send result, so one later successful send hides the error again.
     */
    private var sendFailed by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Callbacks only update screen state; connecting and sending are left to the client.
        client = TcpClient(
            onConnected = { connected = true },
            onDisconnected = { connected = false },
            onSendResult = { ok ->
                sendFailed = !ok
                if (ok) {
                    // Звук успешной отправки
                    MediaPlayer.create(this, R.raw.tone)?.apply {
                        // A new player is created for each successful send and releases itself
                        // once the tone ends, so players are not left open.
                        setOnCompletionListener { it.release() }
                        start()
                    }
                    // Only cleared on success, so after a failure the same code stays in the field
                    // and can be resent.
                    barcode = ""
                }
            },
        )
        setContent {
            WBPscanerTheme {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    Column(Modifier.padding(16.dp)) {
                        OutlinedTextField(
                            value = host,
                            onValueChange = { host = it },
                            label = { Text("IP адрес ПК") },
                            singleLine = true,
                        )
                        Row {
                            // Connects to whatever text is in the host field at click time; no
                            // check is made here.
                            Button(onClick = { client.connect(host) }) { Text("Подключить") }
                            Button(onClick = { client.disconnect() }) { Text("Отключить") }
                        }
                        Text(if (connected) "Подключено" else "Нет подключения")
                        // Сканер-клавиатура вводит код и нажимает Enter
                        OutlinedTextField(
                            value = barcode,
                            onValueChange = { barcode = it },
                            label = { Text("Штрихкод") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                            keyboardActions = KeyboardActions(onSend = { client.send(barcode) }),
                        )
                        // Same action as the keyboard Send key above, so a button click and a
                        // scanner's Enter both send the current field text.
                        Button(onClick = { client.send(barcode) }) { Text("Отправить") }
                        if (sendFailed) Text("Не отправлено", color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one right after onCreate.
        client.reconnectNow()
    }

    override fun onDestroy() {
        // Disconnects before the superclass tears down the activity.
        client.disconnect()
        super.onDestroy()
    }
}
