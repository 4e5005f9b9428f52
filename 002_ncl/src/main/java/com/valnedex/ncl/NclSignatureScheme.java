/*
 * Lists two signature schemes, each carrying the int code returned by i().
 */
package com.valnedex.ncl;

public enum NclSignatureScheme
{
   NCL_NIST256P(0),
   NCL_SECP256K(1),
   ;
   
   private int value;
   public int i()
   {
      return value;
   }
   NclSignatureScheme(int value)
   {
      this.value = value;
   }
}
