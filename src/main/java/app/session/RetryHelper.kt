package app.session

import app.api.ApiClient
import java.util.concurrent.TimeUnit
import kotlin.math.pow

object RetryHelper {

    @JvmStatic
    @Throws(ApiException::class)
    fun runWithRetry(sessionRenew: SessionRenewer, toRun: ApiClient.RequestAction): String {
        var retryCount = 0

        while (retryCount <= 3) {
            try {
                return toRun.run()
            } catch (e: Exception) {
                if (retryCount == 3) {
                    throw e
                }

                // Renew the session and wait before the next attempt
                try {
                    // A renew failure other than an interrupt leaves the loop at once.
                    sessionRenew.renew()

                    Thread.sleep(backoffMillis(retryCount))
                } catch (ignored: InterruptedException) {
                    // interrupted while waiting: go on with the next attempt
                }

                retryCount++
            }
        }

        return ""
    }

    // 2^count seconds
    fun backoffMillis(count: Int): Long {
        // With count 3 this gives 8000 ms; there is no upper limit.
        return TimeUnit.SECONDS.toMillis(2.0.pow(count.toDouble()).toLong())
    }

}
