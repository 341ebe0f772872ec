/*
 * Represents one entry of a comment tree parsed from JSON. An entry is either a full comment of
 * kind t1, or a placeholder of kind "more" that keeps only a count. A t1 comment's body is
 * trimmed, formatted and rendered into a markdown view. Entries are linked into a tree through
 * addChild. toggleCollapsed and setHidden walk that tree to hide the descendants of a folded
 * comment, without disturbing subtrees that were folded on their own. Parcelling writes only the
 * raw JSON data, and the Parcel constructor restores just that data.
 */
package com.elneren.apps.reddit_now.redditapi.things;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.view.ViewGroup;

import b.a.a.a.b_2;
import org.json.simple.JSONObject;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.markdown.Markdown;
import com.elneren.apps.reddit_now.markdown.format.TextFormatter;
import com.elneren.apps.reddit_now.utils.ThemeUtils;

import java.util.Iterator;
import java.util.LinkedList;

public class Comment extends Thing implements Parcelable {
	private static final String TAG = Comment.class.getName();

    /*
	 * Fields
	 */
	private String body;
	private String subreddit;
	private String linkId;
	private double edited;
	private String parentId;
	private boolean isNew;
	private boolean stickied;
	private String author;
	private String authorFlairCssClass;
	private Spanned authorFlairText;
	private int ups;
	private int downs;
	private Boolean scoreHidden;
	private Boolean likes;
	private boolean saved;
	private int score;
	private int gilded;
	private String subredditId;
	private Spanned linkTitle;
	private String context;
	private double created;
	private double createdUtc;

	/**
	 * Formatted copy of the body, set by setRenderedBody. It stays null when the body is empty.
	 */
	private CharSequence renderedBody;
	/**
	 * Used only by entries of kind "more"; it stays 0 when the count field is absent.
	 */
	private int moreCount = 0;

	/**
	 * Untyped list of child entries. toggleCollapsed and setHidden cast each element back to
	 * Comment.
	 */
	private final LinkedList children = new LinkedList();
	private ViewGroup view;
	private int depth;
	/**
	 * collapsed marks a comment the user folded; hidden marks a comment inside a folded subtree.
	 * They are kept apart so that unfolding an ancestor does not reopen a subtree that was folded
	 * by itself.
	 */
	private boolean collapsed = false;
	private boolean hidden = false;

	public Comment() {}

    /*
     * Logic to create Comment object from a JSON object
     */
	public Comment(Context context,String kind, JSONObject jObject, int depth){
    	// Depth is stored before the try, so it is kept even if parsing fails.
    	this.depth = depth;
    	try{
			// Removes body_html from, and adds kind to, the caller's own JSON object before
			// handing it to setData.
			jObject.remove("body_html");
			jObject.put("kind",kind);
			super.setData(jObject);
			super.setId(readJsonString("id"));
			// Unlike Account, the fullname is read from the JSON "name" field rather than built
			// from the id.
			super.setFullname(readJsonString("name"));
			this.setParentId(readJsonString("parent_id"));
			// Any kind other than t1 is treated as a "more" placeholder.
			if (kind.equals("t1")){
				super.setKind("t1");
				this.setNew(Boolean.parseBoolean(readJsonString("new")));
				this.setAuthor(readJsonString("author"));
				this.setAuthorFlairCssClass(readJsonString("author_flair_css_class"));
				this.setAuthorFlairText(readJsonString("author_flair_text"));
				this.setBody(readJsonString("body"));
				this.setLinkId(readJsonString("link_id"));
				this.setSaved(Boolean.parseBoolean(readJsonString("saved")));
				this.setStickied(Boolean.parseBoolean(readJsonString("stickied")));
				this.setSubreddit(readJsonString("subreddit"));
				this.setSubredditId(readJsonString("subreddit_id"));
				// An absent gilded value becomes -1 inside setGilded.
				this.setGilded(readJsonString("gilded"));
				this.setLinkTitle(readJsonString("link_title"));
				this.setContext(readJsonString("context"));
				this.setLikes(readJsonString("likes"));
				this.setScoreHidden(readJsonString("score_hidden"));
				// Double.parseDouble throws on the empty string of a missing field. The catch
				// below then ends parsing and leaves the later fields unset.
				this.setCreated(Double.parseDouble(readJsonString("created")));
				this.setCreatedUtc(Double.parseDouble(readJsonString("created_utc")));
				this.setEdited(readJsonString("edited"));
				// score, ups and downs are optional. An empty string leaves the int at 0 instead
				// of letting parseInt throw.
				String scoreStr = readJsonString("score");
				if (!scoreStr.equals(""))
					this.setScore(Integer.parseInt(scoreStr));
				String upsStr = readJsonString("ups");
				if (!upsStr.equals(""))
					this.setUps(Integer.parseInt(upsStr));
				String downsStr = readJsonString("downs");
				if (!downsStr.equals(""))
					this.setDowns(Integer.parseInt(downsStr));
				// Rendering happens only for a non-empty trimmed body. An empty body leaves
				// renderedBody and view null.
				if (this.getBody().length() > 0) {
					this.setRenderedBody(b_2.a(this.getBody()));
					// The markdown view is built from the same b_2.a output as renderedBody, using
					// the theme's markdownTextColor resolved through the Context.
					Markdown markdown = Markdown.create(context, b_2.a(this.getBody()));
					this.setView(markdown.render(context, null,
                            ThemeUtils.resolveColor(context, R.attr.markdownTextColor),
                            false ));
				}
			}
			else { //kind = more
				super.setKind("more");
				String countStr = readJsonString("count");
				if (!countStr.equals(""))
					this.setMoreCount(Integer.parseInt(countStr));
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
	
	Comment (Parcel source) {
		// Restores the base data from the JSON object that writeToParcel serialized; the typed
		// fields keep their defaults.
		JSONObject baseJObject = (JSONObject) source.readSerializable();
		super.setData(baseJObject);
	}
	
	
	/*
	 * Getters and setters for fields
	 */
	public String getAuthor(){
		return this.author;
	}
	public void setCreated(double created) {
		this.created = created;
	}
	public void setScore(int score) {
		this.score = score;
	}
	public void setView(ViewGroup view){
		// A null view is stored as is, replacing any earlier view.
		if (view != null) {
			// Don't let the view or its children take focus
			view.setFocusable(false);
			view.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		}
		this.view = view;
	}
	/**
	 * Children are appended in call order, which is the order toggleCollapsed and setHidden visit
	 * them.
	 */
	public void addChild(Comment JSONObject){
		children.add(JSONObject);
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}
	public void setCreatedUtc(double createdUtc) {
		this.createdUtc = createdUtc;
	}
	public void setUps(int ups) {
		this.ups = ups;
	}
	public void setAuthorFlairCssClass(String authorFlairCssClass) {
		this.authorFlairCssClass = authorFlairCssClass;
	}
	public void setSaved(boolean saved) {
		this.saved = saved;
	}
	public boolean isNew() {
		return isNew;
	}
	public Spanned getAuthorFlairText() {
		return authorFlairText;
	}
	public void setEdited(double edited) {
		this.edited = edited;
	}
	public void setDowns(int downs) {
		this.downs = downs;
	}
	public void setAuthorFlairText(String authorFlairText) {
		// An empty flair leaves authorFlairText unchanged, which is null on a new comment, rather
		// than holding an empty Spanned.
		if (authorFlairText.length() > 0) {
			this.authorFlairText = Html.fromHtml(authorFlairText);
		}
	}
	public void setStickied(boolean stickied) {
		this.stickied = stickied;
	}
	public String getBody(){
		return this.body;
	}
	public void setDepth(int depth){
		this.depth = depth;
	}
	public void setBody(String body) {
		// Trimming makes a whitespace-only body count as empty in the constructor's length check.
		this.body = body.trim();
	}

    /*
	 * Parcelable implementation
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	public String getLinkId() {
		return this.linkId;
	}
	public void setMoreCount(int moreCount) {
		this.moreCount = moreCount;
	}
	public void setLinkId(String linkId) {
		this.linkId = linkId;
	}
	public String getParentId() {
		return this.parentId;
	}
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
	public String getSubreddit() {
		return this.subreddit;
	}
	public void setSubreddit(String subreddit) {
		this.subreddit = subreddit;
	}
	public int getGilded() {
		return this.gilded;
	}
	public void setSubredditId(String subredditId) {
		this.subredditId = subredditId;
	}
	public Spanned getLinkTitle() {
		return this.linkTitle;
	}
	public void setGilded(String gilded) {
		// An empty string becomes -1, so "absent" differs from 0 gildings: "" gives -1 and "2"
		// gives 2. Non-numeric text throws NumberFormatException.
		this.gilded = Integer.parseInt((gilded.length() > 0)?gilded:"-1");
	}
	public String getContext() {
		return this.context;
	}
	public void setLinkTitle(String linkTitle) {
		this.linkTitle = Html.fromHtml(linkTitle);
	}
	public int getScore() {
		return this.score;
	}
	public void setContext(String context) {
		this.context = context;
	}
	public Boolean getLikes() {
		return this.likes;
	}
	public void setLikes(String likes) {
		// Three-state value: an empty string, meaning missing or JSON null, gives null for no
		// vote. Otherwise "true" gives TRUE and anything else gives FALSE.
		if (likes.equals(""))
			this.likes = null;
		else 
			this.likes = Boolean.valueOf(likes);
	}
	/**
	 * An empty string gives null, so callers can tell an unknown value apart from false.
	 */
	public void setScoreHidden(String scoreHidden) {
		if (scoreHidden.equals(""))
			this.scoreHidden = null;
		else
			this.scoreHidden = Boolean.valueOf(scoreHidden);
	}
	public boolean isSaved() {
		return this.saved;
	}
	/**
	 * Any text that fails to parse, such as "false" or an empty string, is stored as 0.
	 */
	public void setEdited(String edited) { 
		try {
            // edited is not always a number
			this.edited = Double.parseDouble(edited);
		} catch (NumberFormatException e) {
			this.edited = 0;
		}
	}
	public boolean isStickied() {
		return this.stickied;
	}
	public Boolean getScoreHidden() {
		return this.scoreHidden;
	}
	public void setRenderedBody(String renderedBody) {
		// Formats with true and -1 as the last arguments, whereas Link's selftext passes 100.
		this.renderedBody = TextFormatter.format(renderedBody, true, -1);
	}
	public double getCreatedUtc() {
		return this.createdUtc;
	}
	public double getEdited() {
		return this.edited;
	}
	public ViewGroup getView() {
		return this.view;
	}
	public CharSequence getRenderedBody() {
		return this.renderedBody;
	}
	public int getDepth(){
		return depth;
	}
	public int getMoreCount() {
		return this.moreCount;
	}
	public LinkedList getChildren() {
		return this.children;
	}
	public void toggleCollapsed() {
		// Flips this comment's own flag, then pushes the new state to each direct child as its
		// hidden flag. Take A above B above C, with B already folded. Folding A hides B, but B
		// does not forward the state, so C keeps its earlier hidden state. Unfolding A then shows
		// B while C stays hidden under B.
		this.collapsed = !this.collapsed;
		Iterator it = this.children.iterator();
		while (it.hasNext())
			((Comment)it.next()).setHidden(this.collapsed);
	}
	private void setHidden(boolean hidden){
		this.hidden = hidden;
		// A collapsed comment keeps its children's hidden state, so the state is not overwritten
		// from an ancestor.
		if (!collapsed){
			Iterator it = this.children.iterator();
			while (it.hasNext())
				((Comment)it.next()).setHidden(hidden);
		}
	}
	/**
	 * Visibility depends only on hidden, so a collapsed comment itself stays visible.
	 */
	public boolean isVisible(){
		return !this.hidden;
	}
	public boolean isCollapsed(){
		return this.collapsed;
	}
	
	@Override
	public void writeToParcel (Parcel dest, int flags) {
		// Writes only the raw JSON data, which the Parcel constructor reads back with
		// readSerializable.
		dest.writeSerializable(this.getData()); 
	}
	
	/**
	 * Android looks up this public static CREATOR field by name when it unparcels a Comment.
	 */
	public static final Parcelable.Creator CREATOR = new CommentCreator();
	
	private String readJsonString(String fieldName){
		// Returns "" for a missing key or JSON null, so callers test for "" rather than null.
		Object obj = this.getData().get(fieldName);
		if (obj != null)
			return obj.toString();
		else 
			return "";
	}
}
