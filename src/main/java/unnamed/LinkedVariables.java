package unnamed;

import android.support.constraint.solver.SolverVariable;

import java.util.Arrays;

/**
 * Set of SolverVariables with their coefficients, e.g. the terms of a row.
 * There is a single instance of a variable in this list.
 * <p/>
 * Entries are kept as a linked list over parallel arrays; a new entry is
 * linked in after the last entry with a smaller variable id. The arrays
 * are doubled in size when no free slot is left.
 */
public class LinkedVariables {
    int size = 0;
    // The backing store; the arrays grow when every slot is in use.
    private int[] variableIds;
    private float[] values;
    private int[] nextIndices;
    // This index to the array and nextIndices is a linked list of active
    // slots. This code does not attempt to compact the list so empty
    // slots are available in the middle.
    private int head = -1;
    private int tail = -1;
    // Set once every slot has been used; from then on free slots are reused.
    private boolean full = false;

    private SolverVariable pivotCandidate = null;

    // Current length of the backing arrays.
    private int capacity = 8;
    private final VariableCache cache;
    private final SolverRow ownerRow;
    private float epsilon = 0.001f;

    public LinkedVariables(SolverRow ownerRow, VariableCache cache) {
        this.variableIds = new int[capacity];
        this.nextIndices = new int[capacity];
        this.values = new float[capacity];
        this.ownerRow = ownerRow;
        this.cache = cache;
    }

    public final void put(SolverVariable local, float value) {
        // A zero coefficient is never stored; putting 0 removes the variable.
        if (value == 0) {
            remove(local);
            return;
        }
        if (head == -1) {
            head = 0;
            values[head] = value;
            variableIds[head] = local.id;
            nextIndices[head] = -1;
            size++;
            if (!full) {
                tail++;
            }
            return;
        }
        int current = head;
        int counter = 0;
        int lastIndex = -1;
        // counter < size bounds every walk to the live entry count, whatever nextIndices holds.
        while (current != -1 && counter < size) {
            if (variableIds[current] == local.id) {
                // Update existing value.
                values[current] = value;
                return;
            }
            if (variableIds[current] < local.id) {
                lastIndex = current;
            }
            current = nextIndices[current];
            counter++;
        }
        // Add new.
        int availableSlot = tail + 1;
        // Once full, tail marks the slot most recently freed; it is reused only if its id was
        // reset to -1.
        if (full) {
            if (variableIds[tail] == -1) {
                // We are full but we found a free slot.
                availableSlot = tail;
            } else {
                // Used up everything, use array size as indicator.
                availableSlot = variableIds.length;
            }
        }
        // We still do not have a slot and will add beyond the end.
        if (availableSlot >= variableIds.length && size < variableIds.length) {
            for (int i = 0; i < variableIds.length; i++) {
                if (variableIds[i] == -1) {
                    availableSlot = i;
                    break;
                }
            }
        }
        if (availableSlot >= variableIds.length) {
            // All slots full, expand the array.
            availableSlot = variableIds.length;
            // Doubles the capacity, 8 to 16 to 32; the new slots are then taken in order after tail.
            capacity *= 2;
            values = Arrays.copyOf(values, capacity);
            variableIds = Arrays.copyOf(variableIds, capacity);
            nextIndices = Arrays.copyOf(nextIndices, capacity);
            full = false;
            tail = availableSlot - 1;
        }
        variableIds[availableSlot] = local.id;
        values[availableSlot] = value;
        // Add my index and update the head of the list.
        if (lastIndex != -1) {
            nextIndices[availableSlot] = nextIndices[lastIndex];
            nextIndices[lastIndex] = availableSlot;
        } else {
            nextIndices[availableSlot] = head;
            head = availableSlot;
        }
        size++;
        if (!full) {
            tail++;
        }
        // full is reset when the arrays grow, and by clear.
        if (size >= variableIds.length) {
            // So we can keep track of when we can start allowing
            // blanks.
            full = true;
        }
    }

    /**
     * Adds value to an existing coefficient or inserts a new entry; a zero value changes nothing.
     */
    public final void increase(SolverVariable local, float value) {
        if (value == 0) {
            return;
        }
        if (head == -1) {
            head = 0;
            values[head] = value;
            variableIds[head] = local.id;
            nextIndices[head] = -1;
            size++;
            if (!full) {
                tail++;
            }
            return;
        }
        int current = head;
        int counter = 0;
        int lastIndex = -1;
        while (current != -1 && counter < size) {
            int lv_id = variableIds[current];
            if (lv_id == local.id) {
                // Update existing value.
                values[current] += value;
                // Only an exact float zero unlinks the entry; a sum of 1e-7 stays linked until
                // pickPivot snaps it to zero.
                if (values[current] == 0) {
                    // Remove this variable and update the list.
                    if (current == head) {
                        head = nextIndices[current];
                    } else {
                        // Relies on the ascending-id order: the entry before a match has a smaller
                        // id, so lastIndex is its predecessor. If that order is broken, this
                        // unlinks from the wrong entry.
                        nextIndices[lastIndex] = nextIndices[current];
                    }
                    final SolverVariable solverVariable = cache.indexedVariables[lv_id];
                    solverVariable.removeFromRow(ownerRow);
                    if (full) {
                        tail = current;
                    }
                    size--;
                }
                return;
            }
            if (variableIds[current] < local.id) {
                lastIndex = current;
            }
            current = nextIndices[current];
            counter++;
        }
        // Add new.
        int availableSlot = tail + 1;
        if (full) {
            if (variableIds[tail] == -1) {
                // We are full but we found a free slot.
                availableSlot = tail;
            } else {
                // Used up everything, use array size as indicator.
                availableSlot = variableIds.length;
            }
        }
        // We still do not have a slot and will add beyond the end.
        if (availableSlot >= variableIds.length && size < variableIds.length) {
            for (int i = 0; i < variableIds.length; i++) {
                if (variableIds[i] == -1) {
                    availableSlot = i;
                    break;
                }
            }
        }
        if (availableSlot >= variableIds.length) {
            // All slots full, expand the array.
            availableSlot = variableIds.length;
            capacity *= 2;
            values = Arrays.copyOf(values, capacity);
            variableIds = Arrays.copyOf(variableIds, capacity);
            nextIndices = Arrays.copyOf(nextIndices, capacity);
            full = false;
            tail = availableSlot - 1;
        }
        variableIds[availableSlot] = local.id;
        values[availableSlot] = value;
        // Add my index and update the head of the list.
        if (lastIndex != -1) {
            nextIndices[availableSlot] = nextIndices[lastIndex];
            nextIndices[lastIndex] = availableSlot;
        } else {
            nextIndices[availableSlot] = head;
            head = availableSlot;
        }
        size++;
        if (!full) {
            tail++;
        }
        if (size >= variableIds.length) {
            // So we can keep track of when we can start allowing
            // blanks.
            full = true;
        }
    }

    public final float remove(SolverVariable local) {
        // The candidate is dropped even when the variable is not in the list.
        if (pivotCandidate == local) {
            pivotCandidate = null;
        }
        if (head == -1) {
            return 0;
        }
        int current = head;
        int counter = 0;
        int lastIndex = -1;
        while (current != -1 && counter < size) {
            int lv_id = variableIds[current];
            if (lv_id == local.id) {
                if (current == head) {
                    head = nextIndices[current];
                } else {
                    nextIndices[lastIndex] = nextIndices[current];
                }
                final SolverVariable solverVariable = cache.indexedVariables[lv_id];
                solverVariable.removeFromRow(ownerRow);
                size--;
                // Marks the slot free so a later put or increase can find it.
                variableIds[current] = -1;
                // Set the point where we should start adding vs
                // finding a blank spot.
                if (full) {
                    tail = current;
                }
                // The slot is unlinked but its value is not cleared, so the removed coefficient
                // can still be returned; 0 means not found.
                return values[current];
            }
            lastIndex = current;
            current = nextIndices[current];
            counter++;
        }
        return 0;
    }

    /**
     * Arrays are not wiped; stale ids become unreachable once head is -1, and the next add writes
     * slot 0.
     */
    public final void clear() {
        head = -1;
        tail = -1;
        full = false;
        size = 0;
    }

    public final boolean contains(SolverVariable variable) {
        if (head == -1) {
            return false;
        }
        int current = head;
        int counter = 0;
        while (current != -1 && counter < size) {
            if (variableIds[current] == variable.id) {
                return true;
            }
            current = nextIndices[current];
            counter++;
        }
        return false;
    }

    public boolean hasPositive() {
        int current = head;
        int counter = 0;
        while (current != -1 && counter < size) {
            if (values[current] > 0) {
                return true;
            }
            current = nextIndices[current];
            counter++;
        }
        return false;
    }

    public void negate() {
        int current = head;
        int counter = 0;
        while (current != -1 && counter < size) {
            values[current] *= -1;
            current = nextIndices[current];
            counter++;
        }
    }

    public void divide(float value) {
        int current = head;
        int counter = 0;
        while (current != -1 && counter < size) {
            values[current] /= value;
            current = nextIndices[current];
            counter++;
        }
    }

    public void substituteRows(SolverRow row) {
        int current = head;
        int counter = 0;
        while (current != -1 && counter < size) {
            int lv_id = variableIds[current];
            final SolverVariable solverVariable = cache.indexedVariables[lv_id];
            solverVariable.addToRow(row);
            current = nextIndices[current];
            counter++;
        }
    }

    public SolverVariable pickPivot() {
        SolverVariable restrictedCandidate = null;
        SolverVariable slackCandidate = null;

        int current = head;
        int counter = 0;
        // Snaps coefficients within epsilon (0.001) of zero to 0 in place, so 0.0005 and -0.0009
        // are stored as 0 afterwards. Snapped entries stay linked and still count toward size.
        while (current != -1 && counter < size) {
            float value = values[current];
            if (value < 0) {
                if (value > -epsilon) {
                    values[current] = 0;
                    value = 0;
                }
            } else {
                if (value < epsilon) {
                    values[current] = 0;
                    value = 0;
                }
            }
            if (value != 0) {
                final SolverVariable solverVariable = cache.indexedVariables[variableIds[current]];
                if (solverVariable.mType == SolverVariable.Type.UNRESTRICTED) {
                    // A negative UNRESTRICTED entry wins at once. Otherwise the first positive
                    // UNRESTRICTED entry is kept, and failing that the first negative entry of any
                    // other type.
                    if (value < 0) { // unrestricted candidate.
                        restrictedCandidate = solverVariable;
                        break;
                    } else if (restrictedCandidate == null) {
                        restrictedCandidate = solverVariable;
                    }
                } else if (value < 0) { // slack variable candidate
                    if (slackCandidate == null) {
                        slackCandidate = solverVariable;
                    }
                }
            }
            current = nextIndices[current];
            counter++;
        }
        if (restrictedCandidate != null) {
            return restrictedCandidate;
        } else {
            return slackCandidate;
        }
    }

    public void substitute(SolverRow target, SolverRow row) {
        int current = head;
        int counter = 0;
        while (current != -1 && counter < size) {
            int lv_id = variableIds[current];
            if (lv_id == row.variable.id) {
                final float value = values[current];

                remove(row.variable);

                // The row's terms must be stored as a LinkedVariables, or this cast throws
                // ClassCastException.
                LinkedVariables lv = (LinkedVariables) row.variables;

                int nextVariable = lv.head;
                int innerCount = 0;
                while (nextVariable != -1 && innerCount < lv.size) {
                    SolverVariable next = cache.indexedVariables[lv.variableIds[nextVariable]];
                    final float nv = lv.values[nextVariable];
                    increase(next, nv * value);
                    nextVariable = lv.nextIndices[nextVariable];
                    innerCount++;
                }
                target.constantValue += row.constantValue * value;
                row.variable.removeFromRow(target);
                // Restarts from head because remove and increase relink entries and may reuse
                // slots, so the old cursor can no longer be trusted. Example: value 2, row
                // constant 3, row terms {y: 1, z: -1}. This list gains y: 2 and z: -2, and
                // target.constantValue grows by 6.
                current = head;
                counter = 0;
            } else {
                current = nextIndices[current];
                counter++;
            }
        }
    }

    public void substituteAll(SolverRow target, SolverRow[] rows) {
        int current = head;
        int counter = 0;
        while (current != -1 && counter < size) {
            int lv_id = variableIds[current];
            final SolverVariable solverVariable = cache.indexedVariables[lv_id];
            // definitionId != -1 is read as an index into rows. Because the scan restarts from
            // head, variables brought in by a substituted row are substituted too if they have a
            // definitionId.
            if (solverVariable.definitionId != -1) {
                final float value = values[current];

                remove(solverVariable);
                SolverRow row = rows[solverVariable.definitionId];

                LinkedVariables lv = (LinkedVariables) row.variables;

                int nextVariable = lv.head;
                int innerCount = 0;
                while (nextVariable != -1 && innerCount < lv.size) {
                    SolverVariable next = cache.indexedVariables[lv.variableIds[nextVariable]];
                    final float nv = lv.values[nextVariable];
                    increase(next, nv * value);
                    nextVariable = lv.nextIndices[nextVariable];
                    innerCount++;
                }
                target.constantValue += row.constantValue * value;
                row.variable.removeFromRow(target);
                current = head;
                counter = 0;
            } else {
                current = nextIndices[current];
                counter++;
            }
        }
    }

    public SolverVariable getPivotCandidate() {
        if (pivotCandidate == null) {
            // Without a stored candidate, the first variable with a
            // negative value is returned.
            int current = head;
            int counter = 0;
            while (current != -1 && counter < size) {
                if (values[current] < 0) {
                    return cache.indexedVariables[variableIds[current]];
                }
                current = nextIndices[current];
                counter++;
            }
        }
        return pivotCandidate;
    }

    /**
     * index counts positions in list order, not array slots. Out of range gives null.
     */
    public final SolverVariable getVariableAt(int index) {
        int current = head;
        int counter = 0;
        while (current != -1 && counter < size) {
            if (counter == index) {
                return cache.indexedVariables[variableIds[current]];
            }
            current = nextIndices[current];
            counter++;
        }
        return null;
    }

    public final float getValueAt(int index) {
        int current = head;
        int counter = 0;
        while (current != -1 && counter < size) {
            if (counter == index) {
                return values[current];
            }
            current = nextIndices[current];
            counter++;
        }
        return 0;
    }

    /**
     * Returns 0 both when the variable is absent and when its coefficient was snapped to 0.
     */
    public final float getValue(SolverVariable local) {
        int current = head;
        int counter = 0;
        while (current != -1 && counter < size) {
            if (variableIds[current] == local.id) {
                return values[current];
            }
            current = nextIndices[current];
            counter++;
        }
        return 0;
    }

    @Override
    public String toString() {
        String result = "";
        int current = head;
        int counter = 0;
        while (current != -1 && counter < size) {
            result += " -> ";
            result += values[current] + " : ";
            result += cache.indexedVariables[variableIds[current]];
            current = nextIndices[current];
            counter++;
        }
        return result;
    }
}
