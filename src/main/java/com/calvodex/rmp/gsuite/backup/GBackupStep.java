/*
 * Persists a backup step after the base update: it inserts the step and keeps the new stepId when
 * none exists, and updates the stored row otherwise.
 */
package com.calvodex.rmp.gsuite.backup;

import com.calvodex.rmp.gsuite.util.GStep;

public class GBackupStep extends GStep {
	
	GBackupStep(final long identifier, final int stepType, final int stepStatus) {
		super(identifier, stepType, stepStatus);
	}
	
	@Override
	public GStep update() {
		super.update();
		if (stepId == null) {
			stepId = GBackupUtil.addNewStep(this);
		}
		else {
			GBackupUtil.updateStep(this);
		}
		return this;
	}
}
