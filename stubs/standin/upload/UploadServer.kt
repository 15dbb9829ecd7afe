/*
 * Stand-in for the scan-image upload server, on loopback: takes the multipart
 * PUT /optiscan/uploadfile with its parts file, userId and useCase, stores the file in a folder
 * and answers as the upload service does (data, message, status).
 */
package standin.upload

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class UploadServer(private val folder: File) : AutoCloseable {

    /** One upload as stored: the file, and the userId and useCase sent with it. */
    data class Upload(val file: File, val userId: String, val useCase: String)

    val uploads = CopyOnWriteArrayList<Upload>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/optiscan/uploadfile", ::handle)
        start()
    }

    val url: String
        get() = "http://127.0.0.1:${server.address.port}/"

    /** Points both upload workers (the settings they read) at this server. */
    fun pointWorkersHere() {
        System.setProperty("valdetra.upload.url", url)
        System.setProperty("valdetra.datacenter.url", url)
    }

    private fun handle(exchange: HttpExchange) {
        val status = if (exchange.requestMethod == "PUT") 200 else 405
        val answer = if (status != 200) "{\"data\":null,\"message\":\"upload refused\",\"status\":$status}" else {
            val boundary = exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
            val parts = parts(exchange.requestBody.readBytes(), boundary)
            val (fileName, content) = parts.getValue("file")
            val stored = File(folder.apply { mkdirs() }, File(fileName!!).name).apply { writeBytes(content) }
            val upload = Upload(stored, String(parts.getValue("userId").second), String(parts.getValue("useCase").second))
            uploads.add(upload)
            println("upload server stored ${stored.path} (${content.size} bytes) for ${upload.userId}, use case ${upload.useCase}")
            "{\"data\":\"${stored.name}\",\"message\":\"File uploaded\",\"status\":200}"
        }
        val bytes = answer.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** The parts of a multipart body by name: each with its file name, if any, and its content. */
    private fun parts(body: ByteArray, boundary: String): Map<String, Pair<String?, ByteArray>> {
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").filter { it.contains("\r\n\r\n") }.associate { part ->
            val head = part.substringBefore("\r\n\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(head)!!.groupValues[1]
            val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            name to (fileName to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }
    }

    override fun close() = server.stop(0)
}
