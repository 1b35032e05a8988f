/*
 * Handler that checks the selected project against the AIR2ReparaAttributes prerequisites, applies
 * their fixes, then runs the tool or opens the prerequisites dialog.
 */
package ch.hsr.ifs.repara.air.tools.commands;

import ch.hsr.ifs.repara.air.tools.air2reparaattributes.AIR2ReparaAttributes;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class ExecuteAIR2ReparaAttributesCommand extends ProjectBasedCommand {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		verifyAndExecute(new AIR2ReparaAttributes());
		return null;
	}
}
