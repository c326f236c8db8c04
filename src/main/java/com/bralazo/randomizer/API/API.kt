/*
 * Builds the Retrofit client for the Sheets values API and declares the calls made through it.
 * Reading APIClient.client assembles an OkHttp client with body logging and two-minute timeouts,
 * and binds it to the current baseUrl with Gson conversion. An ApiInterface made from that client
 * fetches ranges that Gson maps into TitleBodyDriveObject or SettingsDriveObject.
 */
package com.bralazo.randomizer.API

import com.bralazo.randomizer.models.SettingsDriveObject
import com.bralazo.randomizer.models.TitleBodyDriveObject

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Class for containing API classes and
 * objects to request data
 */
class API {

    object APIClient {
        /**
         * The Sheets values API's address. The start and the tests point it at the stand-in on
         * this machine.
         */
        var baseUrl = "https://sheets.googleapis.com/v4/spreadsheets/"
        /**
         * Set by the client getter, so reading it before the first client access throws.
         */
        lateinit var retrofit: Retrofit
        /**
         * A new OkHttp client and Retrofit are built on every access, so a changed baseUrl takes
         * effect on the next access.
         */
        val client : Retrofit
            get() {
                val httpLoggingInterceptor = HttpLoggingInterceptor()
                httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.BODY

                val okHttpClient = OkHttpClient.Builder()
                        .addInterceptor(httpLoggingInterceptor)
                        .connectTimeout(2, TimeUnit.MINUTES)
                        .readTimeout(2, TimeUnit.MINUTES)
                        .build()

                retrofit = Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(okHttpClient)
                        .build()

                return retrofit
            }
    }

    interface ApiInterface {
        /**
         * The range argument fills the {range} path segment. majorDimension defaults to COLUMNS,
         * so each inner values list is one sheet column.
         */
        @GET("SPREADSHEET_ID/values/{range}")
        fun getLang(@Path("range") range: String, @Query("key") apiKey: String,
                    @Query("majorDimension") dimen: String = "COLUMNS"): Call<TitleBodyDriveObject>

        @GET("SPREADSHEET_ID/values/settings")
        fun getSettings(@Query("key") apiKey: String,
                        @Query("majorDimension") dimen: String = "COLUMNS"): Call<SettingsDriveObject>
    }

}
