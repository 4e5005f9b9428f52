/*
 * Another handle-only completion subtype; its class alone tells it apart.
 */
package com.valnedex.ncl;

public class NclEventEcgStop extends NclEventCompletion { }
