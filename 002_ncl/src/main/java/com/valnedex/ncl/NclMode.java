package com.valnedex.ncl;

/**
 * Each mode carries a fixed integer code from i(); callers should pass that code, not ordinal(),
 * when encoding.
 */
public enum NclMode
{
   /**
    * Default mode
    */
   NCL_MODE_DEFAULT(0),
   /**
    * Place Runtime in host synchronous mode
    */
   NCL_MODE_SYNCH(1),
   /**
    * Enable developer features for Runtime
    */
   NCL_MODE_DEV(2),
   ;
   
   private int value;
   public int i()
   {
      return value;
   }
   NclMode(int value)
   {
      this.value = value;
   }
}
