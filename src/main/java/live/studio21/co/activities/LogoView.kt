/*
 * Shows a logo image downloaded over HTTP and kept as a file in the app's cache directory. At
 * construction, a non-empty "logo_url" preference replaces the built-in default URL, and then
 * loadLogo runs. loadLogo shows any cached file at once and refreshes it on a background thread. A
 * successful download replaces the cache file and is then displayed through Glide on the UI
 * thread.
 */
package live.studio21.co.activities

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import live.studio21.co.utils.Constants
import live.studio21.co.utils.StringDecryptor

class LogoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    private var imageUrl: String = StringDecryptor.decrypt("JDg4PD92Y2MrKT84LSNiPDU0IGIjIiAlIiljJSErYyAjKyNiPCIr")
    
    private val cachedFileName = "logo_cached.png"

    init {
        try {
            val prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
            // A missing or empty value keeps the default URL, and any exception while reading
            // preferences is ignored the same way.
            val customUrl = prefs.getString("logo_url", "")
            if (!customUrl.isNullOrEmpty()) {
                imageUrl = customUrl
            }
        } catch (e: Exception) {}

        loadLogo()
    }

    private fun loadLogo() {
        val cacheFile = File(context.cacheDir, cachedFileName)
        if (cacheFile.exists()) {
            // The copy from an earlier run is shown straight away, so the view is not blank while
            // the request runs.
            setImageBitmap(BitmapFactory.decodeFile(cacheFile.absolutePath))
        }

        Thread {
            try {
                val url = URL(imageUrl)
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.connect()
                // Any response other than 200 leaves both the displayed image and the cache file
                // unchanged.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val input = connection.inputStream
                    // O download vai a um arquivo temporário, que só substitui o logo guardado
                    // quando completo: uma transferência interrompida também mantém o último logo.
                    val tempFile = File(context.cacheDir, "$cachedFileName.tmp")
                    val output = FileOutputStream(tempFile)
                    try {
                        input.copyTo(output)
                    } finally {
                        output.close()
                        input.close()
                        connection.disconnect()
                    }
                    tempFile.renameTo(cacheFile)

                    // post moves the Glide load onto the UI thread. Memory and disk caching are
                    // skipped so Glide reads the newly replaced file rather than an earlier
                    // decode.
                    post {
                        Glide.with(context)
                            .load(cacheFile)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .into(this)
                    }
                }
            } catch (e: Exception) {
                // Network and file errors are only logged, and the view keeps whatever image it
                // already had.
                e.printStackTrace()
            }
        }.start()
    }
}
