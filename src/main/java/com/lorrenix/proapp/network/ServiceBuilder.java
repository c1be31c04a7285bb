/*
 * Builds and holds the app's Retrofit clients and hands out service interfaces from them. The app
 * client targets the app's base URL, with the app's JSON adapters and four request interceptors.
 * Two plain clients target the maps and spell-checker hosts, with only Kotlin reflection support.
 * The single instance is made when the class loads, so all three clients exist before any getter
 * returns.
 */
package com.lorrenix.proapp.network;

import com.lorrenix.proapp.helpers.jsonadapters.AppointmentStatusJsonAdapter;
import com.lorrenix.proapp.helpers.jsonadapters.CalendarJsonAdapter;
import com.lorrenix.proapp.helpers.jsonadapters.CalendarStringJsonAdapter;
import com.lorrenix.proapp.helpers.jsonadapters.DecisionOptionJsonAdapter;
import com.lorrenix.proapp.helpers.jsonadapters.DeliveryMethodJsonAdapter;
import com.lorrenix.proapp.helpers.jsonadapters.DeliveryOutcomeJsonAdapter;
import com.lorrenix.proapp.helpers.jsonadapters.DispatchStatusJsonAdapter;
import com.lorrenix.proapp.helpers.jsonadapters.DispatchTypeJsonAdapter;
import com.lorrenix.proapp.helpers.jsonadapters.EstimateStatusJsonAdapter;
import com.lorrenix.proapp.helpers.jsonadapters.JobRequestStatusJsonAdapter;
import com.lorrenix.proapp.helpers.jsonadapters.PermissionJsonAdapter;
import com.lorrenix.proapp.helpers.jsonadapters.PurchaseOrderItemStatusJsonAdapter;
import com.lorrenix.proapp.helpers.jsonadapters.PurchaseOrderItemTypeJsonAdapter;
import com.lorrenix.proapp.helpers.jsonadapters.ServicerStatusJsonAdapter;
import com.lorrenix.proapp.helpers.jsonadapters.SubscriberETAJsonAdapter;
import com.lorrenix.proapp.helpers.jsonadapters.TaxonomyCoverageStatusJsonAdapter;
import com.lorrenix.proapp.helpers.jsonadapters.TaxonomyQuestionTypeJsonAdapter;
import com.lorrenix.proapp.helpers.jsonadapters.UriJsonAdapter;
import com.lorrenix.proapp.network.interceptors.AddHeadersInterceptor;
import com.lorrenix.proapp.network.interceptors.ForceUpdateInterceptor;
import com.lorrenix.proapp.network.interceptors.InternetCheckInterceptor;
import com.lorrenix.proapp.network.interceptors.ReceiveCookiesInterceptor;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

public class ServiceBuilder {

    /**
     * Built in the static initializer, which the class loader runs once. Any first use of the
     * class, even a call to getMoshi, builds all three HTTP clients.
     */
    private static ServiceBuilder instance = new ServiceBuilder();
    private final Retrofit retrofit;
    private final Retrofit googleRetrofit;
    private final Retrofit spellcheckerRetrofit;


    private ServiceBuilder() {
        retrofit = buildRetrofit();
        googleRetrofit = buildBasicRetrofit(NetworkConstants.GOOGLE_MAPS_BASE_URL);
        // The JVM system property proapp.spellchecker_base_url overrides the built-in default.
        // Retrofit throws if the URL's path does not end in a slash, so an override must keep one.
        spellcheckerRetrofit = buildBasicRetrofit(System.getProperty("proapp.spellchecker_base_url", "https://spellchecker.example/prod/"));
    }

    public static ServiceBuilder getInstance() {
        return instance;
    }


    /**
     * Each call makes a new proxy from the shared Retrofit, so callers may keep the result or ask
     * again. The HTTP client and its interceptors are shared either way.
     */
    public static TechnicianWS getTechnicianWS() {
        return getInstance().retrofit.create(TechnicianWS.class);
    }

    public static CancellationRequestWS getCancellationRequestWS() {
        return getInstance().retrofit.create(CancellationRequestWS.class);
    }

    public static DispatchWS getDispatchWS() {
        return getInstance().retrofit.create(DispatchWS.class);
    }

    public static JobRequestWS getJobRequestWS() {
        return getInstance().retrofit.create(JobRequestWS.class);
    }

    public static TrackingWS getTrackingWS() {
        return getInstance().retrofit.create(TrackingWS.class);
    }

    public static EstimateWS getEstimateWS() {
        return getInstance().retrofit.create(EstimateWS.class);
    }

    public static PushNotificationWS getPushNotificationWS() {
        return getInstance().retrofit.create(PushNotificationWS.class);
    }

    /**
     * Served by the plain client built for NetworkConstants.GOOGLE_MAPS_BASE_URL, not the app
     * client.
     */
    public static DirectionsService getDirectionsService() {
        return getInstance().googleRetrofit.create(DirectionsService.class);
    }

    public static TaxonomyWS getTaxonomyWS() {
        return getInstance().retrofit.create(TaxonomyWS.class);
    }

    public static SubscriptionWS getSubscriptionWS() {
        return getInstance().retrofit.create(SubscriptionWS.class);
    }

    public static SpellCheckerService getSpellcheckerService() {
        return getInstance().spellcheckerRetrofit.create(SpellCheckerService.class);
    }

    private Retrofit buildRetrofit() {
        //        MOSHI JSON formatter
        Moshi moshi = getMoshi();
        //        Build Retrofit
        return new Retrofit.Builder()
                .baseUrl(NetworkConstants.BASE_URL)
                .client(buildHttpClient())
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build();
    }


    /**
     * Builds a new Moshi on every call, so code parsing JSON outside Retrofit gets the same
     * adapters but not the same instance. Moshi tries added adapters in the order added, before
     * its built-in ones, so the listed type adapters take their types ahead of Kotlin reflection.
     */
    public static Moshi getMoshi() {
        return new Moshi.Builder().add(new CalendarJsonAdapter())
                .add(new CalendarStringJsonAdapter())
                .add(new DispatchStatusJsonAdapter())
                .add(new DispatchTypeJsonAdapter())
                .add(new DecisionOptionJsonAdapter())
                .add(new ServicerStatusJsonAdapter())
                .add(new JobRequestStatusJsonAdapter())
                .add(new EstimateStatusJsonAdapter())
                .add(new UriJsonAdapter())
                .add(new TaxonomyQuestionTypeJsonAdapter())
                .add(new TaxonomyCoverageStatusJsonAdapter())
                .add(new PermissionJsonAdapter())
                .add(new PurchaseOrderItemStatusJsonAdapter())
                .add(new PurchaseOrderItemTypeJsonAdapter())
                .add(new DeliveryMethodJsonAdapter())
                .add(new DeliveryOutcomeJsonAdapter())
                .add(new SubscriberETAJsonAdapter())
                .add(new AppointmentStatusJsonAdapter())
                .add(new KotlinJsonAdapterFactory())
                .add(SerializeNulls.JSON_ADAPTER_FACTORY)
                .build();
    }


    private OkHttpClient buildHttpClient() {
        // set your desired log level
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        // Network interceptors run after every application interceptor, just before sending, so
        // this would see the headers added below. At Level.NONE it logs nothing.
        okHttpClientBuilder.addNetworkInterceptor(new HttpLoggingInterceptor()
                .setLevel(HttpLoggingInterceptor.Level.NONE)
        );


        // Application interceptors run on the request in the order added, and in reverse on the
        // response. Headers go on first, reading the stored cookie before the call proceeds. A
        // cookie that ReceiveCookiesInterceptor saves therefore only reaches later requests.
        okHttpClientBuilder.addInterceptor(new AddHeadersInterceptor());
        okHttpClientBuilder.addInterceptor(new InternetCheckInterceptor());
        okHttpClientBuilder.addInterceptor(new ReceiveCookiesInterceptor());
        okHttpClientBuilder.addInterceptor(new ForceUpdateInterceptor());
        return okHttpClientBuilder.build();
    }

    /**
     * Client for outside hosts, with Moshi's Kotlin support only and no app interceptors. The stored auth
     * cookie and client header are never sent to these hosts.
     */
    private Retrofit buildBasicRetrofit(String baseUrl) {
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        okHttpClientBuilder.addNetworkInterceptor(new HttpLoggingInterceptor()
                .setLevel(HttpLoggingInterceptor.Level.NONE)
        );

        // A separate Moshi without the app's adapters, so replies from these hosts are read only
        // through Kotlin reflection and Moshi's built-in adapters.
        Moshi moshi = new Moshi.Builder().add(new KotlinJsonAdapterFactory())
                .build();

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClientBuilder.build())
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build();
    }

}
