/*
 * Handler that verifies the RCPP2AIR prerequisites for the selected project, applying fixes
 * automatically, then runs the tool or shows what still fails.
 */
package ch.hsr.ifs.repara.air.tools.commands;

import ch.hsr.ifs.repara.air.tools.rcpp2air.RCPP2AIR;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class ExecuteRCPP2AirCommand extends ProjectBasedCommand {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		verifyAndExecute(new RCPP2AIR());
		return null;
	}
}
