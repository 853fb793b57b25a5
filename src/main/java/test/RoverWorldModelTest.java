/*
 * Tests RoverWorldModel's move, scan, collect and deposit rules, its end-of-scenario detection,
 * its window and its JSON posts to a web view. Each test first builds a fresh model through
 * model(), from the shipped scenario with the given JSON keys changed. It then calls the action
 * methods by agent index and compares the feedback, energies and positions they leave. Agents are
 * passed as a flat list of five strings each: a name, then values the tests treat as capacity,
 * scan range, resource preference and group. The web-view tests stand up a local HTTP server or
 * raw socket to receive the posts.
 */
package test;

import java.awt.Container;
import java.awt.Frame;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Test;

import rover.ActionFeedback;
import rover.RoverWorldModel;
import rover.RoverWorldView;
import rover.base.EnhancedMap;

/**
 * The rules of the world's actions, its end, its window and its posts to the web view, on the
 * shipped scenario (base at 5,5; obstacle at 8,2; gold at 7,6) with some keys changed.
 */
public class RoverWorldModelTest
{
    /**
     * Destroys the previous model first, so that getOrCreate builds one from this test's scenario
     * and options.
     */
    static RoverWorldModel model(String changes, boolean postToWebView, String address, String... agentsMeta) throws Exception {
        RoverWorldModel.destroy();
        return RoverWorldModel.getOrCreate(new EnhancedMap(MapTest.scenarioWith(changes)), agentsMeta, postToWebView, address);
    }

    /**
     * Joins several percepts into one string, so a single assertEquals checks them all, in order.
     */
    static String percept(ActionFeedback feedback) {
        return String.join(" ", feedback.toPerceptString());
    }

    @Test public void moveRules() throws Exception {
        // a starts at (8,5), b at (9,3) and c at (4,5), next to the base at (5,5). A start energy
        // of 4 makes energy run out within a few moves.
        RoverWorldModel world = model("{agent_locations: [[8,5], [9,3], [4,5]], maze_mode: true, start_energy: 4}", false, null,
                "a", "3", "3", "gold", "1", "b", "3", "3", "gold", "1", "c", "3", "3", "gold", "1");
        // stopped by the obstacle after two cells, then by an agent on the first
        Assert.assertEquals("obstructed(0,-2,0,-1)", percept(world.move(0, 0, -3, new int[0])));
        // The second move is from (8,3) to (9,3), where b stands, so a moves 0 cells and has 1
        // left.
        Assert.assertEquals("obstructed(0,0,1,0)", percept(world.move(0, 1, 0, new int[0])));
        Assert.assertEquals("a", world.getAgentNameFromPosition(8, 3));
        // across the edge
        Assert.assertEquals("action_completed(move)", percept(world.move(1, 1, 0, new int[0])));
        Assert.assertEquals("b", world.getAgentNameFromPosition(0, 3));
        // maze mode: an agent that reaches the base stays there, uncharged
        Assert.assertEquals("action_completed(move)", percept(world.move(2, 1, 0, new int[0])));
        // Once c is on the base, a further move is unpermitted. The energy check below shows this
        // refusal costs nothing: 4 - 1 = 3.
        Assert.assertEquals("invalid_action(move,unpermitted)", percept(world.move(2, 1, 0, new int[0])));
        Assert.assertEquals(3, world.getEnergy(2), 0);
        world.move(0, 0, 1, new int[0]);
        world.move(0, 0, 1, new int[0]);
        // By its third move down, a's start energy of 4 no longer covers a move.
        Assert.assertEquals("insufficient_energy(move)", percept(world.move(0, 0, 1, new int[0])));
    }

    @Test public void scanRules() throws Exception {
        // s at (8,0) looks down column 8. The obstacle at (8,2) lies between s and the only gold
        // at (8,3).
        RoverWorldModel world = model("{agent_locations: [[8,0], [7,1]], gold: [[8,3,1]]}", false, null,
                "s", "3", "3", "gold", "1", "t", "3", "3", "gold", "2");
        // the gold behind the obstacle is hidden; agents are reported by name, or by group
        RoverWorldModel.setDiscoveryType("name");
        // Each entry has the item's label, its count and the offset from s. t is at (-1, 1) from
        // s, and s is reported on its own cell.
        Assert.assertEquals("resource_found(\"t\",1,-1,1) resource_found(\"s\",1,0,0)", percept(world.scanGrid(0, 3)));
        RoverWorldModel.setDiscoveryType("group");
        Assert.assertEquals("resource_found(\"2\",1,-1,1) resource_found(\"1\",1,0,0)", percept(world.scanGrid(0, 2)));
        // more than the agent's range: a unit charge
        Assert.assertEquals("invalid_action(scan,unmet_requirement)", percept(world.scanGrid(0, 4)));
        // The three scans cost 3, 2 and the unit charge of 1, out of the start energy of 500.
        Assert.assertEquals(500 - 3 - 2 - 1, world.getEnergy(0), 0);
    }

    @Test public void collectAndDepositRules() throws Exception {
        // One agent with capacity 1 and no preference stands on a cell with one unit of gold.
        RoverWorldModel world = model("{agent_locations: [[7,6]], gold: [[7,6,1]]}", false, null,
                "c", "1", "3", null, "1");
        // no diamond here, so no preference is adopted
        Assert.assertEquals("invalid_action(collect,unmet_requirement)", percept(world.collectResource(0, "diamond")));
        Assert.assertEquals("action_completed(collect)", percept(world.collectResource(0, "gold")));
        Assert.assertEquals("gold", world.getResPref(0));
        // off the base the unit goes back on the cell, within the agent's capacity
        Assert.assertEquals("action_completed(deposit)", percept(world.depositResource(0)));
        // The unit went back on the cell, so the agent holds nothing to deposit.
        Assert.assertEquals("invalid_action(deposit,unmet_requirement)", percept(world.depositResource(0)));
        Assert.assertEquals("action_completed(collect)", percept(world.collectResource(0, "gold")));
        // The cell's single unit is back in the agent's hold, which fills capacity 1.
        Assert.assertEquals("invalid_action(collect,unmet_requirement)", percept(world.collectResource(0, "gold")));
    }

    @Test public void theWindowShowsTheEndOnceTheLastResourceIsDeposited() throws Exception {
        // The id puts end-test in the window title. The one agent starts on the base (5,5) with
        // the only gold, and the scenario needs one gold and no diamonds.
        RoverWorldModel world = model("{id: end-test, agent_locations: [[5,5]], gold: [[5,5,1]], diamonds: [],"
                + " resources_to_deposit: {diamond: 0, gold: 1}}", false, null, "d", "1", "3", "gold", "1");
        world.collectResource(0, "gold");
        // The end is checked when a reasoning cycle ends. Holding the gold without depositing it
        // does not end the scenario.
        world.onReasoningCycleEnded();
        Assert.assertFalse(world.endOfScenarioDetected());
        world.depositResource(0);
        world.onReasoningCycleEnded();
        // Waits for the event dispatch thread to run the tasks queued before it, including
        // endSim's label update.
        SwingUtilities.invokeAndWait(() -> {});
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof RoverWorldView && frame.getTitle().endsWith("end-test")) {
                Assert.assertEquals("Scenario ended: All resources collected", endMessage(frame));
                return;
            }
        }
        Assert.fail("no window for the scenario");
    }

    @Test public void idleAgentsAreBilledUntilAllAreOutOfEnergy() throws Exception {
        // With start energy 2 and a charge of 1 per idle cycle, two cycles empty both agents.
        RoverWorldModel world = model("{agent_locations: [[5,5], [4,4]], start_energy: 2, energy_per_reasoning_cycle: 1}", false, null,
                "i", "3", "3", "gold", "1", "j", "3", "3", "gold", "1");
        world.move(0, 1, 0, new int[0]);
        world.onReasoningCycleEnded();
        // i pays for its move and j pays the idle charge, which leaves 1.0 each.
        Assert.assertEquals("1.0 1.0", world.getEnergy(0) + " " + world.getEnergy(1));
        world.onReasoningCycleEnded();
        Assert.assertTrue(world.endOfScenarioDetected());
        Assert.assertEquals("All agents are out of energy", world.endOfScenarioReason());
    }

    static String endMessage(Container container) {
        for (java.awt.Component component : container.getComponents()) {
            // A JLabel is itself a Container, so it must be tested first. Other containers are
            // searched depth first.
            String text = component instanceof JLabel ? ((JLabel) component).getText()
                    : component instanceof Container ? endMessage((Container) component) : null;
            if (text != null && text.startsWith("Scenario ended"))
                return text;
        }
        return null;
    }

    @Test public void postsTheStateToTheWebViewAtTheEndOfACycle() throws Exception {
        LinkedBlockingQueue<String> posts = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port on loopback. The handler stores each body and
        // replies 200 with no body (-1).
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), "utf-8"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            RoverWorldModel world = model("{}", true, "http://127.0.0.1:" + server.getAddress().getPort() + "/", "w", "3", "3", "gold", "1");
            world.onReasoningCycleEnded();
            // Waits up to 5 seconds for the post sent at the end of the cycle.
            JSONObject post = new JSONObject(posts.poll(5, TimeUnit.SECONDS));
            Assert.assertEquals(10, post.getJSONArray("dim").getInt(0));
            Assert.assertTrue(post.getJSONArray("status").getString(0).startsWith("Deposited Resources:-\nDiamond: 0 of 2"));
            // The grid holds one row per y, so [6] then [7] is the cell (7,6), where the scenario
            // has 3 gold.
            Assert.assertEquals(3, post.getJSONArray("grid").getJSONArray(0).getJSONArray(6).getJSONObject(7).getInt("gold"));
        } finally {
            server.stop(0);
        }
    }

    @Test public void aPostClosesItsConnection() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            RoverWorldModel world = model("{}", true, "http://127.0.0.1:" + server.getLocalPort() + "/", "w", "3", "3", "gold", "1");
            // Runs on another thread, because the post waits on this socket until the test
            // answers.
            new Thread(world::onReasoningCycleEnded).start();
            try (Socket connection = server.accept()) {
                connection.setSoTimeout(5000);
                // Answers first, then reads until end of stream, which comes only once the client
                // closes the connection. The 5-second timeout makes a connection left open fail
                // the test.
                connection.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
                // the request, until the client closes the connection
                connection.getInputStream().readAllBytes();
            }
        }
    }
}

// EOF
