package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A subreddit's sidebar as an embeddable fragment (the form of SidebarDialog that ActivitySubreddit
 * shows in its right-hand drawer). Added to a container, the dialog fragment shows no dialog: its
 * sidebar view, without the Close button, is the fragment's view.
 */
public class SidebarFragment extends SidebarDialog {

    public static SidebarFragment newInstance(String subreddit) {
        SidebarFragment fragment = new SidebarFragment();
        Bundle args = new Bundle();
        args.putString("sidebar", subreddit);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return buildSidebarView(container);
    }
}
