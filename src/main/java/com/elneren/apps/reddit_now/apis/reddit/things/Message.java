/*
 * Turns one message's JSON data into typed fields and keeps a list of reply messages. Both
 * constructors set the kind to "t4" and copy each attribute through getAttribute, which yields the
 * value's text or an empty string. The Parcelable support writes only the raw data map and the
 * replies. The Parcel constructor reads them back in the same order and repeats the same attribute
 * parsing. addReply fills the replies, and getNewMessages reads their unread flags together with
 * this message's own.
 */
package com.elneren.apps.reddit_now.apis.reddit.things;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import reddit.model.Thing;

public class Message extends Thing implements Parcelable{

    private String subject;
    private String author;
    private String dest;
    private String body;
    private String bodyHtml;
    private String preview;

    private boolean wasComment;
    private boolean isNew;

    private double created;
    private double createdUtc;

    private String parentId;
    private String firstMessage;
    private String firstMessageName;
    private String context;
    private String subreddit;

    /**
     * Package-private and set only through setDepth; nothing in this class reads it.
     */
    int depth;

    /**
     * Raw list expected to hold only Message objects: getNewMessages casts each element, and the
     * Parcel constructor fills it through readList with this class's loader.
     */
    private LinkedList replies = new LinkedList();

    /**
     * A key that is missing or mapped to null gives "", so Boolean.parseBoolean on the result
     * gives false, while Double.parseDouble on it throws NumberFormatException.
     */
    private String getAttribute(String attributeName) {
        Object obj = getData().get(attributeName);
        if (obj != null) {
            return obj.toString();
        }
        return "";
    }

    /**
     * A null argument keeps the previous value; getAttribute never returns null, so both
     * constructors always set this field.
     */
    public void setBodyHtml(String bodyHtml){
        if(bodyHtml!=null)
            this.bodyHtml = bodyHtml;
    }
    public void setContext(String context){
        this.context = context;
    }
    public void setCreated(double created){
        this.created = created;
    }
    public void setCreatedUtc(double createdUtc){
        this.createdUtc = createdUtc;
    }
    public void setDest(String dest){
        this.dest = dest;
    }
    public void setFirstMessage(String firstMessage){
        this.firstMessage = firstMessage;
    }
    public void setFirstMessageName(String firstMessageName){
        this.firstMessageName = firstMessageName;
    }
    /**
     * Bodies of up to 100 characters after trimming are kept whole. Longer ones are cut at the
     * first line break if that break is at index 100 or later, otherwise at 100 characters, and "
     * &#8230;" is appended. For example, a 250-character body with its first break at 120 keeps
     * 120 characters. With a break at 30, or none (indexOf gives -1), it keeps 100.
     */
    public void setPreview(String body){
        if(body==null) {
            preview = "";
            return;
        }

        String cleanBody = body.trim();

        //if the body is short enough no need to truncate
        if(cleanBody.length()<=100){
            preview = cleanBody;
            return;
        }

        int firstLineBreakIndex = cleanBody.indexOf('\n');

        if(firstLineBreakIndex >= 100){
                preview = cleanBody.substring(0,firstLineBreakIndex) + " &#8230;";
        }
        else {
            preview = cleanBody.substring(0,100)+ " &#8230;";
        }
    }

    public void setDepth(int depth){
        this.depth = depth;
    }
    public void setNew(boolean isNew){
        this.isNew = isNew;
    }
    public void setParentId(String parentId){
        this.parentId = parentId;
    }
    public void setSubject(String subject){
        this.subject = subject;
    }
    public void setSubreddit(String subreddit){
        this.subreddit = subreddit;
    }
    public void setWasComment(boolean wasComment){
        this.wasComment = wasComment;
    }
    public void addReply(Message reply){
        replies.add(reply);
    }

    public String getAuthor(){
        return author;
    }
    public String getBody(){
        return body;
    }
    public double getCreatedUtc(){
        return createdUtc;
    }
    public String getDest(){
        return dest;
    }
    public String getPreview(){
        return preview;
    }
    public LinkedList getReplies(){
        return replies;
    }
    public String getSubject(){
        return subject;
    }

    // names of this message and of its replies that are still unread
    public List getNewMessages(){

        // Only direct replies are checked; replies held in a reply's own list are not visited.
        List unreadMessages = new ArrayList();
        if(isNew)
            unreadMessages.add(this.getFullname());

        for(Object reply : replies){
            if(((Message)reply).isNew()){
                unreadMessages.add(((Message)reply).getFullname());
            }
        }

        return unreadMessages;
    }

    @Override
    public void writeToParcel(Parcel target, int flags) {
        // The data map goes first and the replies second, the same order the Parcel constructor
        // reads them in. writeList writes each reply as a Parcelable, so the replies of replies
        // are written by the same method in turn.
        target.writeSerializable(this.getData());
        target.writeList(replies);
    }

    public boolean isNew(){
        return isNew;
    }

    public void setAuthor(String author){
        this.author = author;
    }
    public void setBody(String body){
        this.body = body;
    }

    public Message(JSONObject data){

        // Any exception during parsing is printed and swallowed, so a half-filled Message can
        // result: fields set before the failing step keep their values and the rest stay at their
        // defaults.
        try{
            super.setData(data);
            super.setKind("t4");
            super.setId(getAttribute("id"));
            super.setFullname(getAttribute("name"));

            setNew(Boolean.parseBoolean(getAttribute("new")));
            setSubject(getAttribute("subject"));
            setAuthor(getAttribute("author"));
            setDest(getAttribute("dest"));
            setWasComment(Boolean.parseBoolean(getAttribute("was_comment")));
            setFirstMessage(getAttribute("first_message"));
            setFirstMessageName(getAttribute("first_message_name"));
            setParentId(getAttribute("parent_id"));

            setBody(getAttribute("body"));
            setBodyHtml(getAttribute("body_html"));
            setContext(getAttribute("context"));
            setSubreddit(getAttribute("subreddit"));

            // A missing created or created_utc reaches parseDouble as "" and throws, which skips
            // both timestamps and the preview.
            setCreated(Double.parseDouble(getAttribute("created")));
            setCreatedUtc(Double.parseDouble(getAttribute("created_utc")));

            // An empty body skips setPreview, so the preview stays null rather than "".
            if(getBody().length()>0){
                setPreview(getBody());
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Used only by CREATOR. The data and replies are read before any parsing, matching the write
     * order in writeToParcel. The serialized map is cast to JSONObject, so it must have been
     * written as one.
     */
    private Message(Parcel src) {

        JSONObject data = (JSONObject) src.readSerializable();
        src.readList(replies, Message.class.getClassLoader());

        try{
            super.setData(data);
            super.setKind("t4");
            super.setId(getAttribute("id"));
            super.setFullname(getAttribute("name"));

            setNew(Boolean.parseBoolean(getAttribute("new")));
            setSubject(getAttribute("subject"));
            setAuthor(getAttribute("author"));
            setDest(getAttribute("dest"));
            setWasComment(Boolean.parseBoolean(getAttribute("was_comment")));
            setFirstMessage(getAttribute("first_message"));
            setFirstMessageName(getAttribute("first_message_name"));
            setParentId(getAttribute("parent_id"));

            setBody(getAttribute("body"));
            setBodyHtml(getAttribute("body_html"));
            setContext(getAttribute("context"));
            setSubreddit(getAttribute("subreddit"));

            setCreated(Double.parseDouble(getAttribute("created")));
            setCreatedUtc(Double.parseDouble(getAttribute("created_utc")));


            if(getBody().length()>0){
                    setPreview(getBody());
            }



        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Parcelable needs this public static field named CREATOR; createFromParcel hands the parcel
     * to the private Parcel constructor.
     */
    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>(){

        @Override
        public Message createFromParcel(Parcel src) {
            return new Message(src);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }

    };

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }
}
