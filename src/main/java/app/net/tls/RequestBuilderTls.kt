package app.net.tls

import g.x

/**
 * Installs TlsSocketFactory and its trust manager on every API level, unlike enableTls12.
 */
fun x.b_2.withTlsSocketFactory(): x.b_2 =
    this.apply { a(TlsSocketFactory, TlsSocketFactory.trustManager) }
