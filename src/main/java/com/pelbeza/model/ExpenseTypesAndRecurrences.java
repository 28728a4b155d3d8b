package com.pelbeza.model;

import java.util.List;

/**
 * The type Expense types and recurrences.
 */
public class ExpenseTypesAndRecurrences {
    private List<String> expenseTypes;
    private List<String> recurrences;

    /**
     * Gets expense types.
     *
     * @return the expense types
     */
    public List<String> getExpenseTypes() {
        // Returns the stored list itself, not a copy, and null until set.
        return expenseTypes;
    }

    /**
     * Gets recurrences.
     *
     * @return the recurrences
     */
    public List<String> getRecurrences() {
        return recurrences;
    }

    /**
     * Sets expense types.
     *
     * @param expenseTypes the expense types
     */
    public void setExpenseTypes(List<String> expenseTypes) {
        // Keeps the caller's list reference, so later changes to that list show through here.
        this.expenseTypes = expenseTypes;
    }

    /**
     * Sets recurrences.
     *
     * @param recurrences the recurrences
     */
    public void setRecurrences(List<String> recurrences) {
        this.recurrences = recurrences;
    }
}
