/*
 * A bottom sheet that describes the user's subscription state from two flags, subscribed and
 * loggedIn, passed in its arguments. onAttach takes the host as SubscriptionCallbacks, onCreate
 * reads the flags, onViewCreated keeps the root view, and onActivityCreated picks the title,
 * message and buttons from the flags. Button taps are forwarded to the host, and the action button
 * also closes the sheet.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.elneren.apps.reddit_now.R;

public class SubscriptionStatusSheet extends BottomSheetDialogFragment {

    /**
     * Set in onAttach; the click handlers call it without a null check, so the host must implement
     * the interface.
     */
    private SubscriptionStatusSheet.SubscriptionCallbacks callbacks;
    private View rootView;
    /**
     * Both stay false unless both argument keys are present, and two false flags select the
     * unsubscribed, logged-out case.
     */
    private boolean subscribed, loggedIn;

    /**
     * These keys must match the ones read in onCreate().
     */
    public static SubscriptionStatusSheet newInstance(boolean subscribed, boolean loggedIn) {
        SubscriptionStatusSheet fragment = new SubscriptionStatusSheet();
        Bundle args = new Bundle();
        args.putBoolean("IS_SUBSCRIBED", subscribed);
        args.putBoolean("IS_LOGGED_IN", loggedIn);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Skips all binding when no activity is attached.
        if(getActivity() ==null) return;

        final TextView title = rootView.findViewById(R.id.textview_title);
        final TextView message = rootView.findViewById(R.id.textview_message);
        final Button btnInfo = rootView.findViewById(R.id.btn_info);
        final Button btnAction = rootView.findViewById(R.id.btn_action);

        // Three cases are handled. Subscribed and logged in matches none of them, so the layout
        // keeps its default text and buttons. The learn-more button is the only one that does not
        // call dismiss().
        if(subscribed && !loggedIn) {
            title.setText(R.string.revenuecat_subscribed_logged_out_title);
            message.setText(R.string.revenuecat_subscribed_logged_out_message);
            btnInfo.setVisibility(View.GONE);
            btnAction.setText(R.string.revenuecat_subscribed_logged_out_button);
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callbacks.onLoginRequested();
                    dismiss();
                }
            });
        }
        else if(!subscribed && loggedIn) {
            title.setText(R.string.revenuecat_unsubscribed_logged_in_title);
            message.setText(R.string.revenuecat_unsubscribed_logged_in_message);
            btnInfo.setVisibility(View.GONE);
            btnAction.setText(R.string.revenuecat_unsubscribed_logged_in_button);
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callbacks.onSubscribeRequested();
                    dismiss();
                }
            });
        }
        else if(!subscribed) {
            title.setText(R.string.revenuecat_unsubscribed_logged_out_title);
            message.setText(R.string.revenuecat_unsubscribed_logged_out_message);
            // Made visible explicitly, since the other two cases hide it.
            btnInfo.setVisibility(View.VISIBLE);
            btnInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callbacks.onLearnMoreRequested();
                }
            });
            btnAction.setText(R.string.revenuecat_unsubscribed_logged_out_button);
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callbacks.onSubscribeRequested();
                    dismiss();
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails here with a ClassCastException
            // naming the context, rather than later at a button tap.
            callbacks = (SubscriptionStatusSheet.SubscriptionCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    context.toString() + " must implement FragmentRevenueCatStatus.Callbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both keys are required; with either one missing, both flags keep their default of false.
        if(getArguments() != null && getArguments().containsKey("IS_SUBSCRIBED") && getArguments().containsKey("IS_LOGGED_IN") ) {
            subscribed = getArguments().getBoolean("IS_SUBSCRIBED");
            loggedIn = getArguments().getBoolean("IS_LOGGED_IN");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_revenuecat_status, container, false);
    }

    /**
     * Implemented by the host context; each method matches one button action on the sheet.
     */
    public interface SubscriptionCallbacks {
        void onLearnMoreRequested();
        void onSubscribeRequested();
        void onLoginRequested();
    }
}
