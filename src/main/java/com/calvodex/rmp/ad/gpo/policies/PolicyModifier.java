package com.calvodex.rmp.ad.gpo.policies;

import java.util.ArrayList;

/**
 * Changes to make to a GPO's preference extensions when settings are restored: the preference
 * names (e.g. "Drives") whose client-side extension must be added to or removed from the machine
 * and user parts of the GPO.
 */
public class PolicyModifier {
	/**
	 * All four lists start empty, never null, so callers can add to or loop over them without a
	 * check.
	 */
	public ArrayList<String> addPrefMachineExtension = new ArrayList<>();
	public ArrayList<String> removePrefMachineExtension = new ArrayList<>();
	public ArrayList<String> addPrefUserExtension = new ArrayList<>();
	public ArrayList<String> removePrefUserExtension = new ArrayList<>();
}
