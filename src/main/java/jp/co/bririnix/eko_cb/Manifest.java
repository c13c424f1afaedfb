/*
 * Holds this package's custom C2D message permission name as a constant.
 */
package jp.co.bririnix.eko_cb;

public final class Manifest
{
   public static final class permission
   {
       public static final String C2D_MESSAGE="jp.co.bririnix.eko_cb.permission.C2D_MESSAGE";
   }
}
