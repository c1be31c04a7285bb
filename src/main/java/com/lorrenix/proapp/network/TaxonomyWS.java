/*
 * Retrofit endpoints that list covered items for one subscription within one taxonomy. Both take
 * the subscription id and the taxonomy id as path segments, in that order. One path reads
 * plan-covered items and the other the plan's optional coverage items.
 */
package com.lorrenix.proapp.network;

import com.lorrenix.proapp.entities.CoveredItemTOC;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface TaxonomyWS {

    @GET("api/web/technician/plan_covered_items/subscriptions/{subscriptionId}/taxonomies/{taxonomyId}")
    Call<List<CoveredItemTOC>> getPlanCoveredItems(@Path("subscriptionId") int subscriptionId,  @Path("taxonomyId") int taxonomyId);

    @GET("api/web/technician/subscriptions_plan_optional_coverage_items/subscriptions/{subscriptionId}/taxonomies/{taxonomyId}")
    Call<List<CoveredItemTOC>> getPlanOptionalCoveredItems(@Path("subscriptionId") int subscriptionId,  @Path("taxonomyId") int taxonomyId);
}
