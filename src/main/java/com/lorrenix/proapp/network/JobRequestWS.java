/*
 * Retrofit declarations to list a technician's job requests and to answer one by id, accepting or
 * declining it.
 */
package com.lorrenix.proapp.network;

import com.lorrenix.proapp.entities.JobRequest;
import com.lorrenix.proapp.entities.requests.AcceptJobRequest;
import com.lorrenix.proapp.entities.requests.DeclineJobRequest;
import com.lorrenix.proapp.entities.responses.AnsweredJobRequestResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface JobRequestWS {

    @GET("api/web/technician/servicer_job_requests")
    Call<List<JobRequest>> getJobRequests();

    @PUT("api/web/technician/servicer_job_requests/{id}")
    Call<AnsweredJobRequestResponse> acceptJobRequest(@Path("id") int id,
                                                      @Body AcceptJobRequest request);

    /**
     * Accept and decline share the same PUT path; only the body type, AcceptJobRequest or
     * DeclineJobRequest, differs between the two answers.
     */
    @PUT("api/web/technician/servicer_job_requests/{id}")
    Call<AnsweredJobRequestResponse> declineJobRequest(@Path("id") int id,
                                                       @Body DeclineJobRequest request);

}
