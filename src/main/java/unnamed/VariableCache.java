package unnamed;

import android.support.constraint.solver.SolverVariable;

/**
 * Finds a SolverVariable by its id: each variable is stored at index id. Callers store their
 * variables here and replace the array with a larger one when ids outgrow it.
 */
public class VariableCache {
	
	public SolverVariable[] indexedVariables = new SolverVariable[32];
	
}
