/*
 * Shows a bottom sheet with a review button and a close button. Each button reports to the host
 * activity through Callbacks and then dismisses the sheet. onAttach requires the attaching context
 * to implement Callbacks, and onActivityCreated wires the buttons found in the view saved by
 * onViewCreated.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.elneren.apps.reddit_now.R;

public class ThanksForSubscribingSheet extends BottomSheetDialogFragment {

	/**
	 * Assigned in onAttach from the host context and called from both button listeners.
	 */
	private Callbacks callbacks;
	private View rootView;

	public static ThanksForSubscribingSheet newInstance() {
		return new ThanksForSubscribingSheet();
	}

	/**
	 * The host activity implements this; close and onReviewClicked match the two buttons.
	 */
	public interface Callbacks {
		void close();
		void onReviewClicked();
	}

	/**
	 * This override and the next two only call super.
	 */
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

		// Listeners are only attached when getActivity() is non-null. Otherwise the buttons do nothing.
		if (getActivity() != null) {
			Button reviewButton = rootView.findViewById(R.id.btn_review);
			Button closeButton = rootView.findViewById(R.id.btn_close);

			reviewButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The host is notified before dismiss() is called.
					callbacks.onReviewClicked();
					dismiss();
				}
			});

			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same order as the review button: the host hears of the close before the
					// sheet is dismissed.
					callbacks.close();
					dismiss();
				}
			});
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// A host that does not implement Callbacks fails at attach time with a
			// ClassCastException naming the host, rather than when a button is tapped.
			callbacks = (Callbacks) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement FragmentThanksForSubscribing.Callbacks");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_thanks_for_subscribing, container, false);
	}
}
