/*
 * Builds one shared Retrofit-backed ApiService for the app. A lenient Gson with custom primitive
 * deserializers turns loosely typed JSON into Kotlin values, and a lazily created OkHttpClient
 * carries the requests with basic logging and one-minute timeouts. The lazy apiService ties the
 * two to the base URL. Nothing is built until apiService is first read, and that first read also
 * creates the client.
 */
package com.mitarex.app.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit

object RetrofitClient {

    /**
     * Retrofit resolves relative endpoint paths against this base, so it must keep its trailing
     * slash. The system property api.base.url points it elsewhere (the API stand-in in stubs/).
     */
    private val BASE_URL = System.getProperty("api.base.url") ?: "https://duty-api.example/police_duty_system/api/"

    // Primitive adapters also accept values sent as strings and fall back to defaults
    private val gson: Gson = GsonBuilder()
        .setLenient()
        .serializeNulls()
        .registerTypeAdapter(Boolean::class.java, object : JsonDeserializer<Boolean> {
            // JSON booleans pass through unchanged. Strings are parsed strictly, so only exactly
            // "true" or "false" count, and "TRUE" or "1" give false, as do numbers, objects and
            // arrays.
            override fun deserialize(
                json: JsonElement, type: Type, context: JsonDeserializationContext
            ): Boolean {
                return when {
                    json.isJsonPrimitive &&
                            json.asJsonPrimitive.isBoolean  -> json.asBoolean
                    json.isJsonPrimitive &&
                            json.asJsonPrimitive.isString   -> json.asString.toBooleanStrictOrNull() ?: false
                    else -> false
                }
            }
        })
        .registerTypeAdapter(Int::class.java, object : JsonDeserializer<Int> {
            override fun deserialize(
                json: JsonElement, type: Type, context: JsonDeserializationContext
            ): Int {
                return when {
                    json.isJsonPrimitive &&
                            json.asJsonPrimitive.isNumber  -> json.asInt
                    // A numeric string such as "42" becomes 42, but "4.2" or "abc" fail
                    // toIntOrNull and give 0.
                    json.isJsonPrimitive &&
                            json.asJsonPrimitive.isString  -> json.asString.toIntOrNull() ?: 0
                    else -> 0
                }
            }
        })
        .registerTypeAdapter(Double::class.java, object : JsonDeserializer<Double> {
            override fun deserialize(
                json: JsonElement, type: Type, context: JsonDeserializationContext
            ): Double {
                return when {
                    json.isJsonPrimitive &&
                            json.asJsonPrimitive.isNumber  -> json.asDouble
                    // A string such as "2.5" becomes 2.5, while an unparsable string or any
                    // non-primitive gives 0.0.
                    json.isJsonPrimitive &&
                            json.asJsonPrimitive.isString  -> json.asString.toDoubleOrNull() ?: 0.0
                    else -> 0.0
                }
            }
        })
        .create()

    /**
     * Created once on first use and shared by every request made through apiService.
     */
    private val client: OkHttpClient by lazy {
        // Request lines and status codes only: bodies carry passwords and session tokens.
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }

        // Connect, read and write each get 60 seconds, and retryOnConnectionFailure lets OkHttp
        // retry a request after certain connection failures.
        OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * Built on first access, after which the generated ApiService sends every call through client
     * and parses response bodies with the gson configured above.
     */
    val apiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(ApiService::class.java)
    }
}
