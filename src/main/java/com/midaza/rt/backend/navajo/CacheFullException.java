package com.midaza.rt.backend.navajo;

/** thrown when a cache is full yet memory is still required in the cache.
 */
public class CacheFullException extends NavajoException
{
   private static CacheFullException theInstance = new CacheFullException();
   
   public CacheFullException(String message)
   {
      super(message);
   }
   public CacheFullException()
   {
      super("cache is full");
   }
   /**
    * Returns one shared instance made at class load, so its stack trace never shows the throw
    * site.
    */
   public static CacheFullException get()
   {
      return theInstance;
   }
}
