/*
 * Retrofit endpoints for one subscription, keyed by the subscription id in the URL path. One reads
 * its initial service contract and the other lists its plan's optional coverage items. Instances
 * come from ServiceBuilder's app client, which adds the stored auth cookie.
 */
package com.lorrenix.proapp.network;

import com.lorrenix.proapp.entities.CoveredItemTOC;
import com.lorrenix.proapp.entities.InitialContract;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface SubscriptionWS {

    @GET("api/web/technician/subscriptions/{subscriptionId}/service_contract/initial_contract")
    Call<InitialContract> getInitialSubscription(@Path("subscriptionId") int subscriptionId);

    @GET("api/web/technician/subscriptions/{subscriptionId}/subscriptions_plan_optional_coverage_items")
    Call<List<CoveredItemTOC>> getOptionalCoveredItems(@Path("subscriptionId") int subscriptionId);



}
