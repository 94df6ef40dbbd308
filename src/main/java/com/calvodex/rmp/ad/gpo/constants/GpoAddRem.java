package com.calvodex.rmp.ad.gpo.constants;

/**
 * Whether a group policy preference was added to or removed from the GPO in a backup; stored by
 * name in the preference data's "gpoAddRem" value.
 */
public enum GpoAddRem {
	/**
	 * The name is what is stored, so renaming a constant stops older data from matching.
	 */
	Add, Rem;
}
