package reddit.model;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MultiredditModel extends Thing
{

    private boolean canEdit;

    private String name;

    private String path;

    private List subreddits;

    private String visibility;

    /**
     * can_edit becomes false when absent, because parseBoolean("") is false. A non-null
     * "subreddits" value of any type other than JSONArray throws ClassCastException.
     */
    public MultiredditModel(JSONObject json)
    {
        super.setData(json);
        super.setKind("LabeledMulti");
        setCanEdit(Boolean.parseBoolean(getString("can_edit")));
        setName(getString("name"));
        setSubreddits((JSONArray)getData().get("subreddits"));
        setVisibility(getString("visibility"));
        setPath(getString("path"));
    }

    private String getString(String key)
    {
        Object value = getData().get(key);
        if (value != null)
            return value.toString();
        return "";
    }

    public String getName()
    {
        return this.name;
    }

    public String getPath()
    {
        return this.path;
    }

    public List getSubreddits()
    {
        return subreddits;
    }

    public void setCanEdit(boolean canEdit)
    {
        this.canEdit = canEdit;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    /**
     * Keeps only each entry's "name", lowercased and in array order, so "Pics" is stored as
     * "pics". A null array gives an empty list. Each entry must be a JSONObject with a non-null String
     * name, or the cast or toLowerCase throws.
     */
    public void setSubreddits(JSONArray subredditArray)
    {
        List names = new ArrayList();
        if(subredditArray != null) {
            Iterator iterator = subredditArray.iterator();
            while(iterator.hasNext()) {
                names.add(((String)(((JSONObject)iterator.next()).get("name"))).toLowerCase());
            }
        }
        subreddits = names;
    }

    public void setVisibility(String visibility)
    {
        this.visibility = visibility;
    }

}
