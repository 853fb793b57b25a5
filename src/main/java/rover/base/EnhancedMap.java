package rover.base;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;

import rover.base.Map.GridItem;

/**
 * One scenario, read from its JSON file: the grid's size and contents and the settings. A
 * malformed file throws org.json's JSONException; a missing one an IOException.
 */
public class EnhancedMap {
    private final JSONObject scenario;
    private final EnhancedConfig config;

    public EnhancedMap(String path) throws IOException {
        scenario = new JSONObject(Files.readString(Path.of(path)));
        config = new EnhancedConfig(scenario);
    }

    /**
     * A new grid with the scenario's obstacles, bases, gold and diamonds, and one agent on each
     * start location.
     */
    public Grid toGrid() {
        Grid grid = new Grid(scenario.getInt("width"), scenario.getInt("height"));
        place(grid, GridItem.OBSTACLE, "obstacles");
        place(grid, GridItem.BASE, "bases");
        place(grid, GridItem.GOLD, "gold");
        place(grid, GridItem.DIAMOND, "diamonds");
        for (int[] location : config.getAgLocs())
            grid.addItem(GridItem.AGENT.getCode(), location[0], location[1], 1);
        return grid;
    }

    // each entry is [x, y], or [x, y, count] for resources
    private void place(Grid grid, GridItem item, String key) {
        JSONArray cells = scenario.getJSONArray(key);
        for (int i = 0; i < cells.length(); i++) {
            JSONArray cell = cells.getJSONArray(i);
            grid.addItem(item.getCode(), cell.getInt(0), cell.getInt(1), cell.optInt(2, 1));
        }
    }

    public EnhancedConfig getConfig() {
        return config;
    }

    /**
     * The most agents the scenario takes: one a start location.
     */
    public int getMaxAgCount() {
        return config.getAgLocs().length;
    }
}
