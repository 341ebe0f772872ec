/*
 * Holds one user account parsed from a JSON object, copying its values into typed fields through
 * the setters while keeping the object itself as the Thing data. The JSON constructor does all the
 * parsing; the Parcel path reads the saved object back and hands it to that same constructor.
 */
package com.elneren.apps.reddit_now.apis.reddit.things;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.simple.JSONObject;
import reddit.model.Thing;

/**
 * Account built from JSON data. Only the data is written to a Parcel, and every field is parsed
 * from it again on the way back.
 */
public class Account extends Thing implements Parcelable {
	private String name, iconImg, modhash;	
	private int linkKarma, commentKarma, parcelId;
	private boolean hasMail, hasModMail, isMod, isFriend, isGold;
	private double created, createdUtc;	
	
	/**
	 * Creator that Android uses to rebuild accounts from a Parcel through the private Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
        public Account createFromParcel(Parcel in) {
            return new Account(in); 
        }

        public Account[] newArray(int size) {
            return new Account[size];
        }
    };
	
    /**
     * Return a value from our data provided by the JSON parser.
     * 
     * @param key The object key to return.
     * @return A string or empty string if null
     */
    private String getStringOrEmpty(String key){
    	// A missing key and a JSON null both give the empty string; other values go through
    	// toString, so numbers and booleans arrive as text.
    	Object o = this.getData().get(key);
		String s = "";
		if(o != null){
			s = o.toString();
		}
		return s;
    }

	public String getName() {
		return name;
	}

	public int getCommentKarma() {
		return commentKarma;
	}

	public double getCreatedUtc() {
		return createdUtc;
	}

	public String getIconImg() {
		return iconImg;
	}
	
	public int getLinkKarma() {
		return linkKarma;
	}

	public boolean isFriend() {
		return isFriend;
	}

	public boolean isGold() {
		return isGold;
	}

	public void setCommentKarma(int commentKarma) {
		this.commentKarma = commentKarma;
	}

	public void setCreated(double created) {
		this.created = created;
	}

	public void setCreatedUtc(double createdUtc) {
		this.createdUtc = createdUtc;
	}
	
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
          // The JSON data is written; the Parcel constructor parses it again.
          out.writeSerializable(this.getData());
    }
    
	public void setFriend(boolean isFriend) {
		this.isFriend = isFriend;
	}

	public void setGold(boolean isGold) {
		this.isGold = isGold;
	}

	public void setHasModMail(boolean hasModMail) {
		this.hasModMail = hasModMail;
	}

	/**
	 * Stores the icon URL without its query string
	 */
	public void setIconImg(String iconImg) {
		if(iconImg != null){
			try {
				int pos = iconImg.indexOf("?");
				if(pos != -1){
					iconImg = iconImg.substring(0, pos);
					this.iconImg = iconImg;					
				} else {
					this.iconImg = iconImg;
				}
			} catch (Exception e){
				this.iconImg = iconImg;
			}
		}
	}

	public void setLinkKarma(int linkKarma) {
		this.linkKarma = linkKarma;
	}

	public void setMod(boolean isMod) {
		this.isMod = isMod;
	}

	public void setModhash(String modhash) {
		this.modhash = modhash;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setHasMail(boolean hasMail){
		this.hasMail = hasMail;
	}
	
	public Account(JSONObject account){
		try {		
			super.setData(account);
			// The kind is fixed and the fullname is built from the id, e.g. id "abc" gives
			// "t2_abc".
			super.setKind("t2");
			super.setId(getStringOrEmpty("id"));
			super.setFullname("t2_"+getStringOrEmpty("id"));
			setName(getStringOrEmpty("name"));
			// Boolean.valueOf is true only for "true" in any case, so a missing flag reads as
			// false.
			setHasMail(Boolean.valueOf(getStringOrEmpty("has_mail")));
			setHasModMail(Boolean.valueOf(getStringOrEmpty("has_mod_mail")));
			// A missing karma or date gives an empty string, which parseInt or parseDouble
			// rejects; the catch then prints the error, and every field after that point keeps its
			// default.
			setLinkKarma(Integer.parseInt(getStringOrEmpty("link_karma")));
			setCommentKarma(Integer.parseInt(getStringOrEmpty("comment_karma")));
			setGold(Boolean.valueOf(getStringOrEmpty("is_gold")));
			setMod(Boolean.valueOf(getStringOrEmpty("is_mod")));
			setFriend(Boolean.valueOf(getStringOrEmpty("is_friend")));
			setIconImg(getStringOrEmpty("icon_img"));
			setCreated(Double.parseDouble(getStringOrEmpty("created")));
			setCreatedUtc(Double.parseDouble(getStringOrEmpty("created_utc")));
			setModhash(getStringOrEmpty("modhash"));
		} catch (Exception e){
			e.printStackTrace();
		}		
	}

	private Account(Parcel in) {
        // The written JSON object goes back through the JSON constructor, so the parsed fields
        // come out as they did the first time.
        this((JSONObject) in.readSerializable());
    }  
}
