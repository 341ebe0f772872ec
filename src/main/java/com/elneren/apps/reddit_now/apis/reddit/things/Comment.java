/*
 * Represents one node of a comment tree parsed from a JSON object: either a full comment of kind
 * t1, or a "more" placeholder that only carries a count. The JSON constructor stores the object as
 * the Thing data, records the kind inside it, and fills typed fields through setters that turn
 * empty strings into nulls, zeros or -1. Callers build the tree with addChild, and toggleCollapsed
 * and setHiddenRecursive then carry visibility down the children. Parceling writes only the JSON
 * data and the depth, and reading them back reruns the JSON constructor, so children start empty
 * and collapse state starts false.
 */
package com.elneren.apps.reddit_now.apis.reddit.things;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import java.util.Iterator;
import java.util.LinkedList;

import org.json.simple.JSONObject;
import reddit.model.Thing;
import util.LinkHelper;

public class Comment extends Thing implements Parcelable {

	private String 
		subreddit, subredditId,
		linkId, context,
		authorFlairCssClass, parentId, body;
	private int 
		score, ups, downs, depth, count, gilded, gildings[];
	private boolean 
		stickied, cakeday, saved, isNew;
	private double 
		created, createdUtc, edited;	
	private Spanned authorFlairText, linkTitle;
	/**
	 * Boxed so that null can mean the value was absent, separate from true and false.
	 */
	private Boolean scoreHidden, likes;
	
	/**
	 * Child comments in the order added; getChildren returns this same list, so changes made
	 * through it alter the tree.
	 */
	private final LinkedList<Comment> children = new LinkedList<Comment>();
	
	private String author, bodyPreview;
    
    public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        public Comment createFromParcel(Parcel in) {
            return new Comment(in); 
        }

        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

	/**
	 * collapsed is this comment's own toggle state; hidden is set by an ancestor's toggle and
	 * decides isVisible.
	 */
	private boolean collapsed = false;
	private boolean hidden = false;

	private void setHiddenRecursive(boolean hidden){
		this.hidden = hidden;
		// Recursion stops at a collapsed comment, so its descendants keep the hidden state its own
		// toggle gave them; expanding a grandparent then reveals the collapsed comment but not its
		// children.
		if (!this.collapsed){
			for (Iterator<Comment> iter = children.iterator(); iter.hasNext();) {
				iter.next().setHiddenRecursive(hidden);
			}
		}
	}
	

    /**
     * Return a value from our data provided by the JSON parser.
     * 
     * @param key The object key to return.
     * @return A string or empty string if null
     */
    private String getStringOrEmpty(String key){
    	Object o = this.getData().get(key);
		String s = "";
		if(o != null){
			s = o.toString();
		}
		return s;
    }

	public int[] getGildings() {
		return gildings;
	}

	public Boolean getLikes() {
		return likes;
	}

	public String getLinkId() {
		return linkId;
	}
	
	public Spanned getLinkTitle() {
		return linkTitle;
	}

	public String getParentId() {
		return parentId;
	}

	public int getScore() {
		return score;
	}

	public Boolean getScoreHidden() {
		return scoreHidden;
	}

	public String getSubreddit() {
		return subreddit;
	}

	public boolean isCakeday() {
		return cakeday;
	}

	public boolean isCollapsed() {
		return collapsed;
	}	

	public boolean isNew() {
		return isNew;
	}

	public boolean isSaved() {
		return saved;
	}

	public boolean isStickied() {
		return stickied;
	}

	public boolean isVisible() {
		return !hidden;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setCakeday(String cakeday) {
		// Boolean.valueOf gives true only for "true" ignoring case, so any other non-empty text
		// ends as false.
		if(cakeday.length() > 0){
			try {
				this.cakeday = Boolean.valueOf(cakeday);
			} catch (Exception e){
				this.cakeday = false;
			}
		} else {
			this.cakeday = false;
		}
	}

	public void setAuthorFlairCssClass(String authorFlairCssClass) {
		this.authorFlairCssClass = authorFlairCssClass;
	}

	/**
	 * Strips surrounding colons and parses the text as HTML; empty text gives null
	 */
	public void setAuthorFlairText(String authorFlairText) {
		if(authorFlairText.length() > 0){
			// A flair written as ":smile:" becomes "smile"; text that is empty after trimming
			// stores null rather than an empty Spanned.
			if(authorFlairText.startsWith(":") && authorFlairText.endsWith(":")){
				authorFlairText = authorFlairText.substring(1, authorFlairText.length() - 1);
			}
			authorFlairText = authorFlairText.trim();
			if(authorFlairText.length() > 0){
				this.authorFlairText = Html.fromHtml(authorFlairText);					
			} else {
				this.authorFlairText = null;
			}
		} else {
			this.authorFlairText = null;
		}
	}
	
	public void setBody(String body) {
		// Trimmed here, so the length check in the constructor sees no surrounding whitespace.
		this.body = body.trim();
	}
	
	/**
	 * Shortens the body to about 100 characters, cutting at a line break when one follows
	 */
	public void setBodyPreview(String body){
		if (body == null) {
			bodyPreview = "";
			return;
		}		
		String plainBody = body.trim();
        // Bodies of up to 100 characters are kept whole; longer ones are cut and get an HTML
        // ellipsis entity appended.
        if (plainBody.length() <= 100) {
        	bodyPreview = plainBody;
        } else {
            int br = plainBody.indexOf('\n');
            // When the first line break is at index 100 or later, the cut is made there, keeping
            // the whole first line; otherwise, including when there is no break (-1), the cut is
            // at 100. For a 250-character body with its first break at 140, the preview is the
            // first 140 characters; with the break at 30, it is the first 100.
            if (br >= 100)
            	bodyPreview = plainBody.substring(0, br) + " &#8230;";
            else
            	bodyPreview = plainBody.substring(0, 100) + " &#8230;";
        }		
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public void setCount(int count) {
		this.count = count;
	}
	
	public void setCreated(double created) {
		this.created = created;
	}

	public void setCreatedUtc(double createdUtc) {
		this.createdUtc = createdUtc;
	}

	public void setDowns(int downs) {
		this.downs = downs;
	}

	public void setEdited(double edited) {
		this.edited = edited;
	}
	
	public void setEditedFromString(String edited) {
		double editedDouble = 0;
		try {
			// Non-numeric text, such as "false" or an empty string, throws here and is stored as
			// 0.
			editedDouble = Double.parseDouble(edited);
		} catch (NumberFormatException e){
			editedDouble = 0;
		}
		this.edited = editedDouble;
	}

	public void setGilded(String gilded) {
		// Empty text becomes -1, so an absent value differs from a real 0; other non-numeric text
		// throws NumberFormatException to the caller.
		gilded = gilded.length() > 0 ? gilded : "-1";
		this.gilded = Integer.parseInt(gilded);
	}

	public void setLikes(String likes) {
		// Empty text stores null; otherwise the value is true only for "true" ignoring case.
		if(likes.equals("")){
			this.likes = null;			
		} else {
			this.likes = Boolean.valueOf(likes);
		}
	}

	public void setLinkId(String linkId) {
		this.linkId = linkId;
	}

	public void setLinkTitle(String linkTitle) {
		// Html.fromHtml decodes entities. For example "&amp;" becomes "&".
		this.linkTitle = Html.fromHtml(linkTitle);
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}
	
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}	
	
	public void setScore(int score) {
		this.score = score;
	}
		
	/**
	 * Add a child comment
	 */
	public void addChild(Comment comment) {
		// Only appends; the child's depth and hidden state are left as they are.
		children.add(comment);		
	}
	
	public void setScoreHidden(String scoreHidden) {
		if(scoreHidden.equals("")){
			this.scoreHidden = null;			
		} else {
			this.scoreHidden = Boolean.valueOf(scoreHidden);
		}
	}
	
	public void setStickied(boolean stickied) {
		this.stickied = stickied;
	}

	public void setSubreddit(String subreddit) {
		this.subreddit = subreddit;
	}

	public void setSubredditId(String subredditId) {
		this.subredditId = subredditId;
	}
	
	public String getAuthor() {
		return author;
	}

	public Spanned getAuthorFlairText() {
		return authorFlairText;
	}	
	
	public void setUps(int ups) {
		this.ups = ups;
	}

	public String getBody() {
		return body;
	}
	
	/**
	 * Toggle collapsed state and hide or show the children
	 */
	public void toggleCollapsed() {
		// Each direct child is hidden when this comment becomes collapsed and shown when it
		// expands, and the change passes further down through children that are not themselves
		// collapsed.
		collapsed = !collapsed;
		for (Iterator<Comment> iter = children.iterator(); iter.hasNext();) {
			iter.next().setHiddenRecursive(collapsed);
        }
	}
	
	public String getBodyPreview() {
		return bodyPreview;
	}

	public int getDepth() {
		return depth;
	}

	public String getContext() {
		return context;
	}
	
	public int getCount() {
		return count;
	}
	
	public double getCreatedUtc() {
		return createdUtc;
	}
	
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
          // The write order is data then depth, matching the reads in the Parcel constructors;
          // children and collapse state are not written.
          out.writeSerializable(this.getData());
          out.writeInt(this.depth);
    }	
	
	public LinkedList<Comment> getChildren() {
		return children;
	}

	public double getEdited() {
		return edited;
	}
		
	public int getGilded() {
		return gilded;
	}

	public Comment(){}
	
	@SuppressWarnings("unchecked")
	public Comment(Context c, String kind, JSONObject comment, int depth){		
		this.depth = depth; //Set depth
		// The HTML body is removed from the stored data and the kind is added to it, so the Parcel
		// path can recover the kind from the data alone.
		try {
			//Remove used properties
			comment.remove("body_html");
				
			//Add kind back in
			comment.put("kind", kind);
			
			//Save our original data
			super.setData(comment);
			
			//Grab the id
			super.setId(getStringOrEmpty("id"));
			
			//Grab the name
			super.setFullname(getStringOrEmpty("name"));
			
			//Grab the parent_id
			setParentId(getStringOrEmpty("parent_id"));
			
			//Determine the type of Comment (t1 or "more" comment)
			if(kind.equals("t1")){
				// t1 entries get the full set of fields; anything else is treated as a "more"
				// entry, and only its count is read.
				super.setKind("t1");
				
				//Assign
				setNew(Boolean.parseBoolean(getStringOrEmpty("new")));
				setAuthor(getStringOrEmpty("author"));
				setAuthorFlairCssClass(getStringOrEmpty("author_flair_css_class"));
				setAuthorFlairText(getStringOrEmpty("author_flair_text"));
				setCakeday(getStringOrEmpty("author_cakeday"));
				setBody(getStringOrEmpty("body"));
				setLinkId(getStringOrEmpty("link_id"));
				setSaved(Boolean.parseBoolean(getStringOrEmpty("saved")));					
				setStickied(Boolean.parseBoolean(getStringOrEmpty("stickied")));
				setSubreddit(getStringOrEmpty("subreddit"));
				setSubredditId(getStringOrEmpty("subreddit_id"));
				setGilded(getStringOrEmpty("gilded"));
				setLinkTitle(getStringOrEmpty("link_title"));
				setContext(getStringOrEmpty("context"));
				setLikes(getStringOrEmpty("likes"));
				setScoreHidden(getStringOrEmpty("score_hidden"));
				// An empty created or created_utc value makes parseDouble throw; the outer catch
				// then prints the error, and the fields set after this point keep their defaults.
				setCreated(Double.parseDouble(getStringOrEmpty("created")));
				setCreatedUtc(Double.parseDouble(getStringOrEmpty("created_utc")));
				setEditedFromString(getStringOrEmpty("edited"));
				
				//Gather score, ups, downs
				String scoreString = getStringOrEmpty("score");
				// Empty score, ups or downs values leave the field at 0 instead of failing in
				// parseInt.
				if(!scoreString.equals(""))
					setScore(Integer.parseInt(scoreString));				
				String upsString = getStringOrEmpty("ups");
				if(!upsString.equals(""))
					setUps(Integer.parseInt(upsString));
				String downsString = getStringOrEmpty("downs");
				if(!downsString.equals(""))
					setDowns(Integer.parseInt(downsString));

				//Build the body preview
				if(getBody().length() > 0){
					// The preview is built from the plain-text form of the trimmed body, and only
					// when the body is not empty; otherwise bodyPreview stays null.
					setBodyPreview(LinkHelper.toPlainText(getBody()));
				}
				
				//Get the gildings object
				try {
					Object o = comment.get("gildings");
					if(o != null){
						// Three counts from gid_1, gid_2 and gid_3, each 0 when absent; a cast or
						// parse failure replaces all three with 0, and a missing gildings object
						// leaves the array null.
						this.gildings = new int[3];
						this.gildings[0] = ((JSONObject)o).get("gid_1") != null ? Integer.parseInt(((JSONObject)o).get("gid_1").toString()) : 0;
						this.gildings[1] = ((JSONObject)o).get("gid_2") != null ? Integer.parseInt(((JSONObject)o).get("gid_2").toString()) : 0;
						this.gildings[2] = ((JSONObject)o).get("gid_3") != null ? Integer.parseInt(((JSONObject)o).get("gid_3").toString()) : 0;						
					}
				} catch (Exception e){
					this.gildings = new int[]{0, 0, 0};
				}
			} else {
				super.setKind("more");
				String countString = getStringOrEmpty("count");
				if(!countString.equals(""))
					setCount(Integer.parseInt(countString));
			}			
		} catch (Exception e){
			e.printStackTrace();
		}		
	}
	
	private Comment(Parcel in) { 
		// Reading the JSON inside the this(...) argument and the depth in the next constructor
		// keeps the read order data then depth, the same order writeToParcel uses.
		this(in, (JSONObject) in.readSerializable());
	}  

	// Parses the written data again, with the kind the JSON constructor stored in it.
	private Comment(Parcel in, JSONObject data) {
		// The kind comes from the value the JSON constructor put into the data; no Context is
		// passed on this path.
		this(null, data != null ? (String) data.get("kind") : null, data, in.readInt());
	}
	
}
