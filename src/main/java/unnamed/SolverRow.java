package unnamed;

import android.support.constraint.solver.SolverVariable;

/**
 * One row of the solver, read as variable = constantValue + the terms in variables. The terms are
 * held as a LinkedVariables, which LinkedVariables casts variables to.
 */
public class SolverRow {
	
	public SolverVariable variable;
	public Object variables;
	public float constantValue;
	
}
