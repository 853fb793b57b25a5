package rover.base;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import rover.base.Map.GridItem;

/**
 * width x height cells on a world that wraps at its edges. A cell holds items by code, each with
 * a count. Every look-up wraps the cell it is given, so (-1, 0) is the last cell of the first row.
 * The view reads the grid while the environment changes it, hence the synchronized methods.
 */
public class Grid {
    private final int width;
    private final int height;
    // item code -> count, in the order the items arrived on the cell
    private final LinkedHashMap<Integer, Integer>[][] cells;

    @SuppressWarnings("unchecked")
    public Grid(int width, int height) {
        this.width = width;
        this.height = height;
        cells = new LinkedHashMap[width][height];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++)
                cells[x][y] = new LinkedHashMap<>();
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private LinkedHashMap<Integer, Integer> cell(int x, int y) {
        return cells[Math.floorMod(x, width)][Math.floorMod(y, height)];
    }

    public synchronized boolean hasItem(int code, int x, int y) {
        return cell(x, y).containsKey(code);
    }

    public synchronized void addItem(int code, int x, int y, int count) {
        cell(x, y).merge(code, count, Integer::sum);
    }

    /**
     * The item leaves the cell once its count reaches 0.
     */
    public synchronized void reduceItem(int code, int x, int y, int count) {
        cell(x, y).computeIfPresent(code, (item, left) -> left > count ? left - count : null);
    }

    public synchronized void removeItem(int code, int x, int y) {
        cell(x, y).remove(code);
    }

    /**
     * Adds the item, or keeps the larger of the two counts when it is there already.
     */
    public synchronized void addOrUpdateItemIfLarger(int code, int x, int y, int count) {
        cell(x, y).merge(code, count, Math::max);
    }

    public synchronized boolean isFree(int x, int y) {
        return cell(x, y).isEmpty();
    }

    /**
     * The codes of the cell's items, in the same order as getItemsCount.
     */
    public synchronized int[] getItems(int x, int y) {
        return cell(x, y).keySet().stream().mapToInt(Integer::intValue).toArray();
    }

    public synchronized int[] getItemsCount(int x, int y) {
        return cell(x, y).values().stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * The cell reached from (x, y) by (dx, dy), wrapped.
     */
    public int[] getNewLocationWithWrapEnabled(int x, int y, int dx, int dy) {
        return new int[] { Math.floorMod(x + dx, width), Math.floorMod(y + dy, height) };
    }

    /**
     * One array a row, top to bottom; each cell an object from item name to count.
     */
    public synchronized JSONArray toJSON() {
        JSONArray rows = new JSONArray();
        for (int y = 0; y < height; y++) {
            JSONArray row = new JSONArray();
            for (int x = 0; x < width; x++) {
                JSONObject items = new JSONObject();
                cells[x][y].forEach((code, count) -> items.put(GridItem.fromCode(code).getName(), count));
                row.put(items);
            }
            rows.put(row);
        }
        return rows;
    }
}
