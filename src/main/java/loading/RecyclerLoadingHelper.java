package loading;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.solrabex.beam.R;

/**
 * The loading, empty and error states of a list, drawn over its UltimateRecyclerView (a
 * FrameLayout). The rows stay where they are: a state only adds its view on top, and
 * showContent takes the state views away again.
 *
 * The loading view is the layout's own R.id.imageViewLoading when the list sits in a layout that
 * has one (the popups spin that image with getLoadingAnimation and hide it through
 * getLoadingView); otherwise it is a spinner placed in the middle of the list. A view whose
 * animation runs is still drawn while hidden, so the loading view's animation stops once it is
 * hidden. The empty and error states show a message, and a retry button when a retry listener is
 * set.
 */
public class RecyclerLoadingHelper {

    private final View loadingView;
    private final LinearLayout messageView;
    private final TextView messageText;
    private final Button retryButton;
    private View.OnClickListener retryListener;

    public RecyclerLoadingHelper(Context context, UltimateRecyclerView recyclerView) {
        View layoutLoadingView = findInAncestors(recyclerView, R.id.imageViewLoading);
        if (layoutLoadingView != null) {
            loadingView = layoutLoadingView;
        } else {
            ProgressBar spinner = new ProgressBar(context);
            spinner.setIndeterminate(true);
            spinner.setVisibility(View.GONE);
            recyclerView.addView(spinner, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            loadingView = spinner;
        }
        loadingView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (loadingView.getVisibility() != View.VISIBLE) {
                loadingView.clearAnimation();
            }
        });

        messageView = new LinearLayout(context);
        messageView.setOrientation(LinearLayout.VERTICAL);
        messageView.setGravity(Gravity.CENTER_HORIZONTAL);
        messageView.setVisibility(View.GONE);

        messageText = new TextView(context);
        messageText.setGravity(Gravity.CENTER);
        messageView.addView(messageText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        retryButton = new Button(context);
        retryButton.setText(R.string.text_retry);
        retryButton.setOnClickListener(this::onRetryClick);
        messageView.addView(retryButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        recyclerView.addView(messageView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * A full turn per second around the view's centre, repeated until the view's animation is
     * cleared. The popups run it on their loading image.
     */
    public static Animation getLoadingAnimation() {
        RotateAnimation rotation = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(1000);
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
        return rotation;
    }

    public View getLoadingView() {
        return loadingView;
    }

    public void showLoading() {
        messageView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    public void showContent() {
        loadingView.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
    }

    public void showEmpty() {
        showMessage(R.string.not_found);
    }

    public void showError() {
        showMessage(R.string.try_again);
    }

    public void setOnRetryClickListener(View.OnClickListener listener) {
        retryListener = listener;
    }

    /** For callers whose retry needs no view: method references and no-argument lambdas. */
    public void setOnRetryClickListener(Runnable listener) {
        retryListener = listener == null ? null : view -> listener.run();
    }

    private void showMessage(int messageRes) {
        loadingView.setVisibility(View.GONE);
        messageText.setText(messageRes);
        retryButton.setVisibility(retryListener != null ? View.VISIBLE : View.GONE);
        messageView.setVisibility(View.VISIBLE);
    }

    /**
     * The retry hides the message first, so the list shows again while the caller reloads it.
     */
    private void onRetryClick(View view) {
        messageView.setVisibility(View.GONE);
        if (retryListener != null) {
            retryListener.onClick(view);
        }
    }

    /**
     * Looks for the id in the list's parent, then in the parent's parent and so on, so that a view
     * beside the list (not inside it) is found.
     */
    private static View findInAncestors(View view, int id) {
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            View found = ((View) parent).findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
