/*
 * Base class for each step screen of the estimate flow. onCreateView inflates the subclass's
 * layout, passes it to initViews, then calls the onCreateViewFinished hook, so subclasses bind
 * views first and load data second. Every other helper hands the call to the host activity when it
 * is an EstimateActivity. That activity holds the shared estimate state (wrapper, dispatch, repair
 * items, uploaded media) and drives navigation and progress, so step fragments keep no copy of it.
 */
package com.lorrenix.proapp.fragments.estimate;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorrenix.proapp.activities.EstimateActivity;
import com.lorrenix.proapp.entities.CreateEstimateWrapper;
import com.lorrenix.proapp.entities.Dispatch;
import com.lorrenix.proapp.entities.TaxonomyRepairItem;

import java.util.List;
import java.util.Map;

public abstract class EstimateFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The false argument leaves attaching to the fragment manager, which adds the returned
        // view itself.
        View rootView = inflater.inflate(getLayoutRes(), container, false);

        initViews(rootView);

        // Runs only after initViews, so an override can rely on every view field being bound
        // already.
        onCreateViewFinished();

        return rootView;
    }

    protected void openNextScreen(Class<? extends EstimateFragment> fragmentClass, @Nullable Bundle args) {
        // When the host is not an EstimateActivity, navigation is silently dropped. This includes
        // a detached fragment, since getActivity() is then null and instanceof yields false.
        if (getActivity() instanceof EstimateActivity) {
            ((EstimateActivity) getActivity()).openNextScreen(fragmentClass, args);
        }
    }

    protected void goStepBack() {
        if (getActivity() instanceof EstimateActivity) {
            ((EstimateActivity) getActivity()).goStepBack();
        }
    }

    protected CreateEstimateWrapper getEstimateWrapper() {
        if (getActivity() instanceof EstimateActivity) {
            return ((EstimateActivity) getActivity()).getEstimateWrapper();
        }

        // Every getter returns null when there is no EstimateActivity host, so callers reached
        // before attach or after detach must be ready for null.
        return null;
    }

    protected Dispatch getDispatch() {
        if (getActivity() instanceof EstimateActivity) {
            return ((EstimateActivity) getActivity()).getDispatch();
        }

        return null;
    }

    protected List<TaxonomyRepairItem> getTaxonomyRepairItems() {
        if (getActivity() instanceof EstimateActivity) {
            return ((EstimateActivity) getActivity()).getTaxonomyRepairItems();
        }

        return null;
    }

    public Map<Uri, String> getAllUploadedImages() {
        if (getActivity() instanceof EstimateActivity) {
            return ((EstimateActivity) getActivity()).getAllUploadedImages();
        }

        return null;
    }

    public List<Uri> getUploadedEstimateImages() {
        if (getActivity() instanceof EstimateActivity) {
            return ((EstimateActivity) getActivity()).getUploadedEstimateImages();
        }

        return null;
    }

    public Map<Integer, List<Uri>> getUploadedQuestionImages() {
        if (getActivity() instanceof EstimateActivity) {
            return ((EstimateActivity) getActivity()).getUploadedQuestionImages();
        }

        return null;
    }

    public Map<String, String> getUploadedVoiceNotes() {
        if (getActivity() instanceof EstimateActivity) {
            return ((EstimateActivity) getActivity()).getUploadedVoiceNotes();
        }

        return null;
    }

    protected void showProgress() {
        if (getActivity() instanceof EstimateActivity) {
            ((EstimateActivity) getActivity()).showProgress();
        }
    }

    protected void hideProgress() {
        if (getActivity() instanceof EstimateActivity) {
            ((EstimateActivity) getActivity()).hideProgress();
        }
    }

    protected void openClientsPlanCoverage() {
        if (getActivity() instanceof EstimateActivity) {
            ((EstimateActivity) getActivity()).openClientsPlanCoverage();
        }
    }

    /**
     * Layout resource that onCreateView inflates for this step.
     */
    protected abstract int getLayoutRes();

    /**
     * Called once per view creation with the freshly inflated root, before onCreateViewFinished.
     */
    protected abstract void initViews(View rootView);

    /**
     * Empty by default; override it for work that needs both bound views and the activity's
     * estimate state.
     */
    protected void onCreateViewFinished() {

    }

}
