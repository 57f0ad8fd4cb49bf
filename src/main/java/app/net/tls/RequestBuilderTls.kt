/*
 * Makes OkHttp clients use TlsSocketFactory together with its matching trust manager.
 */
package app.net.tls

import okhttp3.OkHttpClient

fun OkHttpClient.Builder.withTlsSocketFactory(): OkHttpClient.Builder =
    this.apply { sslSocketFactory(TlsSocketFactory, TlsSocketFactory.trustManager) }
