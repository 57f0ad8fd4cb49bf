/*
 * On API levels below Lollipop, HTTPS connections get TlsSocketFactory; other connections and
 * newer devices are left unchanged.
 */
package app.net.tls

import android.os.Build
import java.net.URLConnection
import javax.net.ssl.HttpsURLConnection

fun URLConnection.enableTls12() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        (this as? HttpsURLConnection)?.let {
            it.sslSocketFactory = TlsSocketFactory
        }
    }
}
