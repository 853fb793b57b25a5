/*
 * Tests RoverWorld as Jason drives it. Each test starts with init on the shipped rover.mas2j and
 * scenario, then schedules actions and reads the outcomes and percepts. Before each test the
 * shared model is destroyed and an outcomes recorder is installed as the infrastructure tier. act
 * schedules an action and blocks until the recorder returns its outcome as agent:action:result.
 * Other tests call the internal actions directly, with a TransitionSystem that carries only an
 * agent name. initPrints captures what init writes to System.out, to check its setup error
 * messages.
 */
package test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import jason.architecture.AgArch;
import jason.asSemantics.TransitionSystem;
import jason.asSemantics.Unifier;
import jason.asSyntax.ASSyntax;
import jason.asSyntax.Literal;
import jason.asSyntax.Structure;
import jason.asSyntax.Term;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import rover.RoverWorld;
import rover.RoverWorldModel;
import rover.ia.check_config;
import rover.ia.clear_movement_log;

/**
 * The environment started as Jason starts it, on the shipped mas2j and scenario.
 */
public class RoverWorldTest
{
    /**
     * key=value arguments; discovery_type is among those init needs, as setupErrorsEndTheScenario
     * shows.
     */
    static final String[] SHIPPED_ARGS = {"mas2j_file=rover.mas2j", "scenario_file=" + MapTest.SHIPPED, "discovery_type=name"};

    RoverWorld env = new RoverWorld();
    StepSynchedEnvironmentTest.Outcomes outcomes = new StepSynchedEnvironmentTest.Outcomes();

    /**
     * The model is static, so a model left by an earlier test is destroyed first.
     */
    @Before public void start() {
        RoverWorldModel.destroy();
        env.setEnvironmentInfraTier(outcomes);
    }

    @After public void stop() { env.stop(); }

    // the action's outcome, once the environment has run it
    String act(String agent, String action) throws Exception {
        env.scheduleAction(agent, Structure.parse(action), null);
        return outcomes.next();
    }

    String percepts(String agent) {
        return env.consultPercepts(agent).toString();
    }

    // what init prints to the console
    String initPrints(String... args) {
        // Restored in finally, so a failing init still gives the console back. Autoflush makes
        // everything printed visible before toString.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            env.init(args);
        } finally {
            System.setOut(console);
        }
        return printed.toString();
    }

    static TransitionSystem agent(String name) {
        // The internal actions under test work from this architecture's agent name alone.
        return new TransitionSystem(null, null, null, new AgArch() {
            @Override public String getAgName() { return name; }
        });
    }

    @Test public void runsMoveScanCollectAndDeposit() throws Exception {
        env.init(SHIPPED_ARGS);
        Assert.assertEquals("gold_rover1:scan(3):true", act("gold_rover1", "scan(3)"));
        // Offsets are relative to the scanning rover, with counts: 3 gold two right and one down.
        Assert.assertTrue(env.containsPercept("gold_rover1", Literal.parseLiteral("resource_found(\"gold\",3,2,1)")));
        Assert.assertTrue(env.containsPercept("gold_rover1", Literal.parseLiteral("resource_found(\"gold\",2,-2,-1)")));
        // Another agent receives none of the scan's percepts.
        Assert.assertEquals("[]", percepts("diamond_rover"));
        Assert.assertEquals("gold_rover1:move(2,1):true", act("gold_rover1", "move(2,1)"));
        // The resource name is matched regardless of case.
        Assert.assertEquals("gold_rover1:collect(\"Gold\"):true", act("gold_rover1", "collect(\"Gold\")"));
        Assert.assertEquals("[action_completed(collect)]", percepts("gold_rover1"));
        act("gold_rover1", "move(-2,-1)");
        Assert.assertEquals("gold_rover1:deposit:true", act("gold_rover1", "deposit"));
        Assert.assertEquals("[action_completed(deposit)]", percepts("gold_rover1"));
        // 500 less one charge for each of the five actions.
        Assert.assertEquals(500 - 3 - 2 - 1 - 2 - 1, RoverWorld.getEnergy("gold_rover1"), 0);

        // delay stores no feedback, an unknown action is unpermitted
        Assert.assertEquals("gold_rover1:delay:true", act("gold_rover1", "delay"));
        // delay succeeds but leaves the previous percept in place.
        Assert.assertEquals("[action_completed(deposit)]", percepts("gold_rover1"));
        Assert.assertEquals("gold_rover1:dance:false", act("gold_rover1", "dance"));
        Assert.assertEquals("[invalid_action(dance,unpermitted)]", percepts("gold_rover1"));
    }

    @Test public void postsToTheDefaultWebViewAddressWhenNoneIsGiven() throws Exception {
        // Binding the default port 3000 on loopback, the test passes only if the environment
        // connects there within 5 seconds.
        try (ServerSocket webView = new ServerSocket(3000, 1, InetAddress.getLoopbackAddress())) {
            env.init(new String[]{SHIPPED_ARGS[0], SHIPPED_ARGS[1], SHIPPED_ARGS[2], "use_web_view=true"});
            env.scheduleAction("gold_rover1", Structure.parse("scan(3)"), null);
            webView.setSoTimeout(5000);
            webView.accept().close();
        }
    }

    @Test public void internalActionsReadTheAgentsConfiguration() throws Exception {
        env.init(SHIPPED_ARGS);
        Term[] args = {ASSyntax.parseTerm("C"), ASSyntax.parseTerm("R"), ASSyntax.parseTerm("P")};
        Unifier un = new Unifier();
        Assert.assertEquals(true, new check_config().execute(agent("diamond_rover"), un, args));
        // C, R and P are bound from diamond_rover's settings in the mas2j.
        Assert.assertEquals("2 4 \"diamond\"", un.get("C") + " " + un.get("R") + " " + un.get("P"));
        // Fails because 3 and 4 do not match gold_rover1's settings.
        Assert.assertEquals(false, new check_config().execute(agent("gold_rover1"), new Unifier(), new Term[]{
                ASSyntax.parseTerm("3"), ASSyntax.parseTerm("4"), ASSyntax.parseTerm("P")}));
        Assert.assertArrayEquals(new int[]{10, 10}, RoverWorld.getMapSize());
        Assert.assertEquals(true, new clear_movement_log().execute(agent("gold_rover1"), new Unifier(), new Term[0]));
    }

    @Test public void setupErrorsEndTheScenario() throws Exception {
        // Leaving out discovery_type gives an incomplete configuration.
        String printed = initPrints("mas2j_file=rover.mas2j", "scenario_file=" + MapTest.SHIPPED);
        Assert.assertTrue(printed, printed.startsWith("Setup error...\nError: Incomplete configuration"));
        Assert.assertTrue(env.consultPercepts("gold_rover1").contains(Literal.parseLiteral("scenario_ended")));
        // the model is gone: neutral values
        Assert.assertEquals(0, RoverWorld.getEnergy("gold_rover1"), 0);
        Assert.assertEquals("None", RoverWorld.getResourcePref("gold_rover1"));

        Path malformed = Files.createTempFile("scenario", ".json");
        Files.writeString(malformed, "{");
        printed = initPrints("mas2j_file=rover.mas2j", "scenario_file=" + malformed, "discovery_type=name");
        Assert.assertTrue(printed, printed.startsWith("Error parsing Scenarios file..."));

        Path crowd = Files.createTempFile("crowd", ".mas2j");
        // Four agents, more than the shipped scenario has start locations.
        Files.writeString(crowd, "MAS crowd { agents: r [capacity=1, scan_range=1, resource_type=\"gold\", group=1] #4; }");
        printed = initPrints("mas2j_file=" + crowd, "scenario_file=" + MapTest.SHIPPED, "discovery_type=name");
        Assert.assertTrue(printed, printed.contains("Agent Count exceeds set threshold for scenario"));
    }
}

// EOF
