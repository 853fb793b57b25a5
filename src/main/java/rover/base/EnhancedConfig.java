package rover.base;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A scenario's settings, read from its file. A missing or ill-typed key throws org.json's
 * JSONException.
 */
public class EnhancedConfig {
    private final String scenarioId;
    private final boolean fullScreen;
    private final boolean mazeMode;
    private final double startEnergy;
    private final double[] baseEnergy;
    private final double[] energyAdjustments;
    private final double energyPerReasoningCycle;
    private final int[] rsCount;
    private final int[][] agLocs;
    private final int configurablePoints;
    private final List<Object> scannable;

    EnhancedConfig(JSONObject scenario) {
        scenarioId = scenario.get("id").toString();
        fullScreen = scenario.getBoolean("full_screen");
        mazeMode = scenario.getBoolean("maze_mode");
        startEnergy = scenario.getDouble("start_energy");
        baseEnergy = perAction(scenario.getJSONObject("base_energy"));
        energyAdjustments = perAction(scenario.getJSONObject("energy_adjustments"));
        energyPerReasoningCycle = scenario.getDouble("energy_per_reasoning_cycle");
        JSONObject toDeposit = scenario.getJSONObject("resources_to_deposit");
        rsCount = new int[] { toDeposit.getInt("diamond"), toDeposit.getInt("gold") };
        JSONArray locations = scenario.getJSONArray("agent_locations");
        agLocs = new int[locations.length()][];
        for (int i = 0; i < agLocs.length; i++)
            agLocs[i] = new int[] { locations.getJSONArray(i).getInt(0), locations.getJSONArray(i).getInt(1) };
        configurablePoints = scenario.getInt("configurable_points");
        scannable = scenario.getJSONArray("scannable").toList();
    }

    // one value an action, in the order of RoverWorldModel's action indices
    private static double[] perAction(JSONObject values) {
        return new double[] { values.getDouble("collect"), values.getDouble("deposit"), values.getDouble("move"),
                values.getDouble("scan") };
    }

    public String getScenarioId() {
        return scenarioId;
    }

    public boolean shouldLaunchInFullScreen() {
        return fullScreen;
    }

    public boolean mazeModeIsEnabled() {
        return mazeMode;
    }

    public double getStartEnergy() {
        return startEnergy;
    }

    public double[] getBaseEnergy() {
        return baseEnergy;
    }

    public double[] getEnergyAdjustments() {
        return energyAdjustments;
    }

    /**
     * What an agent that does nothing in a reasoning cycle pays for it.
     */
    public double getEnergyPerReasoningCycle() {
        return energyPerReasoningCycle;
    }

    /**
     * {diamonds, gold} to deposit to end the scenario.
     */
    public int[] getRsCount() {
        return rsCount;
    }

    /**
     * A start cell {x, y} per agent id.
     */
    public int[][] getAgLocs() {
        return agLocs;
    }

    /**
     * The most capacity plus scan range that an agent may have.
     */
    public int getConfigurablePoints() {
        return configurablePoints;
    }

    /**
     * Whether a scan reports items of this name.
     */
    public boolean canScan(String itemName) {
        return scannable.contains(itemName);
    }
}
