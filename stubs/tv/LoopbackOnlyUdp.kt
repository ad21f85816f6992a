package stubs.tv

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.DatagramSocketImpl
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketAddress
import java.net.SocketException
import java.net.SocketOptions
import java.net.StandardProtocolFamily
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel

// Stand-in for the TV's network (tests and the start): the device's UDP goes to loopback only.
/**
 * Confines every java.net.DatagramSocket of this JVM to the loopback interface.
 *
 * The SDK's LocalServerDiscovery opens `DatagramSocket()` and sends "who is JellyfinServer?" to the
 * hard-coded limited broadcast 255.255.255.255:7359. With this factory installed that socket is bound
 * to 127.0.0.1 and every datagram it sends goes to 127.0.0.1 on the same port, whatever destination
 * the caller gave: no packet can leave the machine or reach a real interface.
 *
 * JVM-wide and set-once (DatagramSocket.setDatagramSocketImplFactory); [install] checks by a canary
 * socket that the factory in force binds to loopback, so a second sandbox class loader is fine too.
 */
object LoopbackOnlyUdp {
    val LOOPBACK: InetAddress = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))

    @Suppress("DEPRECATION")
    fun install() {
        try {
            DatagramSocket.setDatagramSocketImplFactory { LoopbackOnlyDatagramSocketImpl() }
        } catch (_: SocketException) {
            // already set in this JVM (e.g. by another Robolectric sandbox): the canary below decides
        }
        DatagramSocket().use { canary ->
            check(canary.localAddress.isLoopbackAddress) {
                "DatagramSocket is not confined to loopback (bound to ${canary.localAddress}); refusing to run discovery"
            }
        }
    }
}

@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
class LoopbackOnlyDatagramSocketImpl : DatagramSocketImpl() {
    private var channel: DatagramChannel? = null
    private var timeoutMs = 0

    private fun ch(): DatagramChannel = channel ?: throw SocketException("socket not created")

    override fun create() {
        channel = DatagramChannel.open(StandardProtocolFamily.INET)
    }

    override fun bind(lport: Int, laddr: InetAddress?) {
        // `DatagramSocket()` asks for 0.0.0.0: bind to 127.0.0.1 instead, whatever was asked
        ch().bind(InetSocketAddress(LoopbackOnlyUdp.LOOPBACK, lport))
        localPort = (ch().localAddress as InetSocketAddress).port
    }

    override fun send(p: DatagramPacket) {
        // any destination (255.255.255.255, a LAN address, ...) is replaced by 127.0.0.1, same port
        ch().send(ByteBuffer.wrap(p.data, p.offset, p.length), InetSocketAddress(LoopbackOnlyUdp.LOOPBACK, p.port))
    }

    override fun receive(p: DatagramPacket) {
        val adaptor = ch().socket() // the channel's own adaptor: not made by the factory
        adaptor.soTimeout = timeoutMs
        adaptor.receive(p)
    }

    override fun peek(i: InetAddress?): Int = throw SocketException("peek not supported")
    override fun peekData(p: DatagramPacket?): Int = throw SocketException("peekData not supported")
    override fun setTTL(ttl: Byte) = throw SocketException("multicast not supported")
    override fun getTTL(): Byte = throw SocketException("multicast not supported")
    override fun setTimeToLive(ttl: Int) = throw SocketException("multicast not supported")
    override fun getTimeToLive(): Int = throw SocketException("multicast not supported")
    override fun join(inetaddr: InetAddress?) = throw SocketException("multicast not supported")
    override fun leave(inetaddr: InetAddress?) = throw SocketException("multicast not supported")
    override fun joinGroup(mcastaddr: SocketAddress?, netIf: NetworkInterface?) = throw SocketException("multicast not supported")
    override fun leaveGroup(mcastaddr: SocketAddress?, netIf: NetworkInterface?) = throw SocketException("multicast not supported")

    override fun close() {
        channel?.close()
    }

    override fun setOption(optID: Int, value: Any?) {
        when (optID) {
            SocketOptions.SO_TIMEOUT -> timeoutMs = value as Int
            SocketOptions.SO_BROADCAST -> Unit // never broadcast: ignored
            else -> Unit
        }
    }

    override fun getOption(optID: Int): Any? = when (optID) {
        SocketOptions.SO_TIMEOUT -> timeoutMs
        SocketOptions.SO_BINDADDR -> (channel?.localAddress as? InetSocketAddress)?.address ?: LoopbackOnlyUdp.LOOPBACK
        SocketOptions.SO_BROADCAST -> false
        SocketOptions.SO_RCVBUF, SocketOptions.SO_SNDBUF -> 65536
        SocketOptions.IP_TOS -> 0
        SocketOptions.SO_REUSEADDR -> false
        else -> null
    }
}
