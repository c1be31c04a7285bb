/*
 * Shows job requests in a RecyclerView with one click listener for all rows; setJobRequests
 * replaces the list and redraws every row.
 */
package com.lorrenix.proapp.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.adapters.viewholders.JobRequestViewHolder;
import com.lorrenix.proapp.entities.JobRequest;

import java.util.List;

public class JobRequestsAdapter extends RecyclerView.Adapter<JobRequestViewHolder> {

    private View.OnClickListener onJobRequestClickListener;

    private List<JobRequest> jobRequests;

    public JobRequestsAdapter(View.OnClickListener onJobRequestClickListener) {
        this.onJobRequestClickListener = onJobRequestClickListener;
    }

    @Override
    public JobRequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_job_request, parent, false);
        // Every row shares this listener, so it has to tell requests apart by the clicked view.
        view.setOnClickListener(onJobRequestClickListener);
        return new JobRequestViewHolder(view);
    }

    @Override
    public void onBindViewHolder(JobRequestViewHolder holder, int position) {
        holder.populate(jobRequests.get(position));
    }

    @Override
    public int getItemCount() {
        // Until setJobRequests is called the list is null, which counts as no rows.
        return jobRequests != null ? jobRequests.size() : 0;
    }

    /**
     * Stores the caller's list as it is, so later changes to it show only after another notify.
     */
    public void setJobRequests(List<JobRequest> jobRequests) {
        this.jobRequests = jobRequests;
        notifyDataSetChanged();
    }
}
