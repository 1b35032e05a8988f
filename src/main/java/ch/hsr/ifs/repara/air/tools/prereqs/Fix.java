/*
 * An action that tries to make a failing prerequisite hold. Callers re-check the prerequisite
 * afterwards.
 */
package ch.hsr.ifs.repara.air.tools.prereqs;

public interface Fix {

	void apply();
}
