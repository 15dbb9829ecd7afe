/*
 * Stand-in for the licence server, on loopback: it hears each validation request (the AuthKey
 * header and the device info body) and always refuses it, as no licence can be had here.
 */
package standin.licence

import com.sun.net.httpserver.HttpServer
import com.valdetra.datacapture.core.camera.BaseCameraCaptureScan
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class LicenceServer : AutoCloseable {

    /** Each request heard: its AuthKey header and its body. */
    val requests = CopyOnWriteArrayList<Pair<String?, String>>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            requests.add(exchange.requestHeaders.getFirst("AuthKey") to exchange.requestBody.reader().readText())
            exchange.sendResponseHeaders(403, -1)
            exchange.close()
        }
        start()
    }

    /** Points the sessions started from now on at this server. */
    fun pointSessionsHere() {
        System.setProperty(BaseCameraCaptureScan.LICENSE_SERVER_URL_SETTING, "http://127.0.0.1:${server.address.port}/")
    }

    override fun close() = server.stop(0)
}
