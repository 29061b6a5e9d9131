package app.base;

import android.os.Bundle;
import android.os.SystemClock;

import androidx.fragment.app.Fragment;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;

import loading.RecyclerLoadingHelper;

/**
 * Base of the pages (the tabs of DynamicActivity and the dashboard). A page builds itself in
 * onViewReady, which runs from onActivityCreated, after the view exists and after anything a
 * page sets in its own onActivityCreated before calling super. refreshData runs on every resume,
 * and restoreState gets the saved state when the page is recreated.
 */
public abstract class BaseFragment extends Fragment {

    /** The list's loading, empty and error states; set by attachStateLayout. */
    protected RecyclerLoadingHelper stateLayout;
    /** Set by a page once its first rows are shown. */
    protected boolean dataLoaded;
    private long lastClickTime = 0;

    public abstract void onViewReady(Bundle savedInstanceState);

    public abstract void refreshData();

    public abstract void restoreState(Bundle savedInstanceState);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onViewReady(savedInstanceState);
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshData();
    }

    protected void attachStateLayout(UltimateRecyclerView recyclerView) {
        stateLayout = new RecyclerLoadingHelper(recyclerView.getContext(), recyclerView);
    }

    /**
     * Accepts a tap only when a second has passed since the last accepted one, so a double tap
     * acts once. Rejected taps do not move the window.
     */
    protected boolean isClickAllowed() {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return false;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }
}
