/*
 * Shows a bottom sheet of actions for the floating button and forwards each tap to the host. The
 * host is captured in onAttach and the view in onViewCreated. The row listeners are wired in
 * onActivityCreated, which runs after both, so callbacks and fabSheetView are set before any row
 * can be tapped. Rows missing from the inflated layout are skipped, so a layout can leave out
 * actions it does not offer.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.elneren.apps.reddit_now.R;

/**
 * Bottom sheet of floating-button actions. Each row calls the host's callback and then dismiss(). The
 * host context must implement FabMenuCallbacks.
 */
public class FabOverflowMenuFragment extends BottomSheetDialogFragment {

    /**
     * One method per row: comment, refresh, sort submissions, sort comments, submit post and view
     * sidebar. The sheet reports nothing else to the host.
     */
    public interface FabMenuCallbacks {
        public void onSubmitPostClicked();
        public void refreshPosts();
        public void onCommentClicked();
        public void onSortCommentsClicked();
        public void onViewSidebarClicked();
        public void onSortClicked();
    }

    /**
     * The root view from onCreateView, kept so onActivityCreated can find the rows.
     */
    private View fabSheetView;
    /**
     * The attaching context cast to this interface. It is not cleared on detach.
     */
    private FabMenuCallbacks callbacks;


    /**
     * Sets no arguments, so the sheet has no per-instance state to restore.
     */
    public static FabOverflowMenuFragment newInstance() {
        FabOverflowMenuFragment fragment = new FabOverflowMenuFragment();
        return fragment;
    }

    /**
     * Fragments are recreated through this constructor, so it must stay public and take no
     * arguments.
     */
    public FabOverflowMenuFragment() {
        // Required empty public constructor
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
        fabSheetView = view;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TextView refreshOption = (TextView)fabSheetView.findViewById(R.id.fab_sheet_item_refresh);
        TextView submitPost = (TextView)fabSheetView.findViewById(R.id.fab_sheet_item_submit_post);
        TextView viewSidebar = (TextView)fabSheetView.findViewById(R.id.fab_sheet_item_view_sidebar);
        TextView sortSubmissions = (TextView)fabSheetView.findViewById(R.id.fab_sheet_item_sort);
        TextView sortComments = (TextView)fabSheetView.findViewById(R.id.fab_sheet_item_sort_comments);
        TextView commentSubmission = (TextView)fabSheetView.findViewById(R.id.fab_sheet_item_comment);
        // Each row is looked up by id and is null when the layout lacks it. A missing row just
        // offers no action.
        if(commentSubmission!=null){
            commentSubmission.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The host is notified before dismiss(), the same order used for every row.
                    callbacks.onCommentClicked();
                    dismiss();
                }
            });
        }
        if(refreshOption!=null){
            refreshOption.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    callbacks.refreshPosts();
                    dismiss();

                }
            });
        }
        if(sortSubmissions!=null){
            sortSubmissions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbacks.onSortClicked();
                    dismiss();

                }
            });
        }
        if(sortComments!=null){
            sortComments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbacks.onSortCommentsClicked();
                    dismiss();
                }
            });
        }
        if(submitPost!=null){
            submitPost.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   callbacks.onSubmitPostClicked();
                   dismiss();
               }
            });
        }
        if(viewSidebar!=null){
            viewSidebar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbacks.onViewSidebarClicked();
                    dismiss();
                }
            });
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A context that does not implement the interface fails at attach time with a
            // ClassCastException naming it, rather than at the first tap.
            callbacks = (FabMenuCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement FragmentFabOverflowMenu.Callbacks");
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_fab_overflow_menu, container, false);
    }
}
