package com.calvodex.rmp.constants;

/**
 * How an OU was selected for backup; RMPOUInfo.SELECTION_TYPE stores the ordinal, so append new
 * types at the end.
 */
public enum OuSelectionType
{
	None, All, Partial, Root, Unknown;
}
