/*
 * Exercises LinkedVariables, the term list of a solver row, through a VariableCache whose
 * indexedVariables array maps ids back to variables. put, increase and remove should keep the
 * terms sorted by id and drop any that reach zero, while the backing arrays reuse freed slots and
 * then grow. substitute replaces the row variable with that row's terms, and pickPivot's choice
 * follows variable type and sign. describe reads terms through getVariableAt until it returns
 * null, so it prints them in stored order.
 */
package unnamed;

import android.support.constraint.solver.SolverVariable;
import android.support.constraint.solver.SolverVariable.Type;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class LinkedVariablesTest {

    /**
     * variable() registers every variable here, so a test can fetch it again by id.
     */
    private final VariableCache cache = new VariableCache();
    private final SolverRow ownerRow = new SolverRow();

    @Test
    public void keepsTermsOrderedByIdThroughPutIncreaseAndRemove() {
        LinkedVariables terms = new LinkedVariables(ownerRow, cache);
        terms.put(variable(3, Type.SLACK), 3);
        terms.put(variable(1, Type.SLACK), 1);
        terms.put(variable(2, Type.SLACK), 2);
        // Putting a variable that is already present replaces its value (2 becomes 5) and adds
        // nothing.
        terms.put(cache.indexedVariables[2], 5);
        assertEquals(" 1:1.0 2:5.0 3:3.0", describe(terms));
        // Putting 0 removes term 1, and increasing term 3 by -3 brings it to zero and drops it;
        // increasing an absent variable adds it.
        terms.put(cache.indexedVariables[1], 0);
        terms.increase(cache.indexedVariables[3], -3);
        terms.increase(variable(4, Type.SLACK), 4);
        assertEquals(" 2:5.0 4:4.0", describe(terms));
        assertFalse(terms.contains(cache.indexedVariables[3]));
        // remove returns the value it removed, and 0 for an absent variable.
        assertEquals(5, terms.remove(cache.indexedVariables[2]), 0);
        assertEquals(0, terms.remove(variable(9, Type.SLACK)), 0);
        assertEquals(" 4:4.0", describe(terms));

        // Eight terms fill the first arrays: a removed slot is reused, then the arrays grow.
        terms.clear();
        // Ids 17 down to 10 are inserted in descending order but must come out ascending.
        for (int id = 17; id > 9; id--) {
            terms.put(variable(id, Type.SLACK), id);
        }
        terms.remove(cache.indexedVariables[13]);
        terms.put(variable(30, Type.SLACK), 30);
        terms.increase(cache.indexedVariables[15], -15);
        terms.increase(variable(25, Type.SLACK), 25);
        terms.put(variable(5, Type.SLACK), 5);
        terms.increase(cache.indexedVariables[17], 1);
        assertEquals(" 5:5.0 10:10.0 11:11.0 12:12.0 14:14.0 16:16.0 17:18.0 25:25.0 30:30.0", describe(terms));
        // size counts only live terms: nine remain.
        assertEquals(9, terms.size);
        // Grown once, the arrays take the next terms in their new slots.
        terms.put(variable(26, Type.SLACK), 26);
        terms.increase(variable(27, Type.SLACK), 27);
        // The eight-slot arrays have grown to sixteen.
        assertEquals(16, (int) ReflectionHelpers.getField(terms, "capacity"));
    }

    @Test
    public void substituteReplacesTheRowVariableByItsTerms() {
        SolverVariable x = variable(1, Type.SLACK);
        LinkedVariables terms = new LinkedVariables(ownerRow, cache);
        terms.put(x, 2);
        terms.put(variable(2, Type.SLACK), -2);
        terms.put(variable(5, Type.SLACK), 1);
        SolverRow row = new SolverRow();
        row.variable = x;
        row.constantValue = 3;
        LinkedVariables rowTerms = new LinkedVariables(row, cache);
        rowTerms.put(cache.indexedVariables[2], 1);
        rowTerms.put(variable(3, Type.SLACK), -1);
        row.variables = rowTerms;
        SolverRow target = new SolverRow();
        target.constantValue = 1;
        // substitute scales the row's terms and constant by x's coefficient 2, adds them in place
        // of x, and puts the constant on target rather than on the owner row.
        terms.substitute(target, row);
        // x = 3 + y - z, taken twice: y cancels out, z comes in, the constant grows by 6.
        assertEquals(" 3:-2.0 5:1.0", describe(terms));
        assertEquals(7, target.constantValue, 0);
    }

    @Test
    public void pickPivotPrefersANegativeUnrestrictedThenPositiveThenSlack() {
        LinkedVariables terms = new LinkedVariables(ownerRow, cache);
        SolverVariable slack = variable(1, Type.SLACK);
        terms.put(slack, -1);
        terms.put(variable(2, Type.SLACK), 4);
        // With only slack variables, the negative one is chosen over the positive one.
        assertSame(slack, terms.pickPivot());
        SolverVariable free = variable(3, Type.UNRESTRICTED);
        terms.put(free, 2);
        terms.put(variable(4, Type.UNRESTRICTED), -0.0005f);
        assertSame(free, terms.pickPivot());
        assertEquals(0, terms.getValue(cache.indexedVariables[4]), 0);
        SolverVariable negative = variable(5, Type.UNRESTRICTED);
        terms.put(negative, -1);
        terms.put(variable(6, Type.UNRESTRICTED), -2);
        // A negative unrestricted variable takes priority over a positive one; of the two
        // negatives, id 5 with -1 is the expected pick.
        assertSame(negative, terms.pickPivot());
        terms.clear();
        terms.put(slack, 0.5f);
        // A single positive slack gives no pivot at all.
        assertNull(terms.pickPivot());
    }

    private SolverVariable variable(int id, Type type) {
        SolverVariable variable = new SolverVariable();
        variable.id = id;
        variable.mType = type;
        cache.indexedVariables[id] = variable;
        return variable;
    }

    private static String describe(LinkedVariables terms) {
        String result = "";
        // Stops at the first null, so describe relies on getVariableAt returning null past the
        // last term.
        for (int i = 0; terms.getVariableAt(i) != null; i++) {
            result += " " + terms.getVariableAt(i).id + ":" + terms.getValueAt(i);
        }
        return result;
    }
}
