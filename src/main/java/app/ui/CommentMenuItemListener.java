/*
 * Turns a choice from a comment's overflow popup into an action on that comment: opening the
 * author's profile, deleting, sharing a link, reporting, copying the text, editing it in the
 * markdown editor or scrolling to the parent comment. It reads both the comment and the hosting
 * CommentsFragment through the CommentMenuListener that built the popup, so it stays bound to the
 * one comment that was tapped. Each handled item hides the fragment's bottom sheet afterwards and
 * returns true. Any other id returns false and is left unconsumed.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.activities.ActivityMarkdownEditor;
import com.elneren.apps.reddit_now.activities.ActivityProfile;

import app.api.AccountManager2;

/**
 * A new instance is made each time CommentMenuListener shows a popup, so menuListener is fixed for
 * the life of that menu.
 */
class CommentMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    final CommentMenuListener menuListener;

    CommentMenuItemListener(CommentMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_author_profile:
                Intent profile = new Intent(menuListener.fragment.getActivity(), ActivityProfile.class);
                profile.putExtra("author",menuListener.comment.getAuthor());
                menuListener.fragment.getActivity().startActivity(profile);
                menuListener.fragment.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                return true;
            case R.id.action_delete_comment:
                menuListener.fragment.showDeleteCommentDialog(menuListener.comment).show();
                menuListener.fragment.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                return true;
            case R.id.action_share:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT,menuListener.fragment.link.getTitle());
                intent.putExtra(Intent.EXTRA_TEXT,"https://www.reddit.com"+menuListener.fragment.link.getPermalink()+menuListener.comment.getId());
                intent.setType("text/plain");
                menuListener.fragment.startActivity(Intent.createChooser(intent,menuListener.fragment.getResources().getText(R.string.action_share)));
                menuListener.fragment.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                return true;
            case R.id.action_report:
                menuListener.fragment.showReportDialog(menuListener.comment).show();
                menuListener.fragment.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                return true;
            case R.id.action_copy_text:
                ClipboardManager clipboard = (ClipboardManager)menuListener.fragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Comment Text",menuListener.comment.getBody());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(menuListener.fragment.getActivity(),menuListener.fragment.getActivity().getString(R.string.copy_clipboard_success),Toast.LENGTH_LONG).show();
                menuListener.fragment.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                return true;
            case R.id.action_edit_comment:
                // Without a login the editor is not opened and a toast asks the user to log in.
                // The sheet is hidden in both cases.
                if(AccountManager2.getInstance().isLoggedIn()) {
                    Intent editor = new Intent(menuListener.fragment.getActivity(), ActivityMarkdownEditor.class);
                    // The editor gets the kind "t1", the parent and comment fullnames and the
                    // current body to edit. Its result comes back to the fragment under request
                    // code 103.
                    editor.putExtra("EDITOR_TYPE", "t1");
                    editor.putExtra("PARENT_FULLNAME", menuListener.comment.getParentId());
                    editor.putExtra("COMMENT_FULLNAME",menuListener.comment.getFullname());
                    editor.putExtra("MARKDOWN_TO_EDIT",menuListener.comment.getBody());
                    menuListener.fragment.startActivityForResult(editor, 103);
                    menuListener.fragment.getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.scale_fade_out);
                }else{
                    Toast.makeText(menuListener.fragment.getActivity(),menuListener.fragment.getString(R.string.login_to_comment),Toast.LENGTH_LONG).show();

                }
                menuListener.fragment.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                return true;
            case R.id.action_jump_to_parent_comment:
                String parentId = menuListener.comment.getParentId();
                // Parent ids carry a "t1_" prefix, which is stripped because the adapter is
                // searched by bare comment id. A result of -1 means the parent is not among the
                // visible comments, and then only the sheet is hidden.
                int parentPosition = menuListener.fragment.commentAdapter.indexOfVisibleCommentId(parentId.replace("t1_", ""));
                if(parentPosition!=-1)
                menuListener.fragment.getListView().setSelection(parentPosition+1);
                menuListener.fragment.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                return true;
            default:
                // Returning false tells the popup that this listener did not handle the item.
                return false;
        }
    }
}
