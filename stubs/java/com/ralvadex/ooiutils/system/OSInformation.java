/*
 * Stand-in for OSInformation of the maker's ooiutils library, which is not to be had here. It holds
 * only the two members this library calls: whether the JVM runs on Windows, and the suffixes the
 * drivers append to their native library's base name, most specific first.
 */
package com.ralvadex.ooiutils.system;

public class OSInformation
{
   public static boolean isWindows()
   {
      return System.getProperty("os.name", "").startsWith("Windows");
   }

   /**
    * The JVM's data model ("64" or "32"), then the plain name.
    */
   public static String[] getNativeSuffixOrder()
   {
      return new String[] { System.getProperty("sun.arch.data.model", ""), "" };
   }
}
