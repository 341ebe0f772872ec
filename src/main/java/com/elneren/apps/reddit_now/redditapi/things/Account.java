/*
 * Builds an account record of kind t2 from a JSON object, and lets it be passed between Android
 * components as a Parcel. The JSON constructor first stores the object as the Thing base data,
 * because readJsonString reads from getData(). It then converts each field's string form to a
 * boolean, int or double. writeToParcel and the private Parcel constructor must use the same field
 * order, with booleans encoded as ints.
 */
package com.elneren.apps.reddit_now.redditapi.things;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.simple.JSONObject;

public class Account extends Thing implements Parcelable {
	
	/*
	 * Fields
	 */
	private boolean hasMail;
	private String name;
	private boolean hasModMail;
	private int linkKarma;
	private int commentKarma;
	private boolean gold;
	private boolean mod;
	private boolean friend;
	private double created;
	private double createdUtc;
	private String modhash;

	
	/*
	 * Logic to create an Account object from a json object
	 */
	public Account(JSONObject jObject){
		// Fields are set one after another, so an exception stops at that field. For example,
		// Integer.parseInt throws on the empty string returned for a missing karma value.
		// Everything set before it stays set, and everything after it keeps its default.
		try{
			super.setData(jObject);
			super.setKind("t2");
			super.setId(readJsonString("id"));
			// The fullname is the kind prefix joined to the id, so an id "abc" gives "t2_abc".
			super.setFullname("t2_" + readJsonString("id"));
			this.setName(readJsonString("name"));
			// Boolean.valueOf gives false for anything other than a case-insensitive "true",
			// including the empty string of a missing field.
			this.setHasMail(Boolean.valueOf(readJsonString("has_mail")));
			this.setHasModMail(Boolean.valueOf(readJsonString("has_mod_mail")));
			this.setLinkKarma(Integer.parseInt(readJsonString("link_karma")));
			this.setCommentKarma(Integer.parseInt(readJsonString("comment_karma")));
			this.setGold(Boolean.valueOf(readJsonString("is_gold")));
			this.setMod(Boolean.valueOf(readJsonString("is_mod")));
			this.setFriend((Boolean.valueOf(readJsonString("is_friend"))));
			this.setCreated(Double.parseDouble(readJsonString("created")));
			this.setCreatedUtc(Double.parseDouble(readJsonString("created_utc")));
			this.setModhash(readJsonString("modhash"));
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	
	/*
	 * Convenience functions
	 */
	private String readJsonString(String fieldName){
		// Reads from the base data, so this works only after setData has run. A missing key or
		// JSON null comes back as "".
		Object obj = this.getData().get(fieldName);
		if (obj != null) {
			return obj.toString();
		}
		return "";
	}	
	
	
	/*
	 * Getters and setters for fields
	 */
	public String getName() {
		return this.name;
	}
	public void setCreated(double created) {
		this.created = created;
	}
	public void setLinkKarma(int linkKarma) {
		this.linkKarma = linkKarma;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setHasMail(boolean hasMail) {
		this.hasMail = hasMail;
	}
	public int getLinkKarma() {
		return this.linkKarma;
	}
	public void setCreatedUtc(double createdUtc) {
		this.createdUtc = createdUtc;
	}
	public void setCommentKarma(int commentKarma) {
		this.commentKarma = commentKarma;
	}
	public void setModhash(String modhash) {
		this.modhash = modhash;
	}
	public int getCommentKarma() {
		return this.commentKarma;
	}
	public void setGold(boolean gold) {
		this.gold = gold;
	}
	public void setHasModMail(boolean hasModMail) {
		this.hasModMail = hasModMail;
	}
	public boolean isGold() {
		return this.gold;
	}
	public void setMod(boolean mod) {
		this.mod = mod;
	}
	public void setFriend(boolean friend) {
		this.friend = friend;
	}
	public boolean isFriend(){
		return friend;
	}
	
	
	/*
	 * Parcelable implementation
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written in exactly the order the Parcel constructor reads them. A new field
		// must be added at the same position in both.
		dest.writeInt(parcelValue);
		dest.writeString(name);
		// Booleans are written as 1 or 0 and read back as true for any non-zero int.
		dest.writeInt(hasMail ? 1 : 0);
		dest.writeInt(hasModMail ? 1 : 0);
		dest.writeInt(linkKarma);
		dest.writeInt(commentKarma);
		dest.writeInt(gold ? 1 : 0);
		dest.writeInt(mod ? 1 : 0);
		dest.writeInt(friend ? 1 : 0);
		dest.writeDouble(created);
		dest.writeDouble(createdUtc);
		dest.writeString(modhash);
	}
	/**
	 * Android looks up this public static CREATOR field by name when it unparcels an Account.
	 */
	public static final Parcelable.Creator CREATOR = new AccountCreator();
	private Account(Parcel in) {
		// Reads back only what writeToParcel wrote, in the same order.
		parcelValue = in.readInt();
		name = in.readString();
		hasMail = in.readInt() != 0;
		hasModMail = in.readInt() != 0;
		linkKarma = in.readInt();
		commentKarma = in.readInt();
		gold = in.readInt() != 0;
		mod = in.readInt() != 0;
		friend = in.readInt() != 0;
		created = in.readDouble();
		createdUtc = in.readDouble();
		modhash = in.readString();
	}
	private int parcelValue;
}
