/*
 * Builds a link post of kind t3 from a JSON object, either directly or after reading that JSON
 * back from a Parcel. It then derives display values: a rendered title and selftext, a short
 * domain label, a URL without its scheme, vote count texts, and a link type with a mime type for
 * images. Both constructors read the same fields and try to build Preview and Media objects. They
 * then run the compute steps in a fixed order, and any uncaught exception stops construction and
 * is only printed. Several setters write their value back into the stored JSON, which is all that
 * writeToParcel serializes, so those changes survive parcelling. Two links are equal when their
 * fullnames match.
 */
package com.elneren.apps.reddit_now.redditapi.things;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import b.a.a.a.b_2;
import org.json.simple.JSONObject;

import com.elneren.apps.reddit_now.markdown.format.TextFormatter;
import com.elneren.apps.reddit_now.utils.NumberFormatter;

public class Link extends Thing implements Parcelable {
	private static final String TAG = Link.class.getName();
	
	/*
	 * Fields
	 */
	private LinkType linkType;
	private String shortUrl;
	private String domain;
	private String thumbnail;
	private String selftext;
	/**
	 * Stays null when the trimmed selftext is empty.
	 */
	private CharSequence renderedSelftext;
	private String mimeType;
	private String title;
	private Spanned renderedTitle;
	/**
	 * Text forms of the vote counts, set by setUpsText and setDownsText.
	 */
	private String downsText;
	private String displayDomain;
	private String upsText;
	private boolean visited = false;
	private int upsTextUnused = 0;
	private int downsTextUnused = 0;
	/**
	 * preview and media are null when building them throws a caught exception.
	 */
	private Preview preview;
	private Media media;
	private boolean stickied;
	private boolean saved;
	private int downs;
	private String subreddit;
	private boolean hidden;
	private boolean self;
	private String permalink;
	/**
	 * null means no vote; otherwise TRUE or FALSE.
	 */
	private Boolean likes;
	private String author;
	private boolean over18;
	private double created;
	private String url;
	private int gilded;
	private String linkFlairText;
	private String subredditId;
	private double createdUtc;
	private int numComments;
	private int score;
	private boolean clicked;
	private int ups;


	/*
	 * Logic to create a Link object from a parcel
	 */
	private Link(Parcel source){
		// This path parses numbers with parseInt and parseDouble directly, so a missing number
		// throws here. The outer catch then leaves the remaining fields and derived values unset,
		// whereas the JSON constructor reads a missing number as 0.
		try{
			// Reads back the JSON written by writeToParcel, including the values that setSaved,
			// setOver18, setHidden, setLikes and setVisited put into it.
			JSONObject baseJObject = (JSONObject) source.readSerializable();
			super.setData(baseJObject);
			super.setKind("t3");
			super.setId(this.readJsonString("id", baseJObject));
			super.setFullname(this.readJsonString("name", baseJObject));
			this.setDomain(this.readJsonString("domain", baseJObject));
			this.setSubreddit(this.readJsonString("subreddit", baseJObject));
			this.setSelftext(this.readJsonString("selftext", baseJObject));
			this.setStickied(Boolean.valueOf(this.readJsonString("stickied", baseJObject)));
			this.setSaved(Boolean.valueOf(this.readJsonString("saved", baseJObject)));
			this.setClicked(Boolean.valueOf(this.readJsonString("clicked", baseJObject)));
			this.setAuthor(this.readJsonString("author", baseJObject));
			this.setOver18(Boolean.valueOf(this.readJsonString("over_18", baseJObject)));
			this.setHidden(Boolean.valueOf(this.readJsonString("hidden", baseJObject)));
			this.setThumbnail(this.readJsonString("thumbnail", baseJObject));
			this.setSubredditId(this.readJsonString("subreddit_id", baseJObject));
			this.setSelf(Boolean.valueOf(this.readJsonString("is_self", baseJObject)));
			this.setPermalink(this.readJsonString("permalink", baseJObject));
			this.setUrl(this.readJsonString("url", baseJObject));
			this.setTitle(this.readJsonString("title", baseJObject));
			this.setLinkFlairText(this.readJsonString("link_flair_text", baseJObject));
			this.setGilded(Integer.parseInt(this.readJsonString("gilded", baseJObject)));
			this.setNumComments(Integer.parseInt(this.readJsonString("num_comments", baseJObject)));
			this.setScore(Integer.parseInt(this.readJsonString("score", baseJObject)));
			this.setUps(Integer.parseInt(this.readJsonString("ups", baseJObject)));
			this.setDowns(Integer.parseInt(this.readJsonString("downs", baseJObject)));
			this.setLikes(this.readJsonString("likes", baseJObject));
			this.setCreated(Double.parseDouble(this.readJsonString("created", baseJObject)));
			this.setCreatedUtc(Double.parseDouble(this.readJsonString("created_utc", baseJObject)));
			this.setVisited(Boolean.valueOf(this.readJsonString("visited", baseJObject)));
			try {
				// Any exception thrown while building the Preview leaves preview null.
				this.preview = new Preview(this, (JSONObject) baseJObject.get("preview"));
			}catch (Exception e){
				this.preview = null;
			}
			try {
				// Only ClassCastException is caught here. Any other exception from Media reaches
				// the outer catch and skips the derived values below.
				this.media = new Media(this, (JSONObject) baseJObject.get("media"));
			} catch (ClassCastException e){
				this.media = null;
			}

            // Compute render selftext
			if (this.getSelftext().length()>0)
				this.setRenderedSelftext(this.getSelftext());
			// Compute rendered title
			this.setRenderedTitle(this.getTitle());
			// Compute display domain
			this.computeDisplayDomain();
			// Compute short url
			this.computeShortUrl();
			// Compute ups text
			this.setUpsText(this.getUps());
			// Compute downs text
			this.setDownsText(this.getDowns());
			// Compute link type
			this.computeLinkType();
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	/*
	 * Logic to create a Link object from a json object
	 */
	public Link(JSONObject jObject){
		try{
			// Removes the HTML and embed keys from the caller's own JSON object before storing it
			// as the base data.
			jObject.remove("selftext_html");
			jObject.remove("secure_media");
			jObject.remove("secure_media_embed");
			jObject.remove("media_embed");
			super.setData(jObject);
			super.setKind("t3");
			super.setId(this.readJsonString("id", jObject));
			super.setFullname(this.readJsonString("name", jObject));
			this.setDomain(this.readJsonString("domain", jObject));
			this.setSubreddit(this.readJsonString("subreddit", jObject));
			this.setSelftext(this.readJsonString("selftext", jObject));
			this.setStickied(Boolean.valueOf(this.readJsonString("stickied", jObject)));
			this.setSaved(Boolean.valueOf(this.readJsonString("saved", jObject)));
			this.setClicked(Boolean.valueOf(this.readJsonString("clicked", jObject)));
			this.setAuthor(this.readJsonString("author", jObject));
			this.setOver18(Boolean.valueOf(this.readJsonString("over_18", jObject)));
			this.setHidden(Boolean.valueOf(this.readJsonString("hidden", jObject)));
			this.setThumbnail(this.readJsonString("thumbnail", jObject));
			this.setSubredditId(this.readJsonString("subreddit_id", jObject));
			this.setSelf(Boolean.valueOf(this.readJsonString("is_self", jObject)));
			this.setPermalink(this.readJsonString("permalink", jObject));
			this.setUrl(this.readJsonString("url", jObject));
			this.setTitle(this.readJsonString("title", jObject));
			this.setLinkFlairText(this.readJsonString("link_flair_text", jObject));
			// readJsonInt and readJsonDouble turn a missing value into 0 instead of throwing.
			this.setGilded(this.readJsonInt("gilded", jObject));
			this.setNumComments(this.readJsonInt("num_comments", jObject));
			this.setScore(this.readJsonInt("score", jObject));
			this.setUps(this.readJsonInt("ups", jObject));
			this.setDowns(this.readJsonInt("downs", jObject));
			this.setLikes(this.readJsonString("likes", jObject));
			this.setCreated(this.readJsonDouble("created", jObject));
			this.setCreatedUtc(this.readJsonDouble("created_utc", jObject));
			this.setVisited(Boolean.valueOf(this.readJsonString("visited", jObject)));
			try {
				this.preview = new Preview(this, (JSONObject) jObject.get("preview"));
			}catch (Exception e){
				this.preview = null;
			}
			try {
				this.media = new Media(this, (JSONObject) jObject.get("media"));
			} catch (ClassCastException e){
				this.media = null;
			}
			
			// Compute render selftext
			if (this.getSelftext().length()>0)
				this.setRenderedSelftext(this.getSelftext());
			// Compute rendered title
			this.setRenderedTitle(this.getTitle());
			// Compute display domain
			this.computeDisplayDomain();
			// Compute short url
			this.computeShortUrl();
			// Compute ups text
			this.setUpsText(this.getUps());
			// Compute downs text
			this.setDownsText(this.getDowns());
			// Compute link type
			this.computeLinkType();
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}


	/*
	 * Automatically compute display domain when creating link from
	 * json
	 */
	private void computeDisplayDomain(){
		// The first matching rule wins. Self posts show the subreddit, imgur album and gallery
		// urls show "Imgur Album", other imgur domains show "Imgur", and anything else shows the
		// domain.
		if (this.isSelf())
			this.displayDomain = this.getSubreddit();
		else if (this.getUrl().contains("imgur.com/a/"))
			this.displayDomain = "Imgur Album";
		else if (this.getUrl().contains("imgur.com/gallery/"))
			this.displayDomain = "Imgur Album";
		else if (this.getDomain().contains("imgur"))
			this.displayDomain = "Imgur";
		else {
			this.displayDomain = this.getDomain();
			if (this.displayDomain.endsWith(".com") || this.displayDomain.endsWith(".net") ||
					this.displayDomain.endsWith(".org") || this.displayDomain.endsWith(".edu") ||
					this.displayDomain.endsWith(".gov")) {
				// Drops the four-character suffix, so "example.org" becomes "example". Endings
				// such as ".co.uk" are kept whole.
				this.displayDomain = this.displayDomain.substring(0, this.displayDomain.length() - 4);
			}
		}
	}


	/*
     * Automatically compute short url for link when creating link from
     * json
     */
	private void computeShortUrl(){
		if (this.getUrl().startsWith("http://www."))
			this.shortUrl = this.getUrl().substring(11, this.getUrl().length());
		else if (this.getUrl().startsWith("http://"))
			this.shortUrl = this.getUrl().substring(7, this.getUrl().length());
		else if (this.getUrl().startsWith("https://"))
			this.shortUrl = this.getUrl().substring(8, this.getUrl().length());
		else
			this.shortUrl = this.getUrl();
	}


	/*
     * Automatically compute link type when creating link from json
     */
	private void computeLinkType(){
		// A self post is decided before any url check. For images, ".gifv" is tested before ".gif"
		// because ".gif" also occurs inside ".gifv".
		if (this.isSelf())
			this.linkType = LinkType.SELF_POST;
		else if (this.isImageUrl()){
			this.linkType = LinkType.IMAGE;
			if (this.getUrl().contains(".gifv"))
				this.setMimeType("image/gifv");
			else if (this.getUrl().contains(".gif"))
				this.setMimeType("image/gif");
			else //assume jpeg
				this.setMimeType("image/jpeg"); //cover anything that isn't a gif
		} else if (this.isYoutube())
			this.linkType = LinkType.YOUTUBE;
		else
			this.linkType = LinkType.EXT_URL;
	}


	/*
	 * Does the work for computeLinkType
	 */
	private boolean isImageUrl() {
		// check if the url has any supported extensions
		for (String ext : new String[]{".jpg", ".jpeg", ".png", ".gif", ".bmp"})
			if (this.getUrl().contains(ext))
				return true;

		// check if it's an imgur album or gallery
		if (this.getUrl().contains("imgur.com/a/"))
			return false;
		else if (this.getUrl().contains("imgur.com/gallery/"))
			return false;
		// otherwise append .jpg if we know it's imgur
		else if (this.getUrl().contains("imgur.com") && !this.getUrl().contains("?")) {
			this.setUrl(this.getUrl() + ".jpg");
			return true;
		}
		// finally, check if reddit uploads
		else if (this.getUrl().contains("i.reddituploads.com"))
			return true;

		return false;
	}


	/*
	 * Does the work for computeLinkType
	 */
	final boolean isYoutube() {
		for (String domain : new String[]{"youtube.com", "youtu.be", "m.youtube.com"})
			if (this.getDomain().equalsIgnoreCase(domain))
				return true;
		return false;
	}


	/*
	 * Convenience functions
	 */
	final String readJsonString(String fieldName, JSONObject baseJObject){
		// Returns "" for a missing key or JSON null; the other read helpers build on this.
		Object obj = baseJObject.get(fieldName);
		if (obj != null)
			return obj.toString();
		else
			return "";
	}
	private int readJsonInt(String fieldName, JSONObject baseJObject){
		String value = this.readJsonString(fieldName, baseJObject);
		// An empty string becomes 0; any other non-numeric text still throws
		// NumberFormatException.
		return (value.length() == 0) ? 0 : Integer.parseInt(value);
	}
	private double readJsonDouble(String fieldName, JSONObject baseJObject){
		String value = this.readJsonString(fieldName, baseJObject);
		return (value.length() == 0) ? 0 : Double.parseDouble(value);
	}


	/*
	 * Getters and setters for fields
	 */
	public String getShortUrl(){
		return this.shortUrl;
	}
	public Spanned getRenderedTitle(){
		return this.renderedTitle;
	}
	public String getMimeType(){
		// Never returns null. Links that computeLinkType did not classify as images get "".
		return (this.mimeType == null) ? "" : this.mimeType;
	}
	public LinkType getLinkType(){
		return this.linkType;
	}
	public String getDomain() {
		return this.domain;
	}
	public void setCreated(double created) {
		this.created = created;
	}
	public void setGilded(int gilded) {
		this.gilded = gilded;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}
	public void setStickied(boolean stickied) {
		this.stickied = stickied;
	}
	public String getSubreddit() {
		return this.subreddit;
	}
	public void setSubreddit(String subreddit) {
		this.subreddit = subreddit;
	}
	public void setSaved(boolean saved) {
		this.saved = saved;
		// Mirrored into the JSON data as a string, so the value survives parcelling, which writes
		// only that data.
		this.getData().put("saved", String.valueOf(saved));
	}
	public void setCreatedUtc(double createdUtc) {
		this.createdUtc = createdUtc;
	}
	public void setNumComments(int numComments) {
		this.numComments = numComments;
	}
	public String getSelftext() {
		return this.selftext;
	}
	public void setSelftext(String selftext) {
		this.selftext = selftext.trim();
	}
	public void setClicked(boolean clicked) {
		this.clicked = clicked;
	}
	public void setScore(int score) {
		this.score = score;
	}
	public boolean isStickied() {
		return this.stickied;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public void setOver18(boolean over18) {
		this.over18 = over18;
		// Like setSaved, stores the string form in the JSON data so it is read back after
		// parcelling.
		this.getData().put("over_18", String.valueOf(over18));
	}
	public void setUps(int ups) {
		this.ups = ups;
	}
	public boolean isSaved() {
		return this.saved;
	}
	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
		// Also mirrored into the JSON data, as setSaved does.
		this.getData().put("hidden", String.valueOf(hidden));
	}
	public void setDowns(int downs) {
		this.downs = downs;
	}
	public String getAuthor() {
		return this.author;
	}
	public void setSubredditId(String subredditId) {
		this.subredditId = subredditId;
	}
	public void setSelf(boolean self) {
		this.self = self;
	}
	public void setUpsText(int ups){
		// Counts above 999 go through NumberFormatter.format. For example, 999 stays "999" while
		// 1000 is handed to the formatter.
		if (ups > 999)
			this.upsText = NumberFormatter.format(ups);
		else
			this.upsText = String.valueOf(ups);
	}
	public boolean isOver18() {
		return this.over18;
	}
	public void setPermalink(String permalink) {
		this.permalink = permalink;
	}
	public void setVisited(boolean visited) {
		this.visited = visited;
		// Stores the Boolean object itself rather than a string. The Parcel constructor still
		// reads it correctly, because readJsonString uses toString and Boolean.valueOf parses
		// "true".
		this.getData().put("visited", visited);
	}
	public void setDownsText(int downs){
		if (downs > 999)
			this.downsText = NumberFormatter.format(downs);
		else
			this.downsText = String.valueOf(downs);
	}
	public boolean isHidden() {
		return this.hidden;
	}
	public void setUrl(String url) {
		this.url = b_2.a(url);
	}
	public String getThumbnail() {
		return this.thumbnail;
	}
	public void setTitle(String title) {
		this.title = title.trim();
	}
	public void setLinkFlairText(String linkFlairText) {
		this.linkFlairText = b_2.a(linkFlairText);
	}
	public boolean isSelf() {
		return this.self;
	}
	public String getPermalink() {
		return this.permalink;
	}
	public void setLikes(String likes) {
		if (likes.equals(""))
			this.likes = null;
		else
			this.likes = Boolean.valueOf(likes);
		// The raw string goes back into the data, so an empty string replaces JSON null there.
		// readJsonString still returns "" for it on the next read.
		this.getData().put("likes", likes);
	}
	public String getUrl() {
		return this.url;
	}
	public void setRenderedSelftext(String renderedSelftext) {
		// Selftext passes through b_2.a before formatting, with 100 as the last argument, whereas
		// Comment passes -1.
		this.renderedSelftext = TextFormatter.format(b_2.a(renderedSelftext), true, 100);
	}
	public String getTitle() {
		return this.title;
	}
	public void setRenderedTitle(String renderedTitle) {
		this.renderedTitle = Html.fromHtml(renderedTitle);
	}
	public String getLinkFlairText() {
		return this.linkFlairText;
	}
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	public int getGilded() {
		return this.gilded;
	}
	public int getNumComments() {
		return this.numComments;
	}
	public int getScore() {
		return this.score;
	}
	public int getUps() {
		return this.ups;
	}
	public int getDowns() {
		return this.downs;
	}
	public Boolean getLikes() {
		return this.likes;
	}
	public double getCreatedUtc() {
		return this.createdUtc;
	}
	public Preview getPreview() {
		return this.preview;
	}
	public Media getMedia(){
		return this.media;
	}
	public boolean isVisited(){
		return this.visited;
	}
	public String getDisplayDomain(){
		return this.displayDomain;
	}
	@Override
	public boolean equals(Object o){
		// Only the fullname is compared. Links that differ in every other field are still equal
		// when their fullnames match.
		boolean equal = false;
		if (o != null){
			if (o == this)
				equal = true;
			else if (o instanceof Link)
				if (((Link)o).getFullname().equals(this.getFullname()))
					equal = true;
		}
		return equal;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public CharSequence getRenderedSelftext(){
		return this.renderedSelftext;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the JSON data is parcelled; the private constructor recomputes every other field
		// from it.
		dest.writeSerializable(this.getData());
	}
	/**
	 * Android looks up this public static CREATOR field by name when it unparcels a Link.
	 */
	public static final Parcelable.Creator CREATOR = new LinkCreator();
}
