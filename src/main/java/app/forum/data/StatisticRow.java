/*
 * Plain mutable pair of strings with public fields and no logic.
 */
package app.forum.data;

/**
 * One row of the forum statistics card: a counter's label and its formatted value.
 */
public class StatisticRow {
    public String label;
    public String value;
}
