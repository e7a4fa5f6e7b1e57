/*
 * Connects to a Bluetooth device over RFCOMM in up to three attempts, trying the normal socket and
 * then an insecure channel 1 socket. Success stores the streams and state on the activity, saves
 * the address and starts listening. It then calls onConnected on the main thread, sends a first
 * command and shows a toast. Any exception counts an attempt, disconnects and waits before
 * retrying.
 */
package com.example.letsabt

import android.bluetooth.BluetoothDevice
import android.util.Log
import android.widget.Toast
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun MainActivity.connectLoop(
    device: BluetoothDevice,
    onConnected: () -> Unit,
    onError: () -> Unit
) {
    var attempts = 0
    var connected = false

    while (attempts < 3 && !connected) {
        try {
            Log.d("BT_LOG", "Attempt ${attempts + 1} to connect ${device.name}")

            // An active discovery scan is stopped first, since scanning slows connecting.
            bluetoothAdapter?.cancelDiscovery()
            delay(800)

            val uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

            // Create secure socket first
            bluetoothSocket = try {
                device.createRfcommSocketToServiceRecord(uuid)
            } catch (e: Exception) {
                // Fall back to a socket on channel 1 via reflection
                val m = device::class.java.getMethod("createRfcommSocket", Int::class.java)
                m.invoke(device, 1) as android.bluetooth.BluetoothSocket
            }

            // Try to connect, fallback to insecure on failure
            val connectResult = runCatching { bluetoothSocket?.connect() }

            // Only when the first socket's connect fails is a new insecure socket tried; if that
            // also fails, the exception lands in the catch and uses up an attempt.
            if (connectResult.isFailure) {
                Log.e("BT_LOG", "Normal connect() failed, retrying insecureRfcomm...")
                val insecureMethod =
                    device::class.java.getMethod("createInsecureRfcommSocket", Int::class.java)
                val insecureSocket =
                    insecureMethod.invoke(device, 1) as android.bluetooth.BluetoothSocket
                insecureSocket.connect()
                bluetoothSocket = insecureSocket
            }

            inputStream = bluetoothSocket?.inputStream
            outputStream = bluetoothSocket?.outputStream
            isConnected = true
            connectedDeviceName.value = device.name ?: device.address

            prefs.edit().putString("last_device", device.address).apply()
            listenForData()

            withContext(Dispatchers.Main) {
                onConnected()

                // Send an initial command right after connecting.
                sendData("?=998A198\r\n")
                Toast.makeText(this@connectLoop, "Connected to ${device.name}", Toast.LENGTH_SHORT)
                    .show()
            }

            // Reached only after every step above succeeds, which ends the loop.
            connected = true

        } catch (e: Exception) {
            // Also catches the reflection errors of the socket fallbacks, which wrap their cause.
            attempts++
            Log.e("BT_LOG", "Exception on attempt $attempts: $e")
            disconnectBluetooth()
            delay(1000)

            // onError runs once, on the third failure, right before the loop condition stops
            // retrying.
            if (attempts == 3) withContext(Dispatchers.Main) { onError() }
        }
    }
}
