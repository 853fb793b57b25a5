/*
 * Loads scenario JSON files into an EnhancedMap and checks the grid, agent limit and config it
 * produces. A truncated file must fail with a JSONException. The paths are relative, so tests must
 * run from a directory that holds scenarios/.
 */
package test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Test;

import rover.base.EnhancedConfig;
import rover.base.EnhancedMap;
import rover.base.Grid;
import rover.base.Map.GridItem;

/**
 * Scenario files read into their grid and settings.
 */
public class MapTest
{
    static final String SHIPPED = "scenarios/scenario_1.json";

    /** The shipped scenario with the keys of changes replaced, in a temporary file. */
    static String scenarioWith(String changes) throws IOException {
        JSONObject scenario = new JSONObject(Files.readString(Path.of(SHIPPED)));
        JSONObject replaced = new JSONObject(changes);
        // Only top-level keys are replaced: a nested object in the changes takes the place of the
        // whole stored value instead of merging into it.
        for (String key : replaced.keySet())
            scenario.put(key, replaced.get(key));
        Path file = Files.createTempFile("scenario", ".json");
        Files.writeString(file, scenario.toString());
        return file.toString();
    }

    @Test public void readsTheShippedScenario() throws Exception {
        EnhancedMap map = new EnhancedMap(SHIPPED);
        Grid grid = map.toGrid();
        Assert.assertEquals(10, grid.getWidth());
        Assert.assertArrayEquals(new int[]{GridItem.BASE.getCode(), GridItem.AGENT.getCode()}, grid.getItems(5, 5));
        // Cell (5,5) holds one base and three agents, which matches the maximum agent count of 3
        // checked below. Cell (7,6) holds a single item with count 3.
        Assert.assertArrayEquals(new int[]{1, 3}, grid.getItemsCount(5, 5));
        Assert.assertArrayEquals(new int[]{3}, grid.getItemsCount(7, 6));
        Assert.assertTrue(grid.hasItem(GridItem.OBSTACLE.getCode(), 8, 2));
        Assert.assertTrue(grid.hasItem(GridItem.DIAMOND.getCode(), 5, 8));

        EnhancedConfig config = map.getConfig();
        Assert.assertEquals(3, map.getMaxAgCount());
        Assert.assertArrayEquals(new int[]{2, 5}, config.getRsCount());
        Assert.assertEquals(500, config.getStartEnergy(), 0);
        Assert.assertArrayEquals(new double[]{1, 1, 1, 1}, config.getBaseEnergy(), 0);
        Assert.assertTrue(config.canScan("gold"));
        Assert.assertFalse(config.canScan("obstacle"));
        Assert.assertFalse(config.mazeModeIsEnabled());
        // "Gold" with a capital still resolves to GOLD, while an unknown name such as "silver"
        // gives null instead of throwing.
        Assert.assertEquals(GridItem.GOLD, GridItem.fromString("Gold"));
        Assert.assertNull(GridItem.fromString("silver"));
    }

    @Test(expected = JSONException.class)
    public void aMalformedFileIsAJSONException() throws Exception {
        Path file = Files.createTempFile("scenario", ".json");
        // The text ends right after "width":, so parsing fails partway and the constructor is
        // expected to pass the JSONException on.
        Files.writeString(file, "{\"id\": \"1\", \"width\": ");
        new EnhancedMap(file.toString());
    }
}

// EOF
