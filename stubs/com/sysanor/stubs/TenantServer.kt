package com.sysanor.stubs

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Stand-in for the tenants' web server, on 127.0.0.1 and a free port. It answers 200 on the
 * application path of the tenants it serves and 404 on any other path. The app reaches it through
 * its own debug tenants: [tenantName] gives "ip-127.0.0.1:<port>/<tenant>", whose application URL
 * is http://127.0.0.1:<port>/<tenant>/training/index.html.
 */
class TenantServer(private val servedTenants: Set<String>) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val tenant = exchange.requestURI.path.split('/').getOrNull(1)
            val served = tenant in servedTenants && exchange.requestURI.path == "/$tenant/$APPLICATION_PATH"
            exchange.sendResponseHeaders(if (served) 200 else 404, -1)
            exchange.close()
        }
        start()
    }

    fun tenantName(tenant: String) = "ip-${server.address.address.hostAddress}:${server.address.port}/$tenant"

    override fun close() = server.stop(0)

    companion object {
        private const val APPLICATION_PATH = "training/index.html"
    }
}
