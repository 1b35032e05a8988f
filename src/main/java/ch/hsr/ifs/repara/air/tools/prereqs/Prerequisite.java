/*
 * Base for named checks that carry help text. A check is satisfied when all added conditions pass,
 * and by default it offers no fixes.
 */
package ch.hsr.ifs.repara.air.tools.prereqs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Prerequisite {
	private final List<Condition> conditions = new ArrayList<>();

	protected void addCondition(Condition c) {
		conditions.add(c);
	}
	
      public boolean isSatisfied() {
              // The identity true makes a check with no conditions satisfied. && skips the
              // remaining checks once one fails.
              return conditions.stream().reduce(true, (accu, condition) -> accu && condition.check(),
                              (a, b) -> a && b);
      }

	public abstract String getHelp();
	
	public abstract String getName();

	public List<Fix> getFixes() {
		return Collections.emptyList();
	}
}
