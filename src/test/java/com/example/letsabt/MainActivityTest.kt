/*
 * Drives MainActivity under Robolectric through permission answers, an adapter that is off or
 * absent, the paired-device list, secure and insecure connects, command writes and frame parsing.
 * Each test sets up the shadow adapter, permissions and socket around launch(). It then acts on
 * the Compose tree by node text and checks toasts, started intents, preferences and the activity's
 * public state. Every activity built by launch() is kept in started, so destroy() can tear all of
 * them down after each test.
 */
package com.example.letsabt

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.IOException
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast

/**
 * Robolectric starts MainActivity as Android would; its shadow adapter holds one paired device,
 * HC-05, and the shadow socket stands in for the link: the tests feed the device's replies into it
 * and read what the app sent.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * The rule is empty because Robolectric, not the rule, starts the activity; the rule only
     * finds nodes in whatever composition is live.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val adapter: BluetoothAdapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * connectToChosenDevice expects this address to be saved under last_device, and the name set
     * on the shadow is the text the list shows.
     */
    private val device = adapter.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setName("HC-05") }
    /**
     * Both permissions are always granted, denied and answered together; answerPermissions expects
     * a request for exactly this list, in this order.
     */
    private val btPermissions = arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    private val spp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Runs before each test, so every test begins with the adapter on, one bonded device and both
     * permissions granted; tests that need otherwise change the shadows afterwards.
     */
    @Before
    fun pairedAndAllowed() {
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(device))
        shadowOf(app).grantPermissions(*btPermissions)
    }

    /**
     * Holds one controller per launch; permissionAnswer and bluetoothOffOrMissing launch twice in
     * one test.
     */
    private val started = mutableListOf<ActivityController<MainActivity>>()

    /**
     * setup() takes the activity through create, start and resume, so its start-up checks have run
     * before get() returns it.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }.get()

    /** Runs what is left on the main looper: a Compose dispatch dropped there stalls later tests. */
    @After
    fun destroy() {
        started.forEach { it.destroy() }
        compose.waitForIdle()
    }

    /**
     * fetchSemanticsNodes returns an empty list instead of failing when nothing matches, so shows
     * works inside assertFalse and waitUntil.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * waitUntil throws a timeout if the text has not appeared within 10 seconds.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { shows(text) }

    /** Taps HC-05 and waits for the command screen; what the first connect sent is read off. */
    private fun connect(): MainActivity = launch().also {
        compose.onNodeWithText("HC-05").performClick()
        waitFor("STATUS")
        // Reading the sink consumes it, so later sent() calls see only what was written after the
        // connect.
        assertEquals("?=998A198\r\n", sent(it))
    }

    /**
     * Reads exactly the bytes available, so it returns what has been written so far and never
     * blocks waiting for more.
     */
    private fun sent(activity: MainActivity): String =
        shadowOf(activity.bluetoothSocket).outputStreamSink.let { String(it.readNBytes(it.available())) }

    /**
     * The bytes reach the app as if the device sent them; one write may hold part of a message or
     * several.
     */
    private fun feed(activity: MainActivity, text: String) =
        shadowOf(activity.bluetoothSocket).inputStreamFeeder.write(text.toByteArray())

    /**
     * Answering does not change the shadow's permission state, so tests grant or deny on the app
     * before a matching answer.
     */
    private fun answerPermissions(activity: MainActivity, result: Int) {
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(btPermissions.toList(), request.requestedPermissions.toList())
        // The same result is given for both permissions, and the request code is taken from the
        // latest request so the activity accepts the answer.
        activity.onRequestPermissionsResult(request.requestCode, btPermissions, intArrayOf(result, result))
        compose.waitForIdle()
    }

    @Test
    fun startShowsPairedDevices() {
        val activity = launch()
        compose.onNodeWithText("Paired devices").assertExists()
        compose.onNodeWithText("HC-05").assertExists()
        val view = activity.window.decorView
        // NATIVE graphics mode lets the decor view draw real pixels into this bitmap, which is
        // written as a PNG relative to the working directory.
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun permissionAnswer() {
        // Denied before launch, so the activity asks at start and lists no devices until an answer
        // comes.
        shadowOf(app).denyPermissions(*btPermissions)
        val activity = launch()
        assertFalse(shows("HC-05"))
        answerPermissions(activity, PackageManager.PERMISSION_DENIED)
        assertEquals("Bluetooth permission required", ShadowToast.getTextOfLatestToast())

        // Each request is answered once, so the granted answer goes to a new start.
        val again = launch()
        shadowOf(app).grantPermissions(*btPermissions)
        answerPermissions(again, PackageManager.PERMISSION_GRANTED)
        compose.onNodeWithText("HC-05").assertExists()
    }

    @Test
    fun bluetoothOffOrMissing() {
        shadowOf(adapter).setEnabled(false)
        shadowOf(app).denyPermissions(*btPermissions)
        val activity = launch()
        // On Android 12+ the enable request needs the permission, so it waits for the answer.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivity.action)
        assertNull(shadowOf(activity).nextStartedActivity)
        shadowOf(app).grantPermissions(*btPermissions)
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED)
        // Only after the granted answer does the activity start the request to turn Bluetooth on.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivity.action)

        // This is static shadow state, so the next launch sees no Bluetooth support at all.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        launch()
        assertEquals("Bluetooth not supported on this device", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refreshRereadsBondedDevices() {
        // The device list starts empty, and Refresh must reread the bonded set instead of reusing
        // what it read at start.
        shadowOf(adapter).setBondedDevices(emptySet())
        launch()
        assertFalse(shows("HC-05"))
        shadowOf(adapter).setBondedDevices(setOf(device))
        compose.onNodeWithText("Refresh").performClick()
        compose.onNodeWithText("HC-05").assertExists()

        // With permission withdrawn, a refresh clears the list instead of keeping the earlier
        // entry.
        shadowOf(app).denyPermissions(*btPermissions)
        compose.onNodeWithText("Refresh").performClick()
        assertFalse(shows("HC-05"))
    }

    @Test
    fun connectToChosenDevice() {
        val activity = connect()
        compose.onNodeWithText("HC-05").assertExists()
        assertEquals("Connected to HC-05", ShadowToast.getTextOfLatestToast())
        assertEquals("00:11:22:33:44:55", activity.prefs.getString("last_device", null))
    }

    /** As on Android 12+, reading the bonded devices without BLUETOOTH_CONNECT throws. */
    @Implements(BluetoothAdapter::class)
    class GuardedAdapter : ShadowBluetoothAdapter() {
        /**
         * The permission is checked on every call, so whether a read succeeds depends on when the
         * test grants it, not on when the activity launched.
         */
        @Implementation
        override fun getBondedDevices(): Set<BluetoothDevice>? =
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED) super.getBondedDevices() else throw SecurityException("BLUETOOTH_CONNECT")
    }

    @Test
    @Config(shadows = [GuardedAdapter::class])
    fun reconnectAtStart() {
        // commit() writes synchronously, so the saved address is in place before the activity
        // reads it at launch.
        val prefs = app.getSharedPreferences("letsabt_prefs", 0)
        // This address is not among the bonded devices, so the start stays on the paired-device
        // list.
        prefs.edit().putString("last_device", "66:77:88:99:AA:BB").commit()
        launch()
        compose.onNodeWithText("Paired devices").assertExists()

        // Without permission the reconnect waits for the granted answer.
        prefs.edit().putString("last_device", "00:11:22:33:44:55").commit()
        shadowOf(app).denyPermissions(*btPermissions)
        val activity = launch()
        shadowOf(app).grantPermissions(*btPermissions)
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED)
        // The saved address matches HC-05, so the granted answer leads straight to the command
        // screen without a tap.
        waitFor("STATUS")
    }

    /**
     * Its insecure socket is the shared secure one, closed by the test, so every connect fails. As
     * on a phone, it makes no secure socket while the adapter is off.
     */
    @Implements(BluetoothDevice::class)
    class RefusingDevice : ShadowBluetoothDevice() {
        /**
         * Delegates to the normal shadow while the adapter is enabled.
         */
        @Implementation
        override fun createRfcommSocketToServiceRecord(uuid: UUID?): BluetoothSocket =
            if (BluetoothAdapter.getDefaultAdapter().isEnabled) super.createRfcommSocketToServiceRecord(uuid)
            else throw IOException("Bluetooth is not enabled")

        /**
         * The app reaches this hidden method by reflection, so it is declared without override;
         * the channel argument is ignored.
         */
        @Implementation
        protected fun createInsecureRfcommSocket(channel: Int): BluetoothSocket = createRfcommSocketToServiceRecord(null)
    }

    @Test
    fun connectWithoutPermissionOnlyAsksAgain() {
        // Permission is withdrawn after launch, so the list is already shown and the tap itself
        // triggers the request.
        val activity = launch()
        shadowOf(app).denyPermissions(*btPermissions)
        compose.onNodeWithText("HC-05").performClick()
        answerPermissions(activity, PackageManager.PERMISSION_DENIED)
        assertFalse(activity.isConnected)
    }

    @Test
    fun insecureFallbackWhenSecureConnectFails() {
        // With the secure socket for this UUID already closed, connect() still succeeds, and the
        // socket it ends with is a different one, so it came from the fallback.
        val secure = device.createRfcommSocketToServiceRecord(spp).apply { close() }
        val activity = connect()
        assertNotSame(secure, activity.bluetoothSocket)
    }

    @Test
    @Config(shadows = [RefusingDevice::class])
    fun failedConnectsEndInError() {
        // Under RefusingDevice the insecure path hands back this same closed socket, so both
        // attempts fail.
        device.createRfcommSocketToServiceRecord(spp).close()
        val activity = launch()
        compose.onNodeWithText("HC-05").performClick()
        // shows() runs the main looper, where onError shows the toast.
        compose.waitUntil(15_000) { shows("Paired devices") && ShadowToast.getTextOfLatestToast() == "Failed to connect" }
        assertFalse(activity.isConnected)

        // With the adapter off the reflected channel-1 fallback throws too, and ends the same way.
        ShadowToast.reset()
        // Now creating the secure socket throws instead of returning a closed one.
        shadowOf(adapter).setEnabled(false)
        compose.onNodeWithText("HC-05").performClick()
        compose.waitUntil(15_000) { shows("Paired devices") && ShadowToast.getTextOfLatestToast() == "Failed to connect" }
    }

    @Test
    fun commandsAreWrittenToTheSocket() {
        val activity = connect()
        listOf("STATUS", "HIGH", "MEDIUM", "LOW", "OFF").forEach { compose.onNodeWithText(it).performClick() }
        // Each tap writes one line ending in CRLF, in tap order; the STATUS line differs from the
        // one sent on connect.
        assertEquals("?=998A097\r\n?=998D39D\r\n?=998D29C\r\n?=998D19B\r\n?=998D09A\r\n", sent(activity))
    }

    @Test
    fun receiveHandsOnEveryCompleteMessage() {
        val activity = connect()
        // The first message is split across two writes: "!#123AX45" and "67YZ" join into
        // "!#123AX4567YZ", then "OK" follows; the trailing "!#77" has no CRLF, so receivedData
        // stays "OK".
        feed(activity, "!#123AX45")
        feed(activity, "67YZ\r\nOK\r\n!#77")
        compose.waitUntil(10_000) { shows("4567") && activity.receivedData.value == "OK" }
    }

    @Test
    fun idSnFrame() {
        val activity = connect()
        // A frame of this shape shows both 123 and 4567 on screen.
        feed(activity, "!#123AX4567YZ\r\n")
        waitFor("4567")
        compose.onNodeWithText("123").assertExists()
    }

    @Test
    fun statusFrameKeepsEarlierId() {
        val activity = connect()
        // The second frame carries id 999, yet 123 stays on screen, so a status frame does not
        // replace the id from an earlier frame.
        feed(activity, "!#123AX4567YZ\r\n!#999A0125^13^25^30^1^5^10^2^12^80^50\r\n")
        waitFor("125 V")
        listOf("123", "4567", "13 V", "25 °C", "30 °C", "1", "80").forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun frameParsingRules() {
        val activity = launch()
        // Called directly, without CRLF or a socket; eleven caret-separated values with no earlier
        // id set the id to 999 and vbat to "125 V".
        activity.handleIncomingData("!#999A0125^13^25^30^1^5^10^2^12^80^50")
        assertEquals("999" to "125 V", activity.parsedData.value!!.let { it.id to it.vbat })
        val before = activity.parsedData.value
        // With one value fewer, and with a line that lacks the leading "!#", parsedData keeps its
        // earlier value.
        activity.handleIncomingData("!#999A0125^13^25^30^1^5^10^2^12^80")
        activity.handleIncomingData("123AX4567YZ")
        assertEquals(before, activity.parsedData.value)
        activity.handleIncomingData("!#123AXYZ")
        // The result equals a fresh ParsedData holding only id and sn, so a frame of this shape
        // resets every status field.
        assertEquals(MainActivity.ParsedData(id = "123", sn = "XYZ"), activity.parsedData.value)
    }

    @Test
    fun backDisconnectsAndReturnsToList() {
        val activity = connect()
        // The socket is captured before Back so its state can be checked once the activity has let
        // go of it.
        val socket = activity.bluetoothSocket!!
        feed(activity, "!#123AX4567YZ\r\n")
        waitFor("4567")
        compose.onNodeWithText("Back").performClick()
        compose.onNodeWithText("Paired devices").assertExists()
        assertFalse(socket.isConnected)
        assertEquals("", activity.connectedDeviceName.value)
        activity.handleIncomingData("!#999A0125^13^25^30^1^5^10^2^12^80^50")
        // After Back the status frame's id 999 is used and sn is empty, so disconnecting cleared
        // the earlier 123 and 4567.
        assertEquals("999" to "", activity.parsedData.value!!.let { it.id to it.sn })
    }
}
