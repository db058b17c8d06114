package de.telbezo.eTicketVerification.viewmodel

import android.app.Application
import android.content.Context
import android.net.wifi.WifiManager

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.MulticastSocket

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MulticastViewModel(application: Application) : AndroidViewModel(application) {

    private var job: Job? = null
    private var socket: MulticastSocket? = null

    val receivedMessage: MutableLiveData<String> = MutableLiveData<String>()
    /**
     * Raw int from DhcpInfo.ipAddress that sendMessage uses as the sender tag; it stays 0 until
     * startDeviceSearch has read it.
     */
    private var localIpAdress = 0;

    fun startDeviceSearch() {
        // if there is already an scope running abort it
        job?.cancel()
        // Unblocks the previous loop's receive so that it exits through its catch.
        socket?.close()

        job = CoroutineScope(Dispatchers.Default).launch {
            try {
                val group = InetAddress.getByName("224.0.0.1")
                val socket = MulticastSocket(9876).apply {
                    joinGroup(group)
                }
                // Stored so that onCleared and the next start can close it.
                this@MulticastViewModel.socket = socket

                // Get ip address
                val wifiManager =
                    getApplication<Application>().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val dhcpInfo = wifiManager.dhcpInfo
                localIpAdress = dhcpInfo.ipAddress

                val buffer = ByteArray(1024)
                val packet = DatagramPacket(buffer, buffer.size)

                while (coroutineContext[Job]?.isActive == true) {
                    socket.receive(packet)

                    val message = String(packet.data, 0, packet.length)
                    // Expected format is "<sender int>#<payload>", so "123#hello" splits into
                    // "123" and "hello".
                    val splitMessage = message.split("#")
                    // ignore messages sent by this device
                    if (splitMessage.size >= 2 && splitMessage[0].toInt() != localIpAdress) {
                        // Everything after the first '#' is kept, so "123#a#b" posts "a#b";
                        // postValue is used because this runs off the main thread.
                        receivedMessage.postValue(message.substringAfter("#", ""))
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun sendMessage(message: String) {
        CoroutineScope(Dispatchers.Default).launch {
            try {
                val broadcastAddress = getBroadcastAddress()
                val socket = DatagramSocket()
                // The address tag lets this device's own receive loop drop the echo.
                val bytes = "$localIpAdress#$message".toByteArray()
                val packet = DatagramPacket(
                    bytes,
                    bytes.size,
                    broadcastAddress,
                    9876
                )
                socket.send(packet)
                // A fresh socket is opened for each message and closed after the single send.
                socket.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun getBroadcastAddress(): InetAddress {
        val wifiManager =
            getApplication<Application>().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val dhcp = wifiManager.dhcpInfo

        val broadcast = (dhcp.ipAddress and dhcp.netmask) or dhcp.netmask.inv()

        val quads = ByteArray(4)
        for (k in 0..3) {
            // The lowest byte of the int becomes the first octet.
            quads[k] = (broadcast shr k * 8).toByte()
        }
        return InetAddress.getByAddress(quads)
    }

    override fun onCleared() {
        super.onCleared()
        job?.cancel()
        // cancel alone leaves the thread blocked in receive; closing the socket ends it
        socket?.close()
    }
}
