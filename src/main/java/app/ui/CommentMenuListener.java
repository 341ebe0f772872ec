/*
 * Builds and shows the overflow popup for one comment when its menu view is clicked, first
 * removing the edit and delete entries where they do not apply. Item clicks go to a new
 * CommentMenuItemListener, which reads the fragment and comment back from this object.
 */
package app.ui;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.apis.reddit.things.Comment;

import app.api.AccountManager2;

class CommentMenuListener implements View.OnClickListener {
    final CommentsFragment fragment;
    final Comment comment;
    CommentMenuListener(CommentsFragment f, Comment c) {
        fragment= f;
        comment = c;

    }

    @Override
    public void onClick(View v) {
        PopupMenu commentMenu = new PopupMenu(fragment.getActivity(),v);
        commentMenu.inflate(R.menu.comment_overflow_menu);
        // Edit and delete are only offered on the logged-in user's own comments
        if(AccountManager2.getInstance().isLoggedIn()) {
            // When logged in, the two entries are removed only for a "t1" comment whose author is
            // known and differs, ignoring case, from the account's username. Any other comment
            // keeps them.
            if(comment.getKind().equalsIgnoreCase("t1") && comment.getAuthor()!=null && AccountManager2.getInstance().isLoggedIn() && !comment.getAuthor().equalsIgnoreCase(AccountManager2.getInstance().getUsername())) {
                commentMenu.getMenu().removeItem(R.id.action_edit_comment);
                commentMenu.getMenu().removeItem(R.id.action_delete_comment);
            }
        }else{
            commentMenu.getMenu().removeItem(R.id.action_edit_comment);
            commentMenu.getMenu().removeItem(R.id.action_delete_comment);
        }
        commentMenu.setOnMenuItemClickListener(new CommentMenuItemListener(CommentMenuListener.this));
        commentMenu.show();
    }
}
