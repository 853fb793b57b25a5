/*
 * Jason environment that links the agents to a shared RoverWorldModel. init reads the launch
 * arguments and the mas2j project, builds the map and model, and sizes a per-agent feedback table.
 * executeAction dispatches on the action functor, stores the model's ActionFeedback under the
 * agent's integer id and reports success from it. updateAgsPercept later turns every stored
 * feedback into that agent's percepts and closes the reasoning cycle. The static model field is
 * also read by the static getters, and null there means no scenario is running.
 */
package rover;

import jason.asSyntax.Literal;
import jason.asSyntax.NumberTerm;
import jason.asSyntax.NumberTermImpl;
import jason.asSyntax.StringTerm;
import jason.asSyntax.Structure;
import jason.mas2j.AgentParameters;
import jason.mas2j.MAS2JProject;
import jason.mas2j.parser.ParseException;
import jason.mas2j.parser.mas2j;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

import rover.base.EnhancedMap;
import rover.jason_mods.StepSynchedEnvironment;

public class RoverWorld extends StepSynchedEnvironment {
    /**
     * Their order fixes indices 0 to 2 of the parseArgs result, which init reads as the mas2j
     * path, the scenario path and the discovery type.
     */
    private static final String[] requiredArgs = new String[]{"mas2j_file", "scenario_file", "discovery_type"};
    /**
     * Optional web view settings, stored at indices 3 and 4 of the parseArgs result.
     */
    private static final String[] externalDebuggerArgs = new String[]{"use_web_view", "web_view_address"};
    /**
     * Static so the static getters can reach it; endSimulation sets it back to null.
     */
    private static RoverWorldModel worldModel = null;
    /**
     * Indexed by the model's agent id. An entry stays until that agent's next action replaces it,
     * so its percepts are added again at every update.
     */
    private ActionFeedback[] agentsFeedback;
    private boolean[] maskAgentFeedback;
    /**
     * Stays true until the first action of a cycle has told the model that the cycle started;
     * updateAgsPercept sets it back to true.
     */
    private boolean isStartOfCycle = true;

    private boolean DEFAULT_WEB_VIEW_USE = false;
    private String DEFAULT_WEB_VIEW_ADDRESS = "http://127.0.0.1:3000";

    @Override
    public void init(String[] args) { // delay of 100 ms, no visualization
        // The base class gets a fixed argument array; the caller's args are read only by
        // parseArgs.
        super.init(new String[]{"1000"});
        super.setSleep(100);
        try{
            // cast arguments
            String[] scenarioMeta = parseArgs(args);
            String[] agentsMeta = parseMas2J(scenarioMeta[0]);
            // instantiate scenario
            EnhancedMap map = new EnhancedMap(scenarioMeta[1]);

            // A null slot means the argument was absent, so the default applies.
            boolean enableWebView = scenarioMeta[3] == null? DEFAULT_WEB_VIEW_USE: Boolean.parseBoolean(scenarioMeta[3]);
            String webViewAddress = scenarioMeta[4] == null? DEFAULT_WEB_VIEW_ADDRESS: scenarioMeta[4];

            //Passed in by Config variables.
            String discoveryType = scenarioMeta.length > 2 ? scenarioMeta[2] : "no-identifier";
            RoverWorldModel.setDiscoveryType(discoveryType);

            // A null result is handled below by stopping the environment.
            worldModel = RoverWorldModel.getOrCreate(map, agentsMeta, enableWebView, webViewAddress);
            if (worldModel != null) {
                // Sized by agent count so the ids returned by getAgentId can index these arrays
                // directly.
                agentsFeedback = new ActionFeedback[worldModel.getAgentsCount()];
                maskAgentFeedback = new boolean[worldModel.getAgentsCount()];
            } else {
                System.out.println("Error initialising World Model.....");
                stop();
            }
        } catch (JSONException jEx){ // exception related to scenarios file or conf file
            System.out.println("Error parsing Scenarios file...");
            System.out.println(jEx.getMessage());
            stop();
        } catch (Exception ex){ // generic exception
            System.out.println("Setup error...");
            System.out.println(ex.getMessage());
            endSimulation("Setup Error");
            ex.printStackTrace();
            stop();
        }
    }

    @Override
    public boolean executeAction(String ag, Structure action) {
        if (isStartOfCycle && worldModel != null) {
            worldModel.onReasoningCycleStarted();
            isStartOfCycle = false;
        }
        int agent = -1;
        try {
            // Turns the name into the integer id that indexes agentsFeedback; a missing model
            // fails here and lands in the null-pointer handler below.
            agent = worldModel.getAgentId(ag); // convert agent from string id to integer id for simplicity
            if(action.getFunctor().equals("collect")) { // action collect(R)
    //          cleaning string
                try{
                    // The printed form of a string term keeps its quotes, so "gold" becomes gold.
                    // A non-string or missing argument is reported as an invalid parameter.
                    String resourceType =((StringTerm)action.getTerm(0)).toString().replace("\"","");
                    agentsFeedback[agent] = worldModel.collectResource(agent, resourceType);
                } catch (ClassCastException | IndexOutOfBoundsException ex){
                    agentsFeedback[agent] = new ActionFeedback("collect", ActionFeedback.ActionOutcome.INVALID_ACTION, ActionFeedback.InvalidityCause.INVALID_PARAMETER, null);
                }

            }
            else if(action.getFunctor().equals("deposit")) { // action deposit()
                agentsFeedback[agent] = worldModel.depositResource(agent);

            } else if(action.getFunctor().equals("move")) { // action move(X,Y,...)
//                controlled exception
                try{
                    int nParams = action.getTerms().size();
                    // Values beyond x and y go to extraInfo, so move(3,4,1) gives x 3, y 4 and
                    // {1}. A move with fewer than two terms fails on the array size and lands in
                    // the invalid-parameter branch.
                    int extraInfo[] = new int[nParams-2];
//                    This is a composite move action calls from request to world have possible extra constraints
                    int x = (int) ((NumberTerm) action.getTerm(0)).solve();
                    int y = (int) ((NumberTerm) action.getTerm(1)).solve();
                    if(nParams > 2){ // trying to find more parameters
                        for (int i = 0; i < extraInfo.length; i++) { // used to we retrieve parameters
                            extraInfo[i] = (int) ((NumberTerm) action.getTerm(2+i)).solve();
                        }
                    }
                    agentsFeedback[agent] = worldModel.move(agent, x, y, extraInfo);

                } catch (Exception ex){
                    agentsFeedback[agent] = new ActionFeedback("move", ActionFeedback.ActionOutcome.INVALID_ACTION, ActionFeedback.InvalidityCause.INVALID_PARAMETER, null);
                }

            }else if(action.getFunctor().equals("scan")) { // action scan(R)
//                controlled exception
                try{
                    int range = (int) ((NumberTerm) action.getTerm(0)).solve();

                    agentsFeedback[agent] = worldModel.scanGrid(agent, range);
                } catch (Exception ex){
                    agentsFeedback[agent] = new ActionFeedback("scan", ActionFeedback.ActionOutcome.INVALID_ACTION, ActionFeedback.InvalidityCause.INVALID_PARAMETER, null);
                }

            } else if (action.getFunctor().equals("delay")){ // action delay()
                // Completes asynchronously. The action returns true at once, leaves the agent's
                // feedback untouched, and is marked completed by a separate thread 15 seconds
                // later.
                Runnable r = new Runnable(){
                    public void run() {
                        try {
                            System.out.println("Waiting begins...... (15 seconds)");
                            Thread.sleep(15000);
                            System.out.println("Waiting has ended.... Completing action ......");
                            markAsCompleted(action);
                        } catch (Exception e) {
                        }
                    }
                };
                Thread t = new Thread(r);
                t.start();
                return true;
            }else{
                // Unknown functors are refused as unpermitted, which makes the method return
                // false.
                agentsFeedback[agent] = new ActionFeedback(action.getFunctor(), ActionFeedback.ActionOutcome.INVALID_ACTION, ActionFeedback.InvalidityCause.UNPERMITTED, null);
            }

        } catch (NullPointerException npe){
            if(worldModel == null){
                System.out.println("Scenario  has ended."); // agent still trying to do action
                return true;
            }
            return false;
        }
        // Success follows actionWasPositive, so resource_not_found still counts as a successful
        // action.
        return (agent > -1) && agentsFeedback[agent].actionWasPositive();
    }

    private void endSimulation(String reason){
        // agents need to do something when scenario ended
        worldModel = null;
        // The field is already null here, so executeAction and the static getters take their
        // ended-scenario paths. The percept added without an agent name reaches every agent.
        RoverWorldModel.destroy();
        addPercept(Literal.parseLiteral("scenario_ended"));
        informAgsEnvironmentChanged();
    }

    @Override
    protected void updateAgsPercept(){
        // Nothing is updated once the model is gone.
        if(worldModel == null) return; // hack
        for(int i=0; i< worldModel.getAgentsCount(); i++){
            updateAgPercept(i);
        }
        // The model's cycle is ended, the thread pauses 500 ms, then the next cycle is started and
        // the flag is set again.
        worldModel.onReasoningCycleEnded();
        try {
            Thread.sleep(500);
        } catch (InterruptedException ie) {
            System.out.println("Process Interrupted... dont worry");
        }
        this.isStartOfCycle = true;
        worldModel.onReasoningCycleStarted();
    }

    private void updateAgPercept(int agent){
        if (worldModel == null)
            return;
        ActionFeedback agentFeedback = agentsFeedback[agent];
        String agentName = worldModel.getAgentName(agent);
        // Old percepts are cleared first so that only the latest feedback's percepts remain; an
        // agent with no feedback yet ends up with none.
        clearPercepts(agentName);
        if(agentFeedback != null) {
            for (String perceptString: agentFeedback.toPerceptString()) {
                addPercept(
                        agentName,
                        Literal.parseLiteral(perceptString)
                );
            }
        }
    }

    /**
     * Names are matched case-insensitively by prefix, and the first matching argument wins. Values
     * are lowercased, with every '=' and every copy of the name removed, so "scenario_file =
     * Maps/A.json" gives "maps/a.json". Indices 0 to 2 hold the required values and 3 to 4 the
     * optional ones, where null marks absent.
     */
    private String[] parseArgs(String[] args) throws IOException {
        String[] argVals = new String[requiredArgs.length + externalDebuggerArgs.length];
        boolean foundAllRequiredArgs = true;
        for (int i=0; i < requiredArgs.length; i++){
            String argVal = "";
            for(String arg: args){
                if(arg.toLowerCase().trim().startsWith(requiredArgs[i])){
                    argVal = arg.toLowerCase().trim().replace(requiredArgs[i],"").replace("=","").trim();
                    break;
                }
            }
            // The first missing required argument stops the search and raises the error below.
            if(argVal.length() > 0) // arg found
                argVals[i] = argVal;
            else {
                foundAllRequiredArgs = false;
                break;
            }
        }
        if (!foundAllRequiredArgs){
            throw new IOException("Error: Incomplete configuration.\nExpected the following arguments: mas2j, discovery_type");
        }

        for (int i = 0; i < externalDebuggerArgs.length; i++){ // try and read through optional web view parameters
            String argVal = "";
            for(String arg: args){
                if(arg.toLowerCase().trim().startsWith(externalDebuggerArgs[i])){
                    argVal = arg.toLowerCase().replace(externalDebuggerArgs[i],"").replace("=","").trim();
                    break;
                }
            }

            // A name given with an empty value is treated as absent.
            if(argVal.length() > 0) {// Web view flag found + value specified
                argVals[requiredArgs.length + i] = argVal;
            }
            else {
                argVals[requiredArgs.length + i] = null;
            }
        }
        return argVals;
    }

    /**
     * Returns five entries per agent instance, in declaration order: name, capacity, scan_range,
     * resource_type and group. An agent declared with several instances gets numbered names, so
     * two instances of rover become rover1 and rover2, while a single instance keeps its plain
     * name.
     */
    private String[] parseMas2J(String path) throws IOException, ParseException, NumberFormatException {
//        parameters we have to find candidates
        String[] configs = new String[]{"capacity", "scan_range", "resource_type", "group"};

        MAS2JProject project;
        // The stream is closed as soon as the project has been parsed.
        try (FileInputStream mas2jFile = new FileInputStream (path)) {
            mas2j mas2jParser = new mas2j(mas2jFile);
            project = mas2jParser.mas ();
        }

//        find true number of agents
        int trueAgentCount = 0;
        for(int i=0; i< project.getAgents().size(); i++)
            trueAgentCount += project.getAgents().get(i).getNbInstances();

        int agentIndex, agentInstance, agentInstanceCount;
        AgentParameters params;
        ArrayList<String> configVals = new ArrayList<>();
        for (agentIndex = 0; agentIndex < project.getAgents().size(); agentIndex++) {
            params = project.getAgents().get(agentIndex);
            agentInstanceCount = params.getNbInstances();
            boolean isSingleInstance = agentInstanceCount == 1;
            for (agentInstance=0; agentInstance < agentInstanceCount; agentInstance++){

                if (isSingleInstance){
                    configVals.add(params.getAgName());
                }
                else configVals.add(params.getAgName() + (agentInstance + 1));

                for(String config: configs) {
                    configVals.add(params.getOption(config));
                }
            }
        }
        String[] informationAboutAgents = new String[configVals.size()];
        for (int index=0; index < configVals.size(); index++){
            informationAboutAgents[index] = configVals.get(index);
        }
        return informationAboutAgents;
    }

    /**
     * Only a move whose target needs more than one step is split; any failure while reading the
     * target means the move runs as it is.
     */
    @Override
    protected boolean isComposite(String agName, Structure action){
        if(action.getFunctor().equals("move")) {
            try {
                int x = (int) ((NumberTerm) action.getTerm(0)).solve();
                int y = (int) ((NumberTerm) action.getTerm(1)).solve();
                return worldModel.requiresMoreThanOneStep(worldModel.getAgentId(agName), x, y, 1);
            } catch (Exception e) {
                return false;
            }
        }
        else return false;
    }

    @Override
    protected boolean isOpenEnded(String agName, Structure s) {
        return false;
    }

    /**
     * Each waypoint becomes a copy of the original move with its coordinates replaced and any
     * further waypoint values appended after the copied terms, so move(5,5,1) with waypoint
     * {1,0,2} gives move(1,0,1,2). A failure returns the original action alone, and a non-move
     * action gets an empty list.
     */
    @Override
    protected ArrayList<Structure> getComposites(String agName, Structure action){
        ArrayList<Structure> resp = new ArrayList<>();
        if(action.getFunctor().equals("move")) {
//                controlled exception
            try{
                int x = (int) ((NumberTerm) action.getTerm(0)).solve();
                int y = (int) ((NumberTerm) action.getTerm(1)).solve();
                ArrayList<Integer[]> wayPoints = worldModel.splitJourneyIntoUnitSteps(worldModel.getAgentId(agName), x, y);
                for(Integer[] point: wayPoints){
                    Structure newAction = (Structure) action.clone();
                    newAction.setTerm(0, new NumberTermImpl(point[0]));
                    newAction.setTerm(1, new NumberTermImpl(point[1]));
                    for(int passedVar=2; passedVar < point.length; passedVar++){
                        newAction.addTerm(new NumberTermImpl(point[passedVar]));
                    }
                    resp.add(newAction);
                }
            }catch (Exception ex){
                resp.add(action);
            }
        }
        return resp;
    }

    /**
     * Each static getter returns a neutral value (0, "None" or {0, 0}) while the model is absent,
     * so agents can query before setup or after the scenario ends.
     */
    public static double getEnergy(String agent){
        return worldModel != null? worldModel.getEnergy(worldModel.getAgentId(agent)): 0.;
    }

    public static int getMaxScanRange(String agent){
        return worldModel != null? worldModel.getMaxScanRange(worldModel.getAgentId(agent)): 0;
    }

    public static int getMaxCapacity(String agent){
        return worldModel != null? worldModel.getMaxCapacity(worldModel.getAgentId(agent)): 0;
    }

    public static String getResourcePref(String agent){
        return worldModel != null? worldModel.getResPref(worldModel.getAgentId(agent)) : "None";
    }

    public static int[] getMapSize(){
        return worldModel == null? new int[]{0, 0}: worldModel.getSize();
    }

}
