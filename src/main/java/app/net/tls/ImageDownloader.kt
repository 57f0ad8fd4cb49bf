/*
 * Image downloader whose connections get the TLS socket factory on older devices. It is applied
 * after the base class builds the connection and before the connection is returned for use.
 */
package app.net.tls

import android.content.Context
import com.nostra13.universalimageloader.core.download.BaseImageDownloader
import java.io.IOException
import java.net.HttpURLConnection

class ImageDownloader(context: Context) : BaseImageDownloader(context) {

    @Throws(IOException::class)
    override fun createConnection(url: String?, extra: Any?): HttpURLConnection {
        val connection = super.createConnection(url, extra)
        connection.enableTls12()
        return connection
    }
}
