/*
 * Wraps one JSON object as a Thing of kind "t5" and copies its fields into typed properties at
 * construction. The constructor stores the raw JSON first, and then every field is read through
 * getString, so a missing or null key becomes "". over18 is true only for a case-insensitive
 * "true", and the two timestamps are parsed as doubles.
 */
package reddit.model;

import org.json.simple.JSONObject;

public class AccountModel extends Thing
{

    private String accountsActive;

    private double created;

    private double createdUtc;

    private String description;

    private String displayName;

    private String headerImg;

    private boolean over18;

    private String publicDescription;

    private String subscribers;

    private String title;

    private String url;

    /**
     * setData must run first because every getString call reads getData(), so a null json fails
     * with NullPointerException on the first lookup. created and created_utc must be present and
     * numeric: a missing key gives "", and Double.parseDouble("") throws NumberFormatException.
     */
    public AccountModel(JSONObject json)
    {
        super.setData(json);
        super.setKind("t5");
        super.setId(getString("id"));
        super.setFullname(getString("name"));
        setDisplayName(getString("display_name"));
        setHeaderImg(getString("header_img"));
        setTitle(getString("title"));
        setUrl(getString("url"));
        setDescription(getString("description"));
        setPublicDescription(getString("public_description"));
        // A JSON true arrives as a Boolean whose toString is "true", which parses to true; an
        // absent key gives "" and so false.
        setOver18(Boolean.parseBoolean(getString("over18")));
        setAccountsActive(getString("accounts_active"));
        setSubscribers(getString("subscribers"));
        // A Long 1600000000 becomes "1600000000" and then 1.6E9, and a Double passes through its
        // own toString unchanged.
        setCreated(Double.parseDouble(getString("created")));
        setCreatedUtc(Double.parseDouble(getString("created_utc")));
    }

    /**
     * Converts any non-null value with toString, so a Long 42 becomes "42" and a nested JSONObject
     * becomes its JSON text; missing keys and JSON nulls both give "".
     */
    private String getString(String key)
    {
        Object value = getData().get(key);
        if (value != null)
            return value.toString();
        return "";
    }

    public String getAccountsActive()
    {
        return this.accountsActive;
    }

    public double getCreatedUtc()
    {
        return this.createdUtc;
    }

    public String getDescription()
    {
        return this.description;
    }

    public String getDisplayName()
    {
        return this.displayName;
    }

    public String getHeaderImg()
    {
        return this.headerImg;
    }

    public String getPublicDescription()
    {
        return this.publicDescription;
    }

    public String getSubscribers()
    {
        return this.subscribers;
    }

    public boolean isOver18()
    {
        return this.over18;
    }

    public void setCreated(double created)
    {
        this.created = created;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public void setOver18(boolean over18)
    {
        this.over18 = over18;
    }

    public void setCreatedUtc(double createdUtc)
    {
        this.createdUtc = createdUtc;
    }

    public void setHeaderImg(String headerImg)
    {
        this.headerImg = headerImg;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setPublicDescription(String publicDescription)
    {
        this.publicDescription = publicDescription;
    }

    public void setAccountsActive(String accountsActive)
    {
        this.accountsActive = accountsActive;
    }

    public void setSubscribers(String subscribers)
    {
        this.subscribers = subscribers;
    }

}
