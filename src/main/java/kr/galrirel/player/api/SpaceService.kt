/*
 * Declares the Retrofit endpoints for one device: fetching config, streaming a file download,
 * uploading log files as multipart, checking uploads and updates, and looking up server info by
 * code. Suspend functions return Response so callers can inspect the HTTP status. The others
 * return Call<String> for the caller to execute or enqueue. A null test argument is left out of
 * the query string.
 */
package kr.galrirel.player.api

import kr.galrirel.player.App
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface SpaceService {

    /**
     * A path starting with a slash resolves against the host root and drops any path in the base
     * URL, while the upload and upcheck paths are appended to it.
     */
    @GET("/v1/cfg/{deviceId}")
    suspend fun getCfg(
        @Path("deviceId") deviceId: String,
        @Query(value = "apiKey", encoded = false) apiKey: String,
        @Query(value = "test", encoded = false) test: String? = null,
    ): Response<String>

    @GET("/v1/file/{deviceId}")
    @Streaming
    suspend fun downloadFile(
        @Path("deviceId") deviceId: String,
        @Query(value = "apiKey", encoded = false) apiKey: String,
        @Query(value = "test", encoded = false) test: String? = null,
    ): Response<ResponseBody>

    /**
     * apiKey defaults to App.apiKey, read at each call, and type defaults to log.
     */
    @POST("v1/upload/{deviceId}")
    @Multipart
    fun uploadFiles(
        @Path("deviceId") deviceId: String,
        @Part files: List<MultipartBody.Part>,
        @PartMap params: Map<String, @JvmSuppressWildcards RequestBody>,
        @Query(value = "apiKey", encoded = false) apiKey: String = App.apiKey,
        @Query(value = "type", encoded = false) type: String = "log",
    ): Call<String>

    /**
     * files travels as one query value, so several names must already be joined into a single
     * string.
     */
    @GET("v1/upcheck/{deviceId}")
    fun uploadCheck(
        @Path("deviceId") deviceId: String,
        @Query(value = "files", encoded = false) files: String,
        @Query(value = "apiKey", encoded = false) apiKey: String = App.apiKey,
        @Query(value = "type", encoded = false) type: String = "log",
    ): Call<String>

    @GET("/v1/update/{deviceId}")
    fun updateCheck(
        @Path("deviceId") deviceId: String,
        @Query(value = "apiKey", encoded = false) apiKey: String,
        @Query(value = "ver", encoded = false) ver: String,
        @Query(value = "test", encoded = false) test: String? = null,
    ): Call<String>

    @GET("/v2/info/{code}")
    suspend fun getServerInfo(
        @Path("code") code: String
    ): Response<String>

}
