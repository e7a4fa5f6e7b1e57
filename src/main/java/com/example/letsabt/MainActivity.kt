/*
 * Connects to a paired Bluetooth device over a socket, sends fixed text commands and shows values
 * parsed from CRLF-terminated replies, all inside one Compose activity. Startup requests
 * permissions, checks that Bluetooth is on, reads the bonded devices and tries to reconnect to the
 * address stored under last_device. The permission callback repeats those last three steps once
 * access is granted. The socket, its streams and isConnected are shared fields: listenForData
 * reads while isConnected is true, and disconnectBluetooth closes them and clears the
 * per-connection state. Parsed results go into Compose state, so showDeviceList and parsedData
 * decide which screen and which values are drawn.
 */
package com.example.letsabt

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    /**
     * Lazy, so the system service is looked up on first use; a null manager makes the adapter null
     * too, which ensureBluetoothEnabled reports as unsupported.
     */
    private val bluetoothManager: BluetoothManager? by lazy {
        getSystemService(BluetoothManager::class.java)
    }
    val bluetoothAdapter: BluetoothAdapter? by lazy {
        bluetoothManager?.adapter
    }

    /**
     * Shared connection state: listenForData reads inputStream, sendData writes outputStream, and
     * disconnectBluetooth closes all three and sets isConnected to false.
     */
    var bluetoothSocket: BluetoothSocket? = null
    var inputStream: InputStream? = null
    var outputStream: OutputStream? = null
    /**
     * A plain field rather than Compose state; the read loop checks it once per pass, so clearing
     * it stops the loop after its current read returns.
     */
    var isConnected = false

    val receivedData = mutableStateOf("")
    val parsedData = mutableStateOf<ParsedData?>(null)
    /**
     * Shown as the top bar title of the connected screen and emptied on disconnect.
     */
    var connectedDeviceName = mutableStateOf("")

    /**
     * ID and SN from the last ID message, kept so that later status messages, which carry no SN,
     * can still fill both fields; both are emptied on disconnect.
     */
    private var savedID = mutableStateOf("")
    private var savedSN = mutableStateOf("")

    /**
     * Chooses between the paired-device list and the command screen in BluetoothApp; it starts
     * true, a successful connect sets it false, and Back sets it true again.
     */
    private var showDeviceList by mutableStateOf(true)
    /**
     * Compose state, so each refresh redraws DeviceListScreen with the new list.
     */
    private var pairedDevices by mutableStateOf<List<BluetoothDevice>>(emptyList())

    /**
     * The same preferences file holds last_device, the address that tryReconnectLastDevice looks
     * for among the bonded devices.
     */
    val prefs: SharedPreferences by lazy {
        getSharedPreferences("letsabt_prefs", Context.MODE_PRIVATE)
    }

    // ----- ACTIVITY RESULT LAUNCHER FOR PERMISSIONS -----
    private val requestBtPermission = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        // results: Map<String, Boolean> where key -> permission name, value -> granted?
        val allGranted = results.all { it.value }
        // An empty result map also counts as all granted, because all() is true when there are no
        // entries.
        if (allGranted) {
            Log.d("BT_LOG", "Permissions granted")
            ensureBluetoothEnabled()
            refreshDeviceList()
            tryReconnectLastDevice()
        } else {
            Log.w("BT_LOG", "Permissions not granted: $results")
            Toast.makeText(this, "Bluetooth permission required", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("BT_LOG", "onCreate")

        // The request is asynchronous, so the three calls that follow run with whatever permission
        // is already held; on a first launch they usually do little, and the callback repeats them
        // after the grant.
        requestBluetoothPermission()
        ensureBluetoothEnabled()
        refreshDeviceList()
        tryReconnectLastDevice()

        // setContent comes after the startup calls, so the first frame already shows any paired
        // devices that could be read.
        setContent { BluetoothApp() }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("BT_LOG", "onDestroy - disconnecting")
        // Closing the streams and socket here also makes a blocked read in listenForData fail with
        // an IOException, which ends that loop.
        disconnectBluetooth()
    }

    // ----- PERMISSION REQUEST (SDK-aware) -----
    private fun requestBluetoothPermission() {
        Log.d("BT_LOG", "requestBluetoothPermission - SDK ${Build.VERSION.SDK_INT}")
        // From Android 12 the Bluetooth runtime permissions are requested; on older versions the
        // location permissions are requested instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestBtPermission.launch(
                arrayOf(
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN
                )
            )
        } else {
            requestBtPermission.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        }
    }

    private fun ensureBluetoothEnabled() {
        if (bluetoothAdapter == null) {
            Log.e("BT_LOG", "Bluetooth not supported")
            Toast.makeText(this, "Bluetooth not supported on this device", Toast.LENGTH_LONG).show()
            return
        }
        // The enable request is only shown to the user; nothing here waits for the answer, so the
        // device list and reconnect steps can run while Bluetooth is still off.
        if (!bluetoothAdapter!!.isEnabled) {
            // On Android 12+ the request needs BLUETOOTH_CONNECT, so without it the permission
            // callback makes the request once permission is granted.
            if (!hasBtPermission()) return
            Log.d("BT_LOG", "Requesting user to enable Bluetooth")
            val enableIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivity(enableIntent)
        } else {
            Log.d("BT_LOG", "Bluetooth already enabled")
        }
    }

    // ----- UTILITY: check runtime permission for SDK >= S -----
    private fun hasBtPermission(): Boolean {
        // Below Android 12 this always returns true, and the location permissions requested there
        // are not checked.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
                    android.content.pm.PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) ==
                    android.content.pm.PackageManager.PERMISSION_GRANTED
        } else true
    }

    // ----- PAIRED DEVICES -----
    private fun refreshDeviceList() {
        Log.d("BT_LOG", "Refreshing paired device list")

        // Whatever happens, the list ends up non-null: no permission, a null adapter, a null set
        // or a SecurityException all give an empty list, and the device screen then shows only its
        // top bar.
        pairedDevices = if (!hasBtPermission()) {
            Log.w("BT_LOG", "No BT permission to read bonded devices")
            emptyList()
        } else {
            try {
                bluetoothAdapter?.bondedDevices?.toList() ?: emptyList()
            } catch (se: SecurityException) {
                Log.e("BT_LOG", "SecurityException while reading bonded devices", se)
                emptyList()
            }
        }
        Log.d("BT_LOG", "Paired count: ${pairedDevices.size}")
    }

    // ----- CONNECT -----
    @SuppressLint("MissingPermission")
    private fun connectToDevice(device: BluetoothDevice, onConnected: () -> Unit, onError: () -> Unit) {
        // On this path neither callback runs, and the later permission callback reconnects only
        // the saved last device, not the one passed here.
        if (!hasBtPermission()) {
            requestBluetoothPermission()
            return
        }
        // connectLoop (ConnectLoop.kt) retries, falls back to the insecure socket, saves the address
        // for tryReconnectLastDevice, starts the read loop and sends the first command.
        CoroutineScope(Dispatchers.IO).launch {
            connectLoop(device, onConnected, onError)
        }
    }

    /**
     * The finally block always resets the connection fields, even when a close throws. parsedData
     * and the last_device preference are kept, so the old values stay on screen and the device
     * remains the reconnect target.
     */
    fun disconnectBluetooth() {
        Log.d("BT_LOG", "disconnectBluetooth called")
        try {
            inputStream?.close()
            outputStream?.close()
            bluetoothSocket?.close()
        } catch (e: IOException) {
            Log.w("BT_LOG", "IOException while closing streams/socket", e)
        } finally {
            isConnected = false
            connectedDeviceName.value = ""
            savedID.value = ""
            savedSN.value = ""
        }
    }

    fun sendData(data: String) {
        try {
            // toByteArray uses the platform default charset. The write happens on the caller's
            // thread, which for CommandButton is the main thread. With no open stream, nothing is
            // written.
            outputStream?.write(data.toByteArray())
            Log.d("BT_LOG", "Sent data -> $data")
        } catch (e: IOException) {
            Log.e("BT_LOG", "Failed to send data", e)
        }
    }

    private fun tryReconnectLastDevice() {
        // An empty stored string is handled the same way as a missing key.
        val lastAddress = prefs.getString("last_device", null)
        if (!lastAddress.isNullOrEmpty()) {
            Log.d("BT_LOG", "Trying reconnect to last device: $lastAddress")
            // Only the bonded devices that refreshDeviceList has just read are searched, so a last
            // device that is no longer bonded is skipped. Without permission that list is empty,
            // and the permission callback reconnects.
            val device = pairedDevices.firstOrNull { it.address == lastAddress }
            device?.let {
                connectToDevice(it, onConnected = {
                    showDeviceList = false
                }, onError = {
                    Log.d("BT_LOG", "Reconnect failed")
                })
            } ?: Log.d("BT_LOG", "Last device not currently bonded/found")
        } else {
            Log.d("BT_LOG", "No last_device in prefs")
        }
    }

    // ----- LISTEN FOR DATA LOOP -----
    fun listenForData() {
        CoroutineScope(Dispatchers.IO).launch {
            // A single read returns at most 1024 bytes, so one message can arrive over several
            // reads; the StringBuilder keeps the unfinished tail between them.
            val buffer = ByteArray(1024)
            var collected = StringBuilder()
            try {
                while (isConnected) {
                    // A null stream gives -1, and a count that is not positive adds nothing; the
                    // loop then checks isConnected again.
                    val count = inputStream?.read(buffer) ?: -1
                    if (count > 0) {
                        // The bytes are decoded with the platform default charset, only up to
                        // count, so stale bytes from earlier reads are never included.
                        val part = String(buffer, 0, count)
                        Log.d("BT_LOG", "Received raw -> $part")
                        collected.append(part)
                        // Messages end with CRLF. Each complete one is trimmed and handed on, and the
                        // delete removes the text plus both terminator characters. For example,
                        // "ab\r\ncd\r\nef" hands "ab" and "cd" on and keeps "ef" for the next read.
                        while (collected.contains("\r\n")) {
                            val end = collected.indexOf("\r\n")
                            val fullMsg = collected.substring(0, end).trim()
                            collected.delete(0, end + 2)
                            // publishFullString writes Compose state, so it runs on the main
                            // thread.
                            withContext(Dispatchers.Main) {
                                publishFullString(fullMsg)
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                // This is the normal way the loop ends when the socket is closed during a blocking
                // read.
                Log.e("BT_LOG", "IOException in listenForData - stopping loop", e)
            } catch (e: Exception) {
                // Any other exception, including one thrown while handling a message, also ends
                // the loop; the connection fields stay as they were.
                Log.e("BT_LOG", "Exception in listenForData", e)
            } finally {
                Log.d("BT_LOG", "listenForData loop ended")
            }
        }
    }

    // ----- DATA HANDLER -----
    fun handleIncomingData(raw: String) {
        Log.d("BT_LOG", "handleIncomingData -> $raw")
        // Only messages starting with !# are parsed; everything else is logged and dropped,
        // leaving parsedData as it was.
        if (!raw.startsWith("!#")) {
            Log.d("BT_LOG", "Data doesn't start with !# - ignoring or forward: $raw")
            return
        }
        val clean = raw.removePrefix("!#")
        when {
            // Three digits, then A, then uppercase letters or digits. A message containing ^ can
            // never match this pattern, so it always falls through to the status branch.
            clean.matches(Regex("\\d{3}A[0-9A-Z]+")) -> {
                val idPart = clean.substringBefore("A")
                // Example: "123AX4567YZ" gives the ID "123"; the text after the first A is
                // "X4567YZ", which is longer than 3, so its first character and last two are
                // dropped, giving the SN "4567". Text of 3 characters or fewer is kept whole.
                val snPart = clean.substringAfter("A").let { if (it.length > 3) it.drop(1).dropLast(2) else it }
                savedID.value = idPart
                savedSN.value = snPart
                parsedData.value = ParsedData(id = idPart, sn = snPart)
                Log.d("BT_LOG", "Parsed ID/SN: ID=$idPart SN=$snPart")
            }
            clean.contains("^") -> {
                val parts = clean.split("^")
                // Eleven or more fields are required, and any fields after the eleventh are
                // ignored. With fewer, the message is only logged and the shown values stay
                // unchanged.
                if (parts.size >= 11) {
                    val id = if (savedID.value.isNotEmpty()) savedID.value else parts[0].take(3)
                    // Example: a first field of "123A0125" loses its first four characters to
                    // become "0125"; any A is removed and leading zeros are stripped, giving
                    // "125", which is shown as "125 V".
                    val vbatClean = parts[0].drop(4).replace("A", "").replaceFirst(Regex("^0+"), "")
                    // The arguments are positional, in the order of ParsedData's constructor:
                    // parts[4] becomes lamp, parts[5] onDuration, the text with HOURS dim,
                    // parts[7] adc, the text with V vcc, parts[9] batt and parts[10] duty.
                    parsedData.value = ParsedData(
                        id, savedSN.value, "$vbatClean V", "${parts[1]} V",
                        "${parts[2]} °C", "${parts[3]} °C",
                        parts[4], parts[5], "${parts[6]} HOURS", parts[7],
                        "${parts[8]} V", parts[9], parts[10]
                    )
                    Log.d("BT_LOG", "Parsed status data for id=$id")
                } else {
                    Log.w("BT_LOG", "Received ^-data but not enough parts: ${parts.size}")
                }
            }
        }
    }

    // ----- UI -----
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun BluetoothApp() {
        val scrollState = rememberScrollState()
        val ctx = LocalContext.current
        // This is the only screen switch; it reads Compose state, so changing showDeviceList
        // anywhere redraws the right screen.
        if (showDeviceList) {
            DeviceListScreen(
                devices = pairedDevices,
                onDeviceSelected = { device ->
                    val name = device.name ?: device.address
                    Log.d("BT_LOG", "User selected device $name")
                    connectToDevice(device, onConnected = { showDeviceList = false }, onError = {
                        Toast.makeText(ctx, "Failed to connect", Toast.LENGTH_SHORT).show()
                    })
                },
                onRefresh = { refreshDeviceList() }
            )
        } else {
            // Back disconnects first and then shows the list; the list shows pairedDevices as they
            // were last read, until Refresh is pressed.
            Scaffold(
                topBar = {
                    TopAppBar(
                        title = { Text(connectedDeviceName.value) },
                        navigationIcon = {
                            TextButton(onClick = {
                                disconnectBluetooth()
                                showDeviceList = true
                            }) {
                                Text("Back")
                            }
                        }
                    )
                },
                content = { padding ->
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(padding).padding(16.dp).verticalScroll(scrollState),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CommandSection()
                        Spacer(Modifier.height(16.dp))
                        // Until the first parsed message arrives, only the command buttons are
                        // shown.
                        parsedData.value?.let { ParsedDataView(it) }
                    }
                }
            )
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun DeviceListScreen(devices: List<BluetoothDevice>, onDeviceSelected: (BluetoothDevice) -> Unit, onRefresh: () -> Unit) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Paired devices") },
                    actions = {
                        TextButton(onClick = onRefresh) {
                            Text("Refresh")
                        }
                    }
                )
            },
            content = { padding ->
                Column(modifier = Modifier.fillMaxWidth().padding(padding)) {
                    // Each row shows the device name, or its address when the name is null;
                    // tapping a row passes that device back to the caller.
                    devices.forEach { device ->
                        Text(
                            device.name ?: device.address,
                            modifier = Modifier.fillMaxWidth().clickable { onDeviceSelected(device) }.padding(16.dp)
                        )
                    }
                }
            }
        )
    }

    @Composable
    fun CommandSection() {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Each button sends a fixed string ending in CRLF, the same terminator the read
                // loop uses to split replies. The five buttons are laid out in rows of two, two
                // and one.
                CommandButton("STATUS", "?=998A097\r\n")
                CommandButton("HIGH", "?=998D39D\r\n")
            }

            Spacer(Modifier.height(8.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                CommandButton("MEDIUM", "?=998D29C\r\n")
                CommandButton("LOW", "?=998D19B\r\n")
            }

            Spacer(Modifier.height(8.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                CommandButton("OFF", "?=998D09A\r\n")
            }
        }
    }

    @Composable
    fun CommandButton(label: String, command: String) {
        // The fixed width and height keep all five buttons the same size, whatever the label
        // length.
        Button(onClick = { sendData(command) }, modifier = Modifier.width(140.dp).height(50.dp)) {
            Text(label)
        }
    }

    @Composable
    fun ParsedDataView(data: ParsedData) {
        // Only eight of ParsedData's fields are shown here, from ID through BATT. Fields that were
        // never filled show as empty values.
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            DataRow("ID", data.id)
            DataRow("SN", data.sn)
            DataRow("VBAT", data.vbat)
            DataRow("PV", data.pv)
            DataRow("BOX TEMP", data.boxTemp)
            DataRow("MODULE TEMP", data.modulTemp)
            DataRow("LAMP", data.lamp)
            DataRow("BATT", data.batt)
        }
    }

    @Composable
    fun DataRow(label: String, value: String) {
        // The label takes a fixed 120 dp and the colon 10 dp; the value takes the rest of the
        // width through weight, so long values wrap instead of pushing the label aside.
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(label, modifier = Modifier.width(120.dp), color = Color.DarkGray, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(":", modifier = Modifier.width(10.dp))
            Text(value, modifier = Modifier.weight(1f), fontSize = 14.sp)
        }
    }

    /**
     * Every field is a preformatted string with an empty default, so an ID message can build one
     * with only id and sn set. Status messages fill every field by position.
     */
    data class ParsedData(
        val id: String = "",
        val sn: String = "",
        val vbat: String = "",
        val pv: String = "",
        val boxTemp: String = "",
        val modulTemp: String = "",
        val lamp: String = "",
        val onDuration: String = "",
        val dim: String = "",
        val adc: String = "",
        val vcc: String = "",
        val batt: String = "",
        val duty: String = ""
    )
}
