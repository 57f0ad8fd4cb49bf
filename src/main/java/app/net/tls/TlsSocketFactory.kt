/*
 * Wraps the default TLS socket factory so each socket it hands out allows TLS 1.1 and 1.2 and
 * nothing else. Setup runs once, when the object is first used: it takes the default trust
 * manager, builds a TLS SSLContext around it and keeps that context's factory as the delegate.
 * Every createSocket overload forwards to the delegate and then passes the result through
 * enableTls. Cipher suite queries are forwarded unchanged.
 */
package app.net.tls

import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

// Socket factory backed by the default trust manager that enables TLS 1.1 and 1.2 on every socket it creates
object TlsSocketFactory : SSLSocketFactory() {
    /**
     * Public so OkHttp can be given the same trust manager the delegate uses.
     */
    val trustManager: X509TrustManager
    private val delegate: SSLSocketFactory

    init {
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(null as KeyStore?)
        val trustManagers = trustManagerFactory.trustManagers
        // Exactly one X509 trust manager is required. Otherwise this IllegalStateException aborts
        // initialisation of the object.
        if (trustManagers.size != 1 || trustManagers[0] !is X509TrustManager) {
            throw IllegalStateException(
                "Unexpected default trust managers: " +
                        "${trustManagers?.contentToString()}"
            )
        }
        trustManager = trustManagerFactory.trustManagers.single() as X509TrustManager

        val sslContext = SSLContext.getInstance("TLS")
        // Null key managers mean no client certificate is offered, and a null SecureRandom selects
        // the default source.
        sslContext.init(null, arrayOf(trustManager), null)
        delegate = sslContext.socketFactory
    }

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    @Throws(IOException::class)
    override fun createSocket(): Socket? = delegate.createSocket().enableTls()

    private fun Socket?.enableTls(): Socket? {
        if (this != null && this is SSLSocket) {
            // Replaces the whole enabled list, so any other protocol the delegate had enabled is
            // turned off. Null or non-SSL sockets pass through unchanged.
            this.enabledProtocols = arrayOf("TLSv1.1", "TLSv1.2")
        }
        return this
    }

    @Throws(IOException::class)
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket? =
        delegate.createSocket(s, host, port, autoClose).enableTls()

    @Throws(IOException::class)
    override fun createSocket(host: String, port: Int): Socket? =
        delegate.createSocket(host, port).enableTls()

    @Throws(IOException::class)
    override fun createSocket(
        host: String,
        port: Int,
        localHost: InetAddress,
        localPort: Int
    ): Socket? = delegate.createSocket(host, port, localHost, localPort).enableTls()

    @Throws(IOException::class)
    override fun createSocket(host: InetAddress, port: Int): Socket? =
        delegate.createSocket(host, port).enableTls()

    @Throws(IOException::class)
    override fun createSocket(
        address: InetAddress,
        port: Int,
        localAddress: InetAddress,
        localPort: Int
    ): Socket? = delegate.createSocket(address, port, localAddress, localPort).enableTls()
}
