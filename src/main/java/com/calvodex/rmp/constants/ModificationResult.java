package com.calvodex.rmp.constants;

/**
 * Outcome of a change written to a directory object.
 */
public enum ModificationResult
{
	Modified, NotModified, Failed;
}
