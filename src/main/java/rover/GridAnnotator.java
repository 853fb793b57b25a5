/*
 * Contract for mapping an x, y grid position to an integer agent grouping.
 */
package rover;

public interface GridAnnotator {
    public int getAgentGroupingFromPosition(int pos_x, int pos_y);

}
