/*
 * Handler that runs the AKI tool after prerequisite verification. It is enabled only when a
 * project is selected and the workbench selection is a single CDT binary.
 */
package ch.hsr.ifs.repara.air.tools.commands;

import ch.hsr.ifs.repara.air.tools.SelectionFinder;
import ch.hsr.ifs.repara.air.tools.aki.AKITool;

import java.util.List;

import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class RunAKITool extends ProjectBasedCommand {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		verifyAndExecute(new AKITool());
		return null;
	}

	@Override
	public boolean isEnabled() {
		List<Object> selection = SelectionFinder.getSelection();
		if (super.isEnabled() && isValid(selection))
			return true;
		else
			return false;
	}

	private boolean isValid(List<Object> selection) {
		// An empty selection disables the command. So does a selection of two or more items, even
		// if all of them are binaries.
		if (selection.size() == 1 && selection.get(0) instanceof IBinary)
			return true;
		else
			return false;
	}
}
