/*
 * Holds display data for one profile and turns it into a drawable avatar. setProfileKey parses the
 * key into type and subtype, which pick a placeholder image and form part of the cache key.
 * loadAvatar sizes its result to an empty mask drawable; it uses the image at the URL when the
 * image cache returns one and a placeholder otherwise. Equality and hashing use only the profile
 * key, so two instances with the same key are interchangeable in sets and maps.
 */
package ru.talvovan.app_288000059642.catalog;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.ImageCache;

public class AvatarUser {

   private String avatarUrl = "";
   private String displayName = "";
   private String gender = "";
   private String profileKey = "";
   private String statusText = "";
   private String location = "";
   private int level = 0;
   /**
    * Both stay -1 until setProfileKey parses a key; -1 matches no case in avatarName and so gets
    * the default placeholder.
    */
   private int type = -1;
   private int subtype = -1;

   /**
    * Type 2 chooses by gender, compared case-insensitively: "female" and "male" get their own
    * thumbnails, and any other non-null value gets the plain one.
    */
   private String avatarName() {
      switch ( type ) {
         case 2 :                //user
            if ( gender != null ) {
               if ( gender.toLowerCase().equals( "female" ) )
                  return "@drawable;vmg_thumbnail" + "_woman";
               else if ( gender.toLowerCase().equals( "male" ) )
                  return "@drawable;vmg_thumbnail" + "_man";
               return "@drawable;vmg_thumbnail";
            }
            // without a gender the organization image is used
         case 1 :                //organization
            return "@drawable;vmg_organization";
         case 4 :                //community
            return "@drawable;vmg_community";
         
      }
      return "@drawable;vmg_thumbnail";
   }

   public String getDisplayName() {
      return displayName;
   }
   
   /**
    * The mask's bitmap sets the target width and height; if it can't be made, both stay 0 and
    * scaleBitmap receives 0 for each. The cache key depends only on type and subtype, e.g. type 2
    * subtype 7 gives "rounded=true max=true el_2:7", so profiles sharing these pass the same key
    * to cacheDrawable.
    */
   public Element.AvatarResult loadAvatar() {

      Element.AvatarResult res = new Element.AvatarResult();
      boolean isDiff = true;
      String cacheKey = String.format( "rounded=%s max=%s el_%d:%d", String.valueOf( true ), String.valueOf( true ), type, subtype );
      Bitmap cacheBmp = null;
      Drawable dMask = DrawableUtils.getDrawable( "@drawable;vmg_empty" );
      int h = 0, w = 0;
      if ( dMask != null ) {
         cacheBmp = DrawableUtils.toBitmap( dMask, "getAvatarDrawable " + cacheKey, false );
         if ( cacheBmp != null ) {
            h = cacheBmp.getHeight();
            w = cacheBmp.getWidth();
         }
      }
      Bitmap img = null;
      if ( avatarUrl != null && avatarUrl.length()> 0  ) {
         // A null result from ImageCache leads to the placeholder branch below.
         img = ImageCache.getBitmap( this, avatarUrl );         
      }
      BitmapDrawable drawable = null;
      if ( img == null ) {  
         String aName = avatarName();
         Drawable namedAvatar = DrawableUtils.getDrawable( aName );
         // The placeholder is turned into a bitmap and scaled to the mask's size before being
         // wrapped with the mask.
         cacheBmp = DrawableUtils.scaleBitmap( DrawableUtils.toBitmap( namedAvatar, aName, false ), w, h );

         drawable = ((BitmapDrawable)DrawableUtils.cacheDrawable( DrawableUtils.withFallback( dMask, new BitmapDrawable( DrawableUtils.getResources(), cacheBmp ), "getAvatarDrawable " + cacheKey, aName ), "getAvatarDrawable " + cacheKey ) );
      }
      else {
         // The image is cropped to a square before it is scaled to the mask size.
         Bitmap scaledImg = DrawableUtils.scaleBitmap( DrawableUtils.cropToSquare( img ), w, h );
         isDiff = false;
         drawable = (BitmapDrawable)DrawableUtils.cacheDrawable( DrawableUtils.withFallback( dMask, new BitmapDrawable( DrawableUtils.getResources(), scaledImg ), "getAvatarDrawable " + cacheKey, avatarUrl ), "getAvatarDrawable " + cacheKey );
      }
      res.drawable = drawable;
      // loaded is true only when the URL image was used; a placeholder result reports false.
      res.loaded = !isDiff;
      return res;

   }

   public int getType() {
      return type;
   }
   
   public int getSubtype() {
      return subtype;
   }
   
   @Override
   public boolean equals( Object o ) {
      if ( this == o )
         return true;
      if ( o == null || AvatarUser.class != o.getClass() )
         return false;
      // Compares profile keys only; name, level and the other fields don't affect equality.
      return ((AvatarUser)o).getProfileKey().equals( getProfileKey() );
   }

   @Override
   public int hashCode() {
      return getProfileKey() == null ? 0 : getProfileKey().hashCode();
   }

   public int getLevel() {
      return level;
   }

   public String getProfileKey() {
      return profileKey;
   }

   public String getStatusText() {
      return statusText;
   }

   public String getLocation() {
      return location;
   }
   
   public void setDisplayName( String displayName ) {
      this.displayName = displayName;
   }

   public void setAvatarUrl( String avatarUrl ) {
      this.avatarUrl = avatarUrl;
   }

   public void setLevel( int level ) {
      this.level = level;
   }

   /**
    * Type and subtype are reset first, so a key that parseTalvovanId can't read (null result)
    * leaves both at -1 rather than keeping the previous key's values.
    */
   public void setProfileKey( String profileKey ) {
      this.type = -1;
      this.subtype = -1;
      this.profileKey = profileKey;
      SessionManager.IntPair tmp = Element.parseTalvovanId( profileKey ); 
      if ( tmp != null ) {
         type = tmp.x;
         subtype = tmp.y;
      }
   }

   public void setStatusText( String statusText ) {
      this.statusText = statusText;
   }

   public void setLocation( String location ) {
      this.location = location;
   }

}
