/*
 * A subclass of NclEventCompletion that adds no fields or behaviour of its own.
 */
package com.valnedex.ncl;

public class NclEventValidation extends NclEventCompletion
{
}
