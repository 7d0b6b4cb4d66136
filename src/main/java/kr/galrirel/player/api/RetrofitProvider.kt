/*
 * Builds one shared Retrofit setup for the SpaceService API. The OkHttp client, the Retrofit
 * instance and the service are each created lazily on first access. As a result,
 * App.baseUriDynamic is read only once, when retrofit is first used, and later changes to it do
 * not reach this instance. The scalars converter comes before Gson, so String responses arrive as
 * raw text while other types are parsed with the custom Gson.
 */
package kr.galrirel.player.api

import android.net.Uri
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import kr.galrirel.player.App
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitProvider {

    private val gson: Gson = GsonBuilder()
        .disableHtmlEscaping()
        .create()

    private val logInterceptor = Interceptor { chain ->
        val req = chain.request()
        val url = req.url.toString()
        maskApiKey(url)
        chain.proceed(req)
    }

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(logInterceptor)
            .build()
    }

    val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(App.baseUriDynamic.ensureTrailingSlash())
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(client)
            .build()
    }

    val service: SpaceService by lazy {
        retrofit.create(SpaceService::class.java)
    }

    /**
     * Retrofit needs a base URL that ends in a slash, so one is added when it is missing.
     */
    private fun String.ensureTrailingSlash(): String =
        if (this.endsWith("/")) this else "$this/"

    // Replaces the apiKey query value with a shortened, masked form
    private fun maskApiKey(url: String): String = try {
        val u = Uri.parse(url)
        val key = u.getQueryParameter("apiKey") ?: return url
        // Keys longer than six characters keep three at each end, so abcdefgh becomes abc***fgh;
        // shorter keys become just ***.
        val masked = if (key.length > 6) key.take(3) + "***" + key.takeLast(3) else "***"

        // The query is cleared and rebuilt so that repeated names keep every value in its original
        // order.
        val b = u.buildUpon().clearQuery()
        for (name in u.queryParameterNames) {
            for (value in u.getQueryParameters(name)) {
                b.appendQueryParameter(name, if (name == "apiKey") masked else value)
            }
        }
        b.build().toString()
    } catch (e: Exception) { url }
}
