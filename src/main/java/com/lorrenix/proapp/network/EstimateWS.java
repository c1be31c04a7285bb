/*
 * Retrofit declarations for a dispatch's estimate work. They create, load and update the estimate,
 * including a form-based variant, and manage its parts. They read estimate questions, taxonomy
 * repair items, agreed pricing and costs, and upload, list and delete media. They also confirm
 * purchase order items and their shipping, request OCR data and send speech-to-text analytics.
 * Most calls name the dispatch by confirmation number; parts calls add an estimate id, and
 * purchase order calls use the estimate id instead.
 */
package com.lorrenix.proapp.network;

import com.lorrenix.proapp.entities.Estimate;
import com.lorrenix.proapp.entities.EstimateCosts;
import com.lorrenix.proapp.entities.OcrMetadata;
import com.lorrenix.proapp.entities.Part;
import com.lorrenix.proapp.entities.PurchaseOrder;
import com.lorrenix.proapp.entities.PurchaseOrderItem;
import com.lorrenix.proapp.entities.TaxonomyRepairItem;
import com.lorrenix.proapp.entities.requests.ConfirmPurchaseOrderRequest;
import com.lorrenix.proapp.entities.requests.ConfirmShippingRebuildRequest;
import com.lorrenix.proapp.entities.requests.ConfirmationNumberRequest;
import com.lorrenix.proapp.entities.requests.EstimateAiSpeechAnalyticsRequest;
import com.lorrenix.proapp.entities.requests.OcrRequest;
import com.lorrenix.proapp.entities.requests.SubmitEstimateRequest;
import com.lorrenix.proapp.entities.requests.UpdateEstimateRequest;
import com.lorrenix.proapp.entities.requests.UploadDispatchMedia;
import com.lorrenix.proapp.entities.requests.UploadMediaRequest;
import com.lorrenix.proapp.entities.responses.EstimateQnResponse;
import com.lorrenix.proapp.entities.responses.RepairItemPricingResponse;
import com.lorrenix.proapp.entities.responses.UploadImageResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface EstimateWS {

    /**
     * Every path here begins with a slash, so Retrofit resolves it from the host root and ignores
     * any path segment of the base URL. Parts are addressed under both the confirmation number and
     * the estimate id.
     */
    @POST("/api/web/technician/dispatch/{confirmationNumber}/estimate/{estimateId}/parts")
    Call<Part> addPart(@Path("confirmationNumber") String confirmationNumber,
                       @Path("estimateId") int estimateId,
                       @Body Part part);

    /**
     * Sends the full Part as the body to the partId path and gets a Part back.
     */
    @PUT("/api/web/technician/dispatch/{confirmationNumber}/estimate/{estimateId}/parts/{partId}")
    Call<Part> updatePart(@Path("confirmationNumber") String confirmationNumber,
                          @Path("estimateId") int estimateId,
                          @Path("partId") int partId,
                          @Body Part part);

    /**
     * A DELETE with no body that still expects a Part in the response.
     */
    @DELETE("/api/web/technician/dispatch/{confirmationNumber}/estimate/{estimateId}/parts/{partId}")
    Call<Part> deletePart(@Path("confirmationNumber") String confirmationNumber,
                          @Path("estimateId") int estimateId,
                          @Path("partId") int partId);

    @GET("/api/web/technician/dispatch/{confirmationNumber}/estimate/{estimateId}/parts")
    Call<List<Part>> getParts(@Path("confirmationNumber") String confirmationNumber,
                              @Path("estimateId") int estimateId);

    /**
     * Reads the estimate by confirmation number alone, without the estimate id that the parts
     * calls need.
     */
    @GET("/api/web/technician/dispatch/{confirmationNumber}/estimate")
    Call<Estimate> getEstimate(@Path("confirmationNumber") String confirmationNumber);

    /**
     * Creation takes the confirmation number in the body, not the path.
     */
    @POST("/api/web/technician/dispatch_estimates")
    Call<Estimate> createEstimate(@Body ConfirmationNumberRequest request);

    /**
     * This update takes an UpdateEstimateRequest, while the form_based_estimate calls take a
     * SubmitEstimateRequest.
     */
    @PUT("/api/web/technician/dispatch/{confirmationNumber}/estimate")
    Call<Estimate> updateEstimate(@Path("confirmationNumber") String confirmationNumber,
                                  @Body UpdateEstimateRequest request);

    /**
     * Same path as submitFormBasedEstimate; PUT here versus POST there is what tells the two calls
     * apart.
     */
    @PUT("/api/web/technician/dispatch/{confirmationNumber}/form_based_estimate")
    Call<Estimate> updateFormBasedEstimate(@Path("confirmationNumber") String confirmationNumber,
                                           @Body SubmitEstimateRequest request);

    @POST("/api/web/technician/dispatch/{confirmationNumber}/form_based_estimate")
    Call<Estimate> submitFormBasedEstimate(@Path("confirmationNumber") String confirmationNumber,
                                           @Body SubmitEstimateRequest request);

    /**
     * The taxonomy id goes in the query here, but in the path for getTaxonomyRepairItems.
     */
    @GET("/api/web/technician/dispatch_estimate_questions")
    Call<EstimateQnResponse> getEstimateQuestions(@Query("taxonomyId") int taxonomyId);

    /**
     * The confirmation number is a query parameter here, next to the taxonomy id in the path.
     */
    @GET("/api/web/technician/repair-item-taxonomy/{taxonomyId}")
    Call<List<TaxonomyRepairItem>> getTaxonomyRepairItems(@Path("taxonomyId") int taxonomyId,
                                                          @Query("confirmationNumber") String confirmationNumber);

    /**
     * Agreed repair item pricing is fetched per dispatch, keyed by confirmation number only.
     */
    @GET("/api/web/technician/servicer_agreed_repair_item_pricing/agreed_pricing/dispatches/{confirmationNumber}")
    Call<RepairItemPricingResponse> getTaxonomyRepairItemPricing(@Path("confirmationNumber") String confirmationNumber);

    @GET("/api/web/technician/dispatch/{confirmationNumber}/estimate-costs")
    Call<EstimateCosts> getEstimateCosts(@Path("confirmationNumber") String confirmationNumber);

    /**
     * Posts under dispatch/, while getSubmittedImages reads from dispatches/, in the plural.
     */
    @POST("/api/web/technician/dispatch/{confirmationNumber}/images")
    Call<UploadImageResponse> uploadAdditionalMedia(@Path("confirmationNumber") String confirmationNumber,
                                                    @Body UploadDispatchMedia media);

    /**
     * Returns a string array; deleteTempMedia takes a single file name in its path.
     */
    @POST("/api/web/technician/dispatch/{confirmationNumber}/temp_media")
    Call<String[]> uploadTempMedia(@Path("confirmationNumber") String confirmationNumber,
                                   @Body UploadMediaRequest media);

    /**
     * The file name is a path parameter, so Retrofit URL-encodes it as one path segment.
     */
    @DELETE("/api/web/technician/dispatch/{confirmationNumber}/temp_media/{fileName}")
    Call<Void> deleteTempMedia(@Path("confirmationNumber") String confirmationNumber,
                               @Path("fileName") String fileName);

    @POST("/api/web/technician/dispatch/{confirmationNumber}/temp_media/start_session")
    Call<Void> startMediaSession(@Path("confirmationNumber") String confirmationNumber);

    /**
     * Takes no parameters, unlike getPurchaseOrders, which needs an estimate id.
     */
    @GET("/api/web/technician/purchase_orders_for_confirmation")
    Call<List<PurchaseOrder>> getPurchaseOrderForConfirmation();

    @GET("/api/web/technician/estimate/{estimateId}/procurement/purchase_order")
    Call<List<PurchaseOrder>> getPurchaseOrders(@Path("estimateId") int estimateId);

    /**
     * Purchase order calls are keyed by estimate id and purchase order id rather than confirmation
     * number, and return a list of PurchaseOrderItem.
     */
    @POST("/api/web/technician/estimate/{estimateId}/procurement/purchase_order/{purchaseOrderId}/items/confirm")
    Call<List<PurchaseOrderItem>> confirmPurchaseOrderItem(@Path("estimateId") int estimateId,
                                                           @Path("purchaseOrderId") int purchaseOrderId,
                                                           @Body ConfirmPurchaseOrderRequest requestObject);

    /**
     * Same path pattern as confirmPurchaseOrderItem but ending in shipping, with a
     * ConfirmShippingRebuildRequest body.
     */
    @POST("/api/web/technician/estimate/{estimateId}/procurement/purchase_order/{purchaseOrderId}/items/shipping")
    Call<List<PurchaseOrderItem>> confirmShippingPurchaseOrderItem(@Path("estimateId") int estimateId,
                                                                   @Path("purchaseOrderId") int purchaseOrderId,
                                                                   @Body ConfirmShippingRebuildRequest requestObject);

    @GET("/api/web/technician/dispatches/{confirmationNumber}/images")
    Call<List<String>> getSubmittedImages(@Path("confirmationNumber") String confirmationNumber);

    @GET("/api/web/technician/dispatches/{confirmationNumber}/voice_memos")
    Call<List<String>> getSubmittedVoiceNotes(@Path("confirmationNumber") String confirmationNumber);

    /**
     * OCR takes no path parameters; all input travels in the OcrRequest body.
     */
    @POST("/api/web/technician/ocr")
    Call<OcrMetadata> getOcrInfo(@Body OcrRequest request);

    /**
     * Returns Void, so only the HTTP status of the response shows whether it succeeded.
     */
    @POST("/api/web/technician/ai_analytics/dispatch_estimate_speech_to_text")
    Call<Void> sendAiSpeechAnalytics(@Body EstimateAiSpeechAnalyticsRequest analytics);

}
