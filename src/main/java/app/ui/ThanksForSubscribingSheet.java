package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.elneren.apps.reddit_now.R;

/**
 * Sheet whose two buttons report back to the hosting context through Callbacks.
 */
public class ThanksForSubscribingSheet extends BottomSheetDialogFragment {

	private Callbacks callbacks;
	private View rootView;

	public static ThanksForSubscribingSheet newInstance() {
		return new ThanksForSubscribingSheet();
	}

	public interface Callbacks {
		void close();
		void onReviewClicked();
	}

	@Override
	public void H0() {
		super.H0();
	}

	@Override
	public void O0() {
		super.O0();
	}

	@Override
	public void P0() {
		super.P0();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		rootView = view;
	}

	@Override
	public void m0(Bundle savedInstanceState) {
		super.m0(savedInstanceState);

		// Listeners are only attached when l() is non-null. Otherwise the buttons do nothing.
		if (l() != null) {
			Button reviewButton = rootView.findViewById(R.id.btn_review);
			Button closeButton = rootView.findViewById(R.id.btn_close);

			reviewButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The host is notified before S1() is called.
					callbacks.onReviewClicked();
					S1();
				}
			});

			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callbacks.close();
					S1();
				}
			});
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// The context this sheet attaches to must implement Callbacks. Any other context fails
			// here with a ClassCastException that names it.
			callbacks = (Callbacks) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement FragmentThanksForSubscribing.Callbacks");
		}
	}

	@Override
	public void s0(Bundle savedInstanceState) {
		super.s0(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_thanks_for_subscribing, container, false);
	}
}
