/*
 * Holds the state of a rover simulation on a wrapping grid: each agent's position, energy, carried
 * load, scan range and bound resource type, plus running counts of deposited diamonds and gold.
 * One instance is made through getOrCreate, whose constructor reads agent metadata in groups of
 * five and places agents from the scenario config. The action methods (collectResource,
 * depositResource, move, scanGrid) check energy, charge it, mark the agent active, change the grid
 * and return an ActionFeedback. A driver calls onReasoningCycleStarted to clear scan markers and
 * onReasoningCycleEnded to bill idle agents, refresh the view, post status and test for the end.
 * The grid, config and view live in static fields, so every instance shares them.
 */
package rover;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

import rover.ActionFeedback.ActionOutcome;
import rover.ActionFeedback.InvalidityCause;
import rover.base.EnhancedConfig;
import rover.base.EnhancedMap;
import rover.base.Grid;
import rover.base.Map.GridItem;
import rover.util.WebLogger;

public class RoverWorldModel implements GridAnnotator{
	
	/**
	 * Counts logged deposits; each deposit writes a new file named with this number, so the files
	 * are sc_deposit_1.txt, sc_deposit_2.txt and so on in the working directory.
	 */
	private int writeCounter = 0;
	/**
	 * Every per-agent array below is indexed by agent id, which is the agent's position in the
	 * metadata array divided by five.
	 */
	private final String[] agentsNames;
	private final int[] agentsMaxCapacity;
	private final int[] agentsMaxScanRange;
	
	private String[] agentsPayload;
	/**
	 * Resource type each agent is bound to; null means unbound, and the first collect attempt
	 * binds it to the requested type.
	 */
	private String[] agentsResourceConfig;
	/**
	 * Cleared in maze mode once an agent ends an unobstructed move on a base; no code here sets it
	 * back to true.
	 */
	private boolean[] agentCanMove;
	private int[] agentsXPos;
	private int[] agentsYPos;
	/**
	 * Group number that scans report in place of the agent's name when discoveryType is not
	 * "name".
	 */
	private int[] agentsGrouping;
	private double[] agentsEnergy;
	private double[] agentsRequiredEnergy;
	private double[] agentsPayloadCount;
	/**
	 * Set by markAgentAsActiveInCurrentReasoningCycle and reset by billIdleAgents; agents left
	 * false at cycle end pay the idle charge.
	 */
	private boolean[] actedInCurrentCycle;
	/**
	 * Cell where each agent scanned during the current cycle, so its SCAN_REGION marker can be
	 * removed at the start of the next cycle.
	 */
	private int[] scanLocationX;
	private int[] scanLocationY;
	/**
	 * These constants index both energyCost and energyAdjustments.
	 */
	private static final int COLLECT_ACTION = 0;
	private static final int DEPOSIT_ACTION = 1;
	private static final int MOVE_ACTION = 2;
	private static final int SCAN_ACTION = 3;
	/**
	 * Deducted from each agent that did not act in a cycle, with energy floored at zero.
	 */
	private double energyCostPerReasoningCycle;

	/**
	 * Set only by endOfScenarioDetected when it returns true; until then it stays "UNKNOWN".
	 */
	private String terminationReason = "UNKNOWN";

	// first item corresponds to number of diamonds collected
	// second items corresponds to the number of gold collected
	// third and fourth items hold the number of diamonds and gold to be collected
	private int[] resourceCount = { 0, 0, 0, 0 };

	/**
	 * Shared singleton; getOrCreate fills it and destroy clears it.
	 */
	private static RoverWorldModel instance;
	private static EnhancedConfig worldConfig;
	private static Grid grid;
	private static RoverWorldView view;
	/**
	 * The cost of an action is energyAdjustments[action] × energyCost[action] × a multiplier that
	 * is the scan range for scans and 1 for everything else.
	 */
	private final double[] energyAdjustments;
	private final double[] energyCost;
	
	private final boolean enableWebView;
	private final String webViewServerAddress;
	
	/**
	 * "name", compared ignoring case, makes scans report other agents by name; any other value
	 * makes them report the group number.
	 */
	private static String discoveryType = "name";

	public static void setDiscoveryType(String d) {
		discoveryType = d;
	}

	/**
	 * Writes one small UTF-8 file per deposit; errors are printed and the deposit still counts.
	 */
	private void logDeposit(String type){
		writeCounter++;
		String fileName = "sc_deposit_"+writeCounter+".txt";
		try {
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "utf-8"));
			writer.write("deposited "+type);
			writer.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Getter: Returns the identifier assigned to this agent.
	 * Parameter: The agent's name as a string
	 */
	public int getAgentId(String agent) {
		// Linear search that returns the first matching index, or -1 when the name is absent.
		for (int i = 0; i < agentsNames.length; i++)
			if (agentsNames[i].equals(agent)) {
				return i;
			}
		return -1;
	}

	public String getAgentName(int id) {
		// An out-of-range id yields null instead of throwing.
		return id >= 0 && id < agentsNames.length ? agentsNames[id] : null;
	}

	public int getAgentsCount() {
		return agentsNames.length;
	}

	/**
	 * Synchronized so concurrent first calls build a single model; later calls return the existing
	 * one and ignore their arguments.
	 */
	public static synchronized RoverWorldModel getOrCreate(EnhancedMap scenarioMap, String[] agentsMeta, boolean postToWebView, String webViewAddress)
			throws Exception {
		if (instance == null)
			instance = new RoverWorldModel(scenarioMap, agentsMeta, postToWebView, webViewAddress);
		return instance;
	}

	private RoverWorldModel(EnhancedMap scenarioMap, String[] agentsMeta, boolean postToWebView, String webViewAddress)
			throws Exception {
		// Assigns static fields, so building a new model after destroy replaces the grid and
		// config seen by all code in this class.
		grid = scenarioMap.toGrid();
		worldConfig = scenarioMap.getConfig();
		// Per agent the entries are name, max capacity, max scan range, resource type and group;
		// agent i reads indices 5i to 5i+4, so agent 1 reads indices 5 to 9.
		final int metaPerAgent = 5; // change this part for adding more metadata about agent

		// Integer division drops a trailing partial group: 12 entries give 2 agents.
		int agCount = agentsMeta.length / metaPerAgent;

		// Thrown before any array is allocated, so no partial model is left behind.
		if (agCount > scenarioMap.getMaxAgCount()) {
			throw new Exception("Agent Count exceeds set threshold for scenario.\n\tExpected: "
					+ scenarioMap.getMaxAgCount() + " (maximum)" + "\n\tFound: " + agCount);
		}

		// Assign WebView properties so that we know how to configure our calls to the API
		enableWebView = postToWebView;
		webViewServerAddress = webViewAddress;

		agentsNames = new String[agCount];
		agentsMaxCapacity = new int[agCount];
		agentsMaxScanRange = new int[agCount];
		agentsPayload = new String[agCount];
		agentsResourceConfig = new String[agCount];
		agentsXPos = new int[agCount];
		agentsYPos = new int[agCount];
		agentCanMove = new boolean[agCount];
		agentsGrouping = new int[agCount];
		agentsEnergy = new double[agCount];
		agentsRequiredEnergy = new double[agCount];
		agentsPayloadCount = new double[agCount];
		actedInCurrentCycle = new boolean[agCount];
		scanLocationX = new int[agCount];
		scanLocationY = new int[agCount];
		energyCost = scenarioMap.getConfig().getBaseEnergy();
		energyAdjustments = scenarioMap.getConfig().getEnergyAdjustments();
		energyCostPerReasoningCycle = scenarioMap.getConfig().getEnergyPerReasoningCycle();

		// Assign amount of resources to be collected as per preset
		resourceCount[2] = scenarioMap.getConfig().getRsCount()[0];
		resourceCount[3] = scenarioMap.getConfig().getRsCount()[1];

		for (int i = 0; i < agCount; i++) {
			agentsNames[i] = agentsMeta[(metaPerAgent * i)];
			agentsMaxCapacity[i] = Integer.parseInt(agentsMeta[(metaPerAgent * i) + 1]);
			agentsMaxScanRange[i] = Integer.parseInt(agentsMeta[(metaPerAgent * i) + 2]);
			// Quotes are stripped from the type; null is kept so the type can be bound on the
			// first collect.
			agentsResourceConfig[i] = agentsMeta[(metaPerAgent * i) + 3] == null ? null
					: agentsMeta[(metaPerAgent * i) + 3].replace("\"", "");
			agentsPayload[i] = null;
			// The config must list a start location for every agent; the start cell comes from
			// index i of that list.
			agentsXPos[i] = scenarioMap.getConfig().getAgLocs()[i][0];
			agentsYPos[i] = scenarioMap.getConfig().getAgLocs()[i][1];
			agentsGrouping[i] = Integer.parseInt(agentsMeta[(metaPerAgent * i) + 4]);
			agentsEnergy[i] = scenarioMap.getConfig().getStartEnergy();
			agentsRequiredEnergy[i] = 0; // Start with no energy drain
			agentsPayloadCount[i] = 0; // Start with no payload
			agentCanMove[i] = true;
			actedInCurrentCycle[i] = false;

			// Check configuration for conformation with mas properties
			if (agentsMaxCapacity[i] < 0)
				agentsMaxCapacity[i] = 0;
			if (agentsMaxScanRange[i] < 0)
				agentsMaxScanRange[i] = 0;

			// occasional mis-configurations by user during development testing.
			// going to assume the intent was for max capacity and scan range of 3 each
			if (agentsMaxCapacity[i] + agentsMaxScanRange[i] > worldConfig.getConfigurablePoints()) {
				agentsMaxCapacity[i] = 3;
				agentsMaxScanRange[i] = 3;
				System.out.println("Config Error: " + agentsNames[i] + " configuration was beyond expectations.\n"
						+ "Refactored as: Max Capacity: " + agentsMaxCapacity[i] + ", Max Scan Range: "
						+ agentsMaxScanRange[i]);
			}
		}

		view = new RoverWorldView(grid, scenarioMap.getConfig().getScenarioId(),
				scenarioMap.getConfig().shouldLaunchInFullScreen(), this);
	}

	/**
	 * Binds an unbound agent to rsType as a side effect, even when the result is false. Capacity 3
	 * with 2 carried leaves 1 free, so the check passes if the type matches ignoring case.
	 */
	private boolean agentCanCollect(int agId, String rsType) {
		if (agentsResourceConfig[agId] == null)
			agentsResourceConfig[agId] = rsType;
		return agId < agentsMaxCapacity.length
				&& (agentsMaxCapacity[agId] - agentsPayloadCount[agId]) > 0.0
				&& (agentsResourceConfig[agId]).equalsIgnoreCase(rsType);
	}

	/**
	 * True only when the agent carries at least one unit.
	 */
	private boolean agentCanDeposit(int agId) {
		return agId >= 0 && agId < agentsMaxCapacity.length
				&& (agentsPayloadCount[agId]) > 0;
	}

	private boolean agentCanScan(int agId) {
		return agId >= 0 && agId < agentsMaxScanRange.length && agentsMaxScanRange[agId] > 0;
	}

	/**
	 * With adjustment 1.5, base cost 2 and scan range 3, the agent needs 9 energy; an amount
	 * exactly equal to the cost passes.
	 */
	private boolean agentHasSufficientEnergy(int agent, int task, double multiplier) {
		return agentsEnergy[agent] >= (energyAdjustments[task] * energyCost[task] * multiplier);
	}

	/**
	 * Subtracts the same product that agentHasSufficientEnergy tests, with no floor, so callers
	 * check before charging.
	 */
	private void chargeAgent(int agent, int task, double multiplier) {
		agentsEnergy[agent] = agentsEnergy[agent] - (energyAdjustments[task] * energyCost[task] * multiplier);
	}

	private boolean agentCanCollectAResourceFromHere(int agent, String resourceType) {
		// Looks only at the agent's own cell for an item of the requested type.
		return grid.hasItem(GridItem.fromString(resourceType).getCode(), agentsXPos[agent], agentsYPos[agent]);
	}

	private void markAgentAsActiveInCurrentReasoningCycle(int agId) {
		// An out-of-range id is ignored rather than throwing.
		if (agId >= 0 && agId < actedInCurrentCycle.length) actedInCurrentCycle[agId] = true;
	}

	/**
	 * Energy is charged and the agent marked active before any other check, so a failed collect
	 * still costs energy and exempts the agent from idle billing. The resource must be on the
	 * agent's cell first, then capacity and type must allow it.
	 */
	public ActionFeedback collectResource(int agent, String resourceType) {
		if (agentHasSufficientEnergy(agent, COLLECT_ACTION, 1.0)) {
			chargeAgent(agent, COLLECT_ACTION, 1.0);
			markAgentAsActiveInCurrentReasoningCycle(agent);

			if (agentCanCollectAResourceFromHere(agent, resourceType)) {
				if (agentCanCollect(agent, resourceType)) {
					// This agent has the capacity to carry more resources and isn't carrying a different resource type
					agentsPayloadCount[agent] += 1;
					agentsPayload[agent] = agentsResourceConfig[agent];

					// Uses the bound type; after agentCanCollect succeeds it equals resourceType
					// ignoring case.
					grid.reduceItem(GridItem.fromString(agentsResourceConfig[agent]).getCode(), agentsXPos[agent],
							agentsYPos[agent], 1);

					return new ActionFeedback("collect", ActionOutcome.ACTION_COMPLETED, null, null);
				}
				// agent can't carry more resources or carries a different resource type
				return new ActionFeedback("collect", ActionOutcome.INVALID_ACTION, InvalidityCause.UNMET_REQUIREMENT, null);
			}
			// no resource of same type found
			return new ActionFeedback("collect", ActionOutcome.INVALID_ACTION, InvalidityCause.UNMET_REQUIREMENT, null);
		}
		// agent has insufficient energy to carry out collect action
		return new ActionFeedback("collect", ActionOutcome.INSUFFICIENT_ENERGY, null, null);
	}

	/**
	 * On a base cell one unit counts toward the deposited totals; anywhere else the unit goes back
	 * onto the grid at the agent's cell. In both cases the load drops by one and a log file is
	 * written.
	 */
	public ActionFeedback depositResource(int agent) {
		if (agentHasSufficientEnergy(agent, DEPOSIT_ACTION, 1.0)) {
			chargeAgent(agent, DEPOSIT_ACTION, 1.0);
			markAgentAsActiveInCurrentReasoningCycle(agent);

			if (agentCanDeposit(agent)) {
				if (grid.hasItem(GridItem.BASE.getCode(), agentsXPos[agent], agentsYPos[agent])) {
					// agent has collected the resource and returned
					int updateIndex = (GridItem.fromString(agentsResourceConfig[agent])) == GridItem.DIAMOND ? 0 : 1;
					resourceCount[updateIndex] += 1;
				} else {
					grid.addItem(GridItem.fromString(agentsResourceConfig[agent]).getCode(),
							agentsXPos[agent], agentsYPos[agent], 1);
				}
				agentsPayloadCount[agent] -= 1;
				logDeposit(agentsResourceConfig[agent] + "");
				return new ActionFeedback("deposit", ActionOutcome.ACTION_COMPLETED, null, null);
			}
			// agent has no resources to drop
			return new ActionFeedback("deposit", ActionOutcome.INVALID_ACTION, InvalidityCause.UNMET_REQUIREMENT, null);
		}
		// agent has insufficient energy to carry out drop action
		return new ActionFeedback("deposit", ActionOutcome.INSUFFICIENT_ENERGY, null, null);
	}

	/**
	 * In maze mode an agent locked on a base is refused before any energy is charged. Otherwise
	 * one move cost is charged whatever the distance, the path is checked one unit step at a time,
	 * and the end cell is computed with wrap-around.
	 */
	public ActionFeedback move(int agent, int xDisplacement, int yDisplacement, int[] additionalInfo) {

		if (worldConfig.mazeModeIsEnabled() && !agentCanMove[agent]) {
			return new ActionFeedback("move", ActionOutcome.INVALID_ACTION, InvalidityCause.UNPERMITTED, null);
		}

		if (agentHasSufficientEnergy(agent, MOVE_ACTION, 1.0)) {
			chargeAgent(agent, MOVE_ACTION, 1.0);
			markAgentAsActiveInCurrentReasoningCycle(agent);

			Integer[] unitSteps = hasObstacleOnPath(agent, xDisplacement, yDisplacement);
			int[] endPoint = grid.getNewLocationWithWrapEnabled(agentsXPos[agent], agentsYPos[agent], xDisplacement, yDisplacement);
			boolean brokeOut = false;
			int skipX = 0;
			int skipY = 0;
			if (unitSteps.length == 1) {
				// move is impossible for agent to make, agent stays where it is
				brokeOut = true;
				endPoint = new int[] { agentsXPos[agent], agentsYPos[agent] };
			} else if (unitSteps.length > 1) {
				// partial success, meaning agent may even move nearer to destination
				brokeOut = true;
				// A step entry holds step x/y at 0 and 1, travelled x/y at 2 and 3, left x/y at 4
				// and 5, the start cell at 6 and 7 and the requested displacement at 8 and 9; step
				// plus travelled gives the offset of the last safe cell.
				skipX = unitSteps[0] + unitSteps[2];
				skipY = unitSteps[1] + unitSteps[3];
				// A partial move lands at the start position offset by what the returned step entry
				// had travelled plus its own step.
				endPoint = grid.getNewLocationWithWrapEnabled(agentsXPos[agent], agentsYPos[agent], skipX, skipY);
			} else {
				// move is possible without any difficulties
				brokeOut = false;
			}

			// Update grid
			grid.reduceItem(GridItem.AGENT.getCode(), agentsXPos[agent], agentsYPos[agent], 1);

			// variables to hold how much was travelled
			int xTravelled = 0;
			int yTravelled = 0;
			int xLeft = 0;
			int yLeft = 0;

			if (brokeOut) {
				// With at least eight caller entries, 4 and 5 are a reference cell and 6 and 7 a
				// total displacement; travelled is measured from the position before this move,
				// since the position arrays are updated only below.
				if (additionalInfo.length >= 8) {
					xTravelled = agentsXPos[agent] - additionalInfo[4];
					yTravelled = agentsYPos[agent] - additionalInfo[5];
					xLeft = additionalInfo[6] - xTravelled;
					yLeft = additionalInfo[7] - yTravelled;
				} else {
					// For example, a request of (3,0) blocked on its second cell reports 1
					// travelled and 2 left. When blocked on the first step, skip stays 0 and the
					// whole displacement is reported as left.
					xTravelled = skipX;
					yTravelled = skipY;
					xLeft = xDisplacement - xTravelled;
					yLeft = yDisplacement - yTravelled;
				}
			}

			// Stored coordinates are the wrapped ones from getNewLocationWithWrapEnabled.
			agentsXPos[agent] = endPoint[0];
			agentsYPos[agent] = endPoint[1];

			// update grid
			grid.addItem(GridItem.AGENT.getCode(), endPoint[0], endPoint[1], 1);

			// returning update on additional Information
			if (brokeOut) {
				// An obstructed result carries travelled x, travelled y, left x and left y as
				// strings.
				int[] feedbackArray = new int[] { xTravelled, yTravelled, xLeft, yLeft };
				String[] fbArray = new String[feedbackArray.length];

				for(int l = 0; l < feedbackArray.length; l++){
					fbArray[l] = feedbackArray[l] + "";
				}
				return new ActionFeedback("move", ActionOutcome.OBSTRUCTED, null, fbArray);
			}

			// The maze lock is tested only after an unobstructed move, so an obstructed move that
			// stops on a base does not lock the agent.
			if (worldConfig.mazeModeIsEnabled()) {
				int currentXPos = agentsXPos[agent];
				int currentYPos = agentsYPos[agent];
				if (grid.hasItem(GridItem.BASE.getCode(), currentXPos, currentYPos)) {
					// LOCKING: once the base is reached the agent can never move again
					System.out.println(
							"WARNING:\nMaze mode enabled, " + agentsNames[agent] + " can no longer leave the base");
					agentCanMove[agent] = false;
				}
			}
			return new ActionFeedback("move", ActionOutcome.ACTION_COMPLETED, null, null);
		}
		return new ActionFeedback("move", ActionOutcome.INSUFFICIENT_ENERGY, null, null);
	}

	/**
	 * Checks run in order: the agent can scan at all, it has energy for the range-scaled cost, and
	 * the range is positive and within its maximum. A marker recording the range is placed on the
	 * agent's cell. The scan then walks the square of side 2r+1 and keeps cells inside the circle
	 * of radius r that are occupied, not a base and not hidden behind an obstacle.
	 */
	public ActionFeedback scanGrid(int agent, int scanRange) {
		if (agentCanScan(agent)) {
			if (agentHasSufficientEnergy(agent, SCAN_ACTION, scanRange)) {
				if (agentsMaxScanRange[agent] >= scanRange && scanRange > 0) {
					chargeAgent(agent, SCAN_ACTION, scanRange);
					markAgentAsActiveInCurrentReasoningCycle(agent);

					int x = agentsXPos[agent];
					int y = agentsYPos[agent];

					grid.addOrUpdateItemIfLarger(GridItem.SCAN_REGION.getCode(), x, y, scanRange);
					scanLocationX[agent] = x;
					scanLocationY[agent] = y;

					ArrayList<Integer> findings = new ArrayList<>();
					ArrayList<Integer[]> obsInRange = getObstaclesInRegion(x, y, scanRange);

					for (int i = x - scanRange; i <= x + scanRange; i++) {
						// Wraps by at most one grid width: with width 10, i = -2 maps to 8 and i =
						// 11 maps to 1.
						int normalisedX = (i < 0) ? grid.getWidth() + i : ((i >= grid.getWidth()) ? i - grid.getWidth() : i);
						for (int j = y - scanRange; j <= y + scanRange; j++) {
							int normalisedY = (j < 0) ? grid.getHeight() + j : ((j >= grid.getHeight()) ? j - grid.getHeight() : j);
							// Visibility and line of sight use unwrapped coordinates, which match
							// the unwrapped obstacle list from getObstaclesInRegion.
							boolean withinVR = withinVisibleRange(i, j, x, y, scanRange);
							boolean isNotFree = !grid.isFree(normalisedX, normalisedY);
							boolean isNotABase = !grid.hasItem(GridItem.BASE.getCode(), normalisedX, normalisedY);
							boolean isNotObstructed = !isObstructed(x, y, i, j, obsInRange);

							if (withinVR && isNotFree && isNotABase && isNotObstructed) {
								// Each matching item adds four findings: item code, count, and x
								// and y offset from the scanner. The scanner's own cell is in
								// range at offset 0,0 unless it is a base.
								int[] tileEntries = grid.getItems(normalisedX, normalisedY);
								int[] tileEntriesCount = grid.getItemsCount(normalisedX, normalisedY);
								for (int jj = 0; jj < tileEntries.length; jj++) {
									String tileArtefactName = GridItem.fromCode(tileEntries[jj]).getName();
									// adds code of entry, how much entry is present and its relative position to
									// agents current location respectively
									if (worldConfig.canScan(tileArtefactName)) {
										findings.add(tileEntries[jj]);
										findings.add(tileEntriesCount[jj]);
										findings.add(normalisedX - x);
										findings.add(normalisedY - y);
									}
								}
							}
						}
					}

					if (findings.size() == 0) {
						return new ActionFeedback("scan", ActionOutcome.RESOURCE_NOT_FOUND, null, null);
					} else{
						String[] additionalInfo = new String[findings.size()];
						for (int index = 0; index < findings.size(); index++) {
							// Every fourth slot, starting at 0, holds an item code and becomes a
							// quoted name; the other slots become plain numbers as text.
							if (index == 0 || index % 4 == 0) {
								// name or id of resources are to be clustered with ids
								String gridItemName = GridItem.fromCode(findings.get(index)).getName();
								if (gridItemName.equals(GridItem.AGENT.getName())) {
									// depending on the discovery type, agents are reported by name or grouping
									String entryValue = discoveryType.equalsIgnoreCase("name") ? getAgentNameFromPosition(
											findings.get(index + 2) + agentsXPos[agent],
											findings.get(index + 3) + agentsYPos[agent]) : getAgentGroupingFromPosition(
											findings.get(index + 2) + agentsXPos[agent],
											findings.get(index + 3) + agentsYPos[agent]) + "";

									additionalInfo[index] = "\"" + entryValue + "\"";
								} else {
									additionalInfo[index] = "\"" + GridItem.fromCode(findings.get(index)).getName() + "\"";
								}
							} else {
								additionalInfo[index] = findings.get(index) + "";
							}
						}

						// The last argument counts findings: 12 entries give 3 items.
						return new ActionFeedback("scan", ActionOutcome.RESOURCE_FOUND, null, additionalInfo, findings.size() / 4);
					}
				}
				// agent has insufficient scan range to carry out scan action

				// charge a unit scan cost for the invalid attempt
				chargeAgent(agent, SCAN_ACTION, 1.0);
				return new ActionFeedback("scan", ActionOutcome.INVALID_ACTION, InvalidityCause.UNMET_REQUIREMENT, null);
			}
			// agent has insufficient energy to carry out scan action
			return new ActionFeedback("scan", ActionOutcome.INSUFFICIENT_ENERGY, null, null);
		}
		// Agents with a scan range of 0 are refused without any charge.
		return new ActionFeedback("scan", ActionOutcome.INVALID_ACTION, InvalidityCause.UNMET_REQUIREMENT, null);
	}

	/**
	 * Single-cell moves, diagonals included, return false; otherwise the rounded-up Euclidean
	 * length is compared with speed, so (2,2) gives 3, which exceeds a speed of 2.
	 */
	boolean requiresMoreThanOneStep(int agent, int xDisp, int yDisp, int speed) {
		if (Math.abs(xDisp) <= 1 && Math.abs(yDisp) <= 1)
			return false;
		else
			return calculateDistance(xDisp, yDisp) > speed;
	}

	// empty array -> can move entire distance
	// array of length 1 -> blocked on the first step, no move is possible
	// longer array -> unit step entry just before the obstacle is encountered
	private Integer[] hasObstacleOnPath(int agent, int x, int y) {
		// Adds each unit step to the start cell in turn. A cell blocks when it holds an obstacle
		// or an agent, unless it is a base or the agent's own start cell, so a zero displacement
		// never blocks.
		ArrayList<Integer[]> journeyAsUnitSteps = splitJourneyIntoUnitSteps(agent, x, y);

		boolean foundObstacle = false;
		int safeIndex = -1;

		int rollingX = agentsXPos[agent];
		int rollingY = agentsYPos[agent];
		for (int i = 0; i < journeyAsUnitSteps.size(); i++) {
			Integer[] entry = journeyAsUnitSteps.get(i);
			rollingX += entry[0];
			rollingY += entry[1];

			boolean hasObstacle = grid.hasItem(GridItem.OBSTACLE.getCode(), rollingX, rollingY);
			boolean hasAgent = grid.hasItem(GridItem.AGENT.getCode(), rollingX, rollingY);

			boolean isBase = grid.hasItem(GridItem.BASE.getCode(), rollingX, rollingY),
					isMyLocation = agentsXPos[agent] == rollingX && agentsYPos[agent] == rollingY;

			if ((hasObstacle || hasAgent) && !isBase && !isMyLocation) {
				// cant go where an obstacle or another agent is, unless the cell is a base
				foundObstacle = true;
				// Index of the last step that reached a free cell.
				safeIndex = i - 1;
				break;
			}
		}

		if (foundObstacle) {
			if (safeIndex == -1)
				return new Integer[] { 1 }; // blocked on the very first step
			else
				return journeyAsUnitSteps.get(safeIndex);
		} else
			return new Integer[0];
	}

	/**
	 * With no view, onReasoningCycleEnded skips the summary, the web posts and the end-of-scenario
	 * check.
	 */
	public static void removeView() {
		view = null;
	}

	/**
	 * Idle billing runs first, so the summary shows energy after the charge; the end of the
	 * scenario is tested only while a view exists.
	 */
	public void onReasoningCycleEnded() {
		// Bill idle agent's
		billIdleAgents();

		// This part is used only when visual mode is enabled
		if (view != null) {
			String summaryMessage = getResourceSummary() + getAgentsSummary();
			view.setGeneralMessage(summaryMessage);

			view.refresh();
			//postToWebView
			postModelStatus(summaryMessage);

			if (endOfScenarioDetected()) {
				// endOfScenarioDetected has set terminationReason by now, and the second post
				// carries that reason as its status.
				view.endSim(endOfScenarioReason());
				//postToWebView
				postModelStatus(null);
			}
		}
	}

	public void onReasoningCycleStarted() {
		clearScanRegionCache();
	}

	/**
	 * Energy 0.5 with a cycle cost of 1 becomes 0; the floor matters because endOfScenarioDetected
	 * tests for exactly 0. Flags are reset for the next cycle.
	 */
	private void billIdleAgents() {
		for (int i = 0; i < agentsEnergy.length; i++) {
			if (!actedInCurrentCycle[i]) {
				double energyLevel = (agentsEnergy[i] - energyCostPerReasoningCycle);
				agentsEnergy[i] = energyLevel > 0 ? energyLevel : 0;
			}
			actedInCurrentCycle[i] = false;
		}
	}

	/**
	 * The next getOrCreate then builds a fresh model.
	 */
	public static void destroy() {
		instance = null;
	}

	/**
	 * Returns unwrapped coordinates so they line up with the unwrapped cells tested by the scan
	 * loop.
	 */
	public ArrayList<Integer[]> getObstaclesInRegion(int x, int y, int range) {
		ArrayList<Integer[]> obstacles = new ArrayList<>();
		for (int i = x - range; i <= x + range; i++) {
			int normalisedX = (i < 0) ? grid.getWidth() + i : ((i >= grid.getWidth()) ? i - grid.getWidth() : i);
			for (int j = y - range; j <= y + range; j++) {
				int normalisedY = (j < 0) ? grid.getHeight() + j : ((j >= grid.getHeight()) ? j - grid.getHeight() : j);
				if (grid.hasItem(GridItem.OBSTACLE.getCode(), normalisedX, normalisedY))
					obstacles.add(new Integer[] { i, j });
			}
		}
		return obstacles;
	}

	/**
	 * Euclidean test: with r = 2 the offset (2,0) is visible but (2,1), at about 2.24, is not.
	 */
	private boolean withinVisibleRange(int x, int y, int cx, int cy, int r) {
		int xDist = Math.abs(cx - x);
		int yDist = Math.abs(cy - y);

		double dist = (Math.abs(Math.sqrt((xDist * xDist) + (yDist * yDist))));

		if (dist <= r)
			return true;
		else
			return false;
	}

	/**
	 * Any obstacle between the two points blocks, except one on the target cell itself.
	 */
	private boolean isObstructed(int x, int y, int cx, int cy, ArrayList<Integer[]> obs) {
		// A null or empty obstacle list never blocks.
		if (obs == null || obs.size() == 0)
			return false;
		else {
			for (Integer[] i : obs) {
				if (cx == i[0] && cy == i[1])
					continue;
				else if (isBetweenPoints(x, y, cx, cy, i[0], i[1]))
					return true;
			}
			return false;
		}
	}

	/**
	 * An obstacle lies between when it is no farther than the target, points the same way on each
	 * axis and has the same gradient; from (0,0) to (4,2), the obstacle (2,1) is 2.24 away against
	 * 4.47, with gradient 0.5 for both, so it blocks. Vertical lines yield equal infinities, so
	 * they match as well.
	 */
	private boolean isBetweenPoints(int xStart, int yStart, int xStop, int yStop, int xCheck, int yCheck) {

		double distanceToEndpoint = calculateDistanceApart(xStart, yStart, xStop, yStop);
		double distanceToCheckpoint = calculateDistanceApart(xStart, yStart, xCheck, yCheck);
		if (distanceToCheckpoint > distanceToEndpoint)
			return false;

		boolean polarityMatch = checkPolarity(xStart, xStop) == checkPolarity(xStart, xCheck)
				&& checkPolarity(yStart, yStop) == checkPolarity(yStart, yCheck);

		return calculateGradient(xStart, yStart, xCheck, yCheck) == calculateGradient(xStart, yStart, xStop, yStop)
				&& polarityMatch;
	}

	/**
	 * Rounds up, so (1,1) gives 2.
	 */
	private int calculateDistance(int xDisp, int yDisp) {
		return (int) Math.ceil(Math.sqrt((xDisp * xDisp) + (yDisp * yDisp)));
	}

	/**
	 * True only when b is strictly greater than a, so zero and negative differences count as the
	 * same direction.
	 */
	private boolean checkPolarity(int a, int b) {
		return b - a > 0;
	}

	/**
	 * Double division: a zero x difference yields an infinity, or NaN when both differences are
	 * zero, and NaN never equals another gradient.
	 */
	private double calculateGradient(int xStart, int yStart, int xStop, int yStop) {
		return (double) (yStop - yStart) / (xStop - xStart);
	}

	private double calculateDistanceApart(int x1, int y1, int x2, int y2) {
		double xDiff = (x2 - x1);
		double yDiff = (y2 - y1);

		return Math.sqrt((xDiff * xDiff) + (yDiff * yDiff));
	}

	// clears the scan markers left by the previous reasoning cycle
	private void clearScanRegionCache() {
		for (int i = 0; i < scanLocationX.length; i++) {
			try {
				grid.removeItem(GridItem.SCAN_REGION.getCode(), scanLocationX[i], scanLocationY[i]);
			} catch (Exception e) {
			}
		}
		scanLocationX = new int[agentsNames.length];
		scanLocationY = new int[agentsNames.length];
	}

	/**
	 * The energy test comes first, so when both conditions hold the reason reports energy. The
	 * resource test compares totals: 3 diamonds and 1 gold deposited against targets of 2 and 2
	 * ends the scenario.
	 */
	public boolean endOfScenarioDetected() {
		boolean allOutOfEnergy = true;
		for (int i = 0; i < agentsEnergy.length; i++) {
			allOutOfEnergy = allOutOfEnergy && agentsEnergy[i] == 0;
		}

		if (allOutOfEnergy) {
			terminationReason = "All agents are out of energy";
			return true;
		}

		if ((resourceCount[0] + resourceCount[1]) >= (resourceCount[2] + resourceCount[3])) {
			terminationReason = "All resources collected";
			return true;
		}

		return false;
	}

	/**
	 * Each entry uses the ten-element layout read by move; a zero displacement yields one all-zero
	 * step at the start cell.
	 */
	public ArrayList<Integer[]> splitJourneyIntoUnitSteps(int agId, int x, int y) {
		ArrayList<Integer[]> journeySteps = new ArrayList<>();

		if (x == 0 && y == 0) {
			journeySteps.add(new Integer[] { 0, 0, 0, 0, 0, 0, agentsXPos[agId], agentsYPos[agId], x, y });
			return journeySteps;
		} else {
			int maxDistPerUnitTime = 1;
			int xDiff = Math.abs(x);
			int yDiff = Math.abs(y);

			// horizontal or vertical move
			if (x == 0 || y == 0) {
				boolean xVaries = x != 0;
				int multiplier = (xVaries && x < 0) || (!xVaries && y < 0) ? -1 : 1;

				int distApart = (xVaries) ? xDiff : yDiff;
				// With a unit step length, spillOff is always 0 and each unit of distance is one
				// step: (0,-3) gives three (0,-1) steps with travelled 0, -1, -2 and left -3, -2,
				// -1.
				int spillOff = distApart % maxDistPerUnitTime;
				int stepsRequired = (int) Math.ceil((double) distApart / maxDistPerUnitTime);

				int axisSum = 0;
				for (int i = 0; i < stepsRequired; i++) {
					int stepLength = maxDistPerUnitTime;

					// on the last iteration the step only covers the remaining spill
					if (i == stepsRequired - 1 && spillOff != 0)
						stepLength = spillOff;

					int[] currentLocation = (xVaries) ? new int[] { stepLength * multiplier, 0 }
							: new int[] { 0, stepLength * multiplier };
					int[] distanceTravelled = (xVaries) ? new int[] { axisSum * multiplier, 0 }
							: new int[] { 0, axisSum * multiplier };
					int[] distanceLeft = (xVaries) ? new int[] { (distApart - axisSum) * multiplier, 0 }
							: new int[] { 0, (distApart - axisSum) * multiplier };

					journeySteps.add(new Integer[] { currentLocation[0], currentLocation[1], distanceTravelled[0], // 0 for x
							// axis
							distanceTravelled[1], // 1 for y axis
							distanceLeft[0], // distance left to be travelled on x axis
							distanceLeft[1], // distance left to be travelled on y axis
							agentsXPos[agId], agentsYPos[agId], x, y });

					axisSum += Math.abs(stepLength);
				}

			} else {
				// Rounding cos and sin up makes each step move 1 on every axis that has distance
				// left. For (3,1) the steps are (1,1), (1,0) and (1,0), and the loop stops once
				// both sums reach the target, before the fourth allowed step.
				int xMult = (x < 0) ? -1 : 1;
				int yMult = (y < 0) ? -1 : 1;
				double distApart = Math.ceil(Math.sqrt((xDiff * xDiff) + (yDiff * yDiff)));

				// check to ensure step distance exists and is non zero
				if (maxDistPerUnitTime > distApart)
					maxDistPerUnitTime = (int) Math.ceil(distApart);

				int stepsRequired = (int) Math.ceil(distApart / maxDistPerUnitTime);
				double theta = Math.atan((float) yDiff / xDiff);
				int xSum = 0;
				int ySum = 0;

				for (int i = 0; i < stepsRequired && (xSum != xDiff || ySum != yDiff); i++) {
					int xDisp = (int) Math.ceil(maxDistPerUnitTime * Math.cos(theta));
					int yDisp = (int) Math.ceil(maxDistPerUnitTime * Math.sin(theta));

					if (xSum >= xDiff)
						xDisp = 0;
					if (ySum >= yDiff)
						yDisp = 0;

					// Returns the steps gathered so far when neither axis can advance.
					if (xDisp + yDisp == 0)
						return journeySteps; // avoid infinite loop

					// The final allowed step takes whatever remains on each axis.
					if (i == stepsRequired - 1) {
						xDisp = xDiff - xSum;
						yDisp = yDiff - ySum;
					}

					// check validity of values
					if (xSum + xDisp > xDiff)
						xDisp -= ((xSum + xDisp) - xDiff);
					if (ySum + yDisp > yDiff) {
						xDisp -= ((xSum + xDisp) - xDiff);
						yDisp -= ((ySum + yDisp) - yDiff);
					}

					int[] currentLocation = new int[] { xDisp * xMult, yDisp * yMult };

					journeySteps.add(new Integer[] { currentLocation[0], currentLocation[1], xSum * xMult, ySum * yMult,
							(xDiff - xSum) * xMult, (yDiff - ySum) * yMult, agentsXPos[agId], agentsYPos[agId], x, y });
					xSum += Math.abs(currentLocation[0]);
					ySum += Math.abs(currentLocation[1]);
				}
			}
		}

		return journeySteps;
	}

	/**
	 * These getters do not check bounds, so an invalid id throws.
	 */
	public int getMaxScanRange(int agent) {
		return agentsMaxScanRange[agent];
	}

	public int getMaxCapacity(int agent) {
		return agentsMaxCapacity[agent];
	}

	public String getResPref(int agent) {
		return agentsResourceConfig[agent];
	}

	public double getEnergy(int agent) {
		return agentsEnergy[agent];
	}

	/**
	 * Width first, then height.
	 */
	public int[] getSize() {
		return new int[] { grid.getWidth(), grid.getHeight() };
	}

	/**
	 * Energy uses "#.##", so 7.5 prints as "7.5" and 10.0 as "10"; the load line appears only
	 * while the agent carries something.
	 */
	private String getAgentsSummary() {
		StringBuilder summary = new StringBuilder("Agent Summary:-\n");
		for (int i = 0; i < agentsNames.length; i++) {
			summary.append("  " + agentsNames[i] + ":\n");
			summary.append(
					"   energy: " + new DecimalFormat("#.##").format(agentsEnergy[i]) + "\n");
			if (agentsPayloadCount[i] > 0)
				summary.append("   payload: " + agentsPayloadCount[i] + " " + agentsResourceConfig[i]);
			summary.append("\n");
		}
		return summary.toString();
	}

	/**
	 * Lines read like "Diamond: 2 of 5", deposited against the target.
	 */
	private String getResourceSummary() {
		StringBuilder summary = new StringBuilder("Deposited Resources:-\n");
		summary.append("Diamond: " + resourceCount[0] + " of " + resourceCount[2] + "\n");
		summary.append("Gold:    " + resourceCount[1] + " of " + resourceCount[3] + "\n");
		summary.append("\n");
		return summary.toString();
	}

	public String endOfScenarioReason() {
		return terminationReason;
	}

	@Override
	public int getAgentGroupingFromPosition(int x, int y) {
		for (int index = 0; index < agentsXPos.length; index++) {
			if (agentsXPos[index] == x && agentsYPos[index] == y) {
				return agentsGrouping[index];
			}
		}
		return -1;
	}

	/**
	 * Returns the first matching agent's name, or null when the cell holds no agent.
	 */
	public String getAgentNameFromPosition(int x, int y) {
		for (int index = 0; index < agentsXPos.length; index++) {
			if (agentsXPos[index] == x && agentsYPos[index] == y) {
				return agentsNames[index];
			}
		}
		return null;
	}
	
	/**
	 * org.json's append wraps each value in an array. A null status sends the end-of-scenario
	 * reason. Post failures are printed and ignored.
	 */
	private void postModelStatus(String statusMessage) {
		// The post holds the grid, the status text and the grid width under "dim"; nothing is sent
		// unless the web view is enabled.
		if (enableWebView) {
			JSONObject payload = new JSONObject();
			payload.append("grid", grid.toJSON());
			if (statusMessage == null) {
				payload.append("status", "SCENARIO HAS ENDED!!! " + terminationReason);
			} else {
				payload.append("status", statusMessage);
			}
			payload.append("dim", grid.getWidth());
			
			try {
				WebLogger.post(webViewServerAddress, payload.toString());
			} catch (Exception ex) {
				System.out.println("Failed to Post to WebView");
			}
		}
	}
}
