/*
 * Builds a Thing of kind "t6" from JSON, copying name, description and the "icon_70" value. Each
 * of these becomes "" when its key is absent or null.
 */
package reddit.model;

import org.json.simple.JSONObject;

public class TrophyModel extends Thing
{

   private String description;

   private String icon;

   /**
    * This field is separate from Thing's fullname field. The constructor never calls setId or
    * setFullname, so getId() and getFullname() return null unless a caller sets them.
    */
   private String name;

   public TrophyModel(JSONObject json)
   {
      super.setData(json);
      super.setKind("t6");
      setName(getString("name"));
      setDescription(getString("description"));
      setIcon(getString("icon_70"));
   }

   private String getString(String key)
   {
      Object value = getData().get(key);
      if (value != null)
         return value.toString();
      return "";
   }

   public String getDescription()
   {
      return this.description;
   }

   public String getIcon()
   {
      return this.icon;
   }

   public String getName()
   {
      return this.name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public void setDescription(String description)
   {
      this.description = description;
   }

   public void setIcon(String icon)
   {
      this.icon = icon;
   }

}
