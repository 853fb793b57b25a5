/*
 * Tests a Grid 4 cells wide and 3 high. Moves and item look-ups wrap at every edge, and per-cell
 * item counts add up, keep the larger value and fall to zero, which frees the cell.
 */
package test;

import org.junit.Assert;
import org.junit.Test;

import rover.base.Grid;
import rover.base.Map.GridItem;

/**
 * The wrapping grid: every edge wraps, and counts go up and down to nothing.
 */
public class GridTest
{
    private static final int GOLD = GridItem.GOLD.getCode();
    private static final int SCAN = GridItem.SCAN_REGION.getCode();

    @Test public void wrapsAcrossEachEdge() {
        Grid grid = new Grid(4, 3);
        // Stepping x from 3 by +1 gives 4, which wraps to 0 in a width of 4. The y cases wrap at a
        // height of 3, so 2+1 becomes 0 and 0-1 becomes 2.
        Assert.assertArrayEquals(new int[]{0, 1}, grid.getNewLocationWithWrapEnabled(3, 1, 1, 0));
        Assert.assertArrayEquals(new int[]{3, 1}, grid.getNewLocationWithWrapEnabled(0, 1, -1, 0));
        Assert.assertArrayEquals(new int[]{2, 0}, grid.getNewLocationWithWrapEnabled(2, 2, 0, 1));
        Assert.assertArrayEquals(new int[]{2, 2}, grid.getNewLocationWithWrapEnabled(2, 0, 0, -1));
        // look-ups wrap the cells they are given, as a path across an edge passes them
        grid.addItem(GOLD, -1, 3, 1);
        // Cells (-1,3) and (7,-3) both reduce to (3,0): -1 and 7 modulo 4 give 3, and 3 and -3
        // modulo 3 give 0.
        Assert.assertTrue(grid.hasItem(GOLD, 3, 0));
        Assert.assertTrue(grid.hasItem(GOLD, 7, -3));
    }

    @Test public void countsGoUpAndDownToNothing() {
        Grid grid = new Grid(4, 3);
        grid.addItem(GOLD, 1, 1, 2);
        grid.addItem(GOLD, 1, 1, 1);
        grid.addOrUpdateItemIfLarger(SCAN, 1, 1, 3);
        // The smaller value 2 does not replace 3, so SCAN stays at 3, while GOLD adds 2 and 1 to
        // reach 3.
        grid.addOrUpdateItemIfLarger(SCAN, 1, 1, 2);
        Assert.assertArrayEquals(new int[]{GOLD, SCAN}, grid.getItems(1, 1));
        Assert.assertArrayEquals(new int[]{3, 3}, grid.getItemsCount(1, 1));
        grid.reduceItem(GOLD, 1, 1, 2);
        Assert.assertArrayEquals(new int[]{1, 3}, grid.getItemsCount(1, 1));
        // Taking GOLD down to zero drops it from the cell, and removing SCAN leaves the cell free.
        grid.reduceItem(GOLD, 1, 1, 1);
        grid.removeItem(SCAN, 1, 1);
        Assert.assertFalse(grid.hasItem(GOLD, 1, 1));
        Assert.assertTrue(grid.isFree(1, 1));
    }
}

// EOF
