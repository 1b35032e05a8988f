/*
 * Defines a prerequisite that passes unless the configured kernel annotation is SPEXSIM. In that
 * case it also needs the InPath check on the configured Spexsim binary to pass. The InPath object
 * is built once in the constructor, but the annotation is read again each time the condition runs.
 */
package ch.hsr.ifs.repara.air.tools.prereqs;

import ch.hsr.ifs.repara.air.tools.ReparaToolsConfig;
import ch.hsr.ifs.repara.air.tools.aki.AKIToolArguments;

import java.util.Collections;

public class Spexsim extends Prerequisite {
	
	public Spexsim() {
		InPath isSpexSimPathValid = new InPath(ReparaToolsConfig.spexsimBinary(), Collections.emptyList());
		addCondition(()->{
			return !spexsimAnnotationChosen() || isSpexSimPathValid.check();
		});
	}
	
	private boolean spexsimAnnotationChosen() {
		// Both sides are lower-cased and trimmed, so a configured value such as " Spexsim " still
		// matches the enum name.
		String currentConfig = ReparaToolsConfig.getKernelAnnotation().toLowerCase().trim();
		String spexsimConfig = AKIToolArguments.Annotation.SPEXSIM.name().toLowerCase().trim();
		return currentConfig.equals(spexsimConfig);
	}

	@Override
	public String getHelp() {
		return "Spexsim must bi installed IFF it is chosen as kernel selection strategy";
	}

	@Override
	public String getName() {
		return "Spexsim";
	}

}
