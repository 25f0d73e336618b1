/*
 * Stand-in for android.support.constraint.solver.SolverVariable of the constraint-layout solver.
 * The served solver keeps mType and definitionId package-private and takes its own ArrayRow, so it
 * cannot serve unnamed.LinkedVariables; this one works with unnamed.SolverRow.
 */
package android.support.constraint.solver;

import java.util.ArrayList;
import java.util.List;

import unnamed.SolverRow;

/**
 * A variable of the solver: its id (its index in unnamed.VariableCache), its kind, the index of
 * the row that defines it (-1 when none), and the rows whose terms use it.
 */
public class SolverVariable {
	
	public enum Type {
		UNRESTRICTED, CONSTANT, SLACK, ERROR, UNKNOWN
	}
	
	public int id = -1;
	public int definitionId = -1;
	public Type mType;
	private final List<SolverRow> rows = new ArrayList<SolverRow>();
	
	/**
	 * Records that row uses this variable; a row already recorded is kept once.
	 */
	public final void addToRow(SolverRow row) {
		if (!rows.contains(row))
			rows.add(row);
	}
	
	/**
	 * Drops row from the rows that use this variable.
	 */
	public final void removeFromRow(SolverRow row) {
		rows.remove(row);
	}
	
}
