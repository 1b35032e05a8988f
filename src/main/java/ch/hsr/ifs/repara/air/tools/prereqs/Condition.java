/*
 * A single boolean test registered on a Prerequisite. Every registered test must pass.
 */
package ch.hsr.ifs.repara.air.tools.prereqs;

public interface Condition {

	boolean check();
}
