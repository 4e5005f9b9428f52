package com.valnedex.ncl;

/**
 * Subclass of NclEventVk that adds no fields or behaviour, so it serializes identically.
 */
public class NclEventGlobalVk extends NclEventVk { }
