/*
 * Runs a StepSynchedEnvironment subclass without Jason's runtime, calling scheduleAction directly
 * and collecting outcomes in a queue set as its infrastructure tier. Walker makes every walk
 * action composite, turns each of its arguments into one part, logs each executed part and each
 * percept update as "step", and fails a part named fail. The tests check the order of parts and
 * steps in that log and that one outcome arrives for the whole action.
 */
package test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jason.asSyntax.Structure;
import jason.environment.EnvironmentInfraTier;
import jason.runtime.RuntimeServices;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

import rover.jason_mods.StepSynchedEnvironment;

/**
 * Composite actions run one part a step and report once, without Jason's runtime.
 */
public class StepSynchedEnvironmentTest
{
    /** Stands in for Jason's infrastructure: keeps each outcome sent back. */
    static class Outcomes extends LinkedBlockingQueue<String> implements EnvironmentInfraTier {
        public void informAgsEnvironmentChanged(String... agents) {}
        public RuntimeServices getRuntimeServices() { return null; }
        public boolean isRunning() { return true; }
        public void actionExecuted(String agName, Structure action, boolean success, Object infraData) {
            // Gives strings such as "ag:walk(a,b,c):true", the form the assertions compare
            // against.
            add(agName + ":" + action + ":" + success);
        }
        /**
         * Returns null after five seconds without an outcome, so a missing report fails the
         * equality check instead of blocking the test.
         */
        String next() throws InterruptedException { return poll(5, TimeUnit.SECONDS); }
    }

    // walk(N) has N parts; a part named fail fails
    static class Walker extends StepSynchedEnvironment {
        final List<String> log = new ArrayList<>();
        @Override protected boolean isComposite(String agName, Structure action) {
            return action.getFunctor().equals("walk");
        }
        @Override protected ArrayList<Structure> getComposites(String agName, Structure action) {
            ArrayList<Structure> parts = new ArrayList<>();
            // Each argument is parsed again from its text, so walk(a,fail,c) yields the parts a,
            // fail and c, each with that text as its functor.
            for (Object part : action.getTerms())
                parts.add(Structure.parse(part.toString()));
            return parts;
        }
        @Override public boolean executeAction(String agName, Structure action) {
            log.add(action.toString());
            // Only a part whose functor is fail returns false.
            return !action.getFunctor().equals("fail");
        }
        @Override protected void updateAgsPercept() { log.add("step"); }
    }

    Walker env = new Walker();
    Outcomes outcomes = new Outcomes();

    @After public void stop() { env.stop(); }

    @Test public void aCompositeActionTakesOneStepAPartAndReportsOnce() throws Exception {
        env.setEnvironmentInfraTier(outcomes);
        env.init(new String[]{"100"});
        env.scheduleAction("ag", Structure.parse("walk(a,b,c)"), null);
        // One report names the whole composite action, not its parts.
        Assert.assertEquals("ag:walk(a,b,c):true", outcomes.next());
        Assert.assertEquals(List.of("a", "step", "b", "step", "c", "step"), env.log);
        // No further outcome may follow within 300 ms.
        Assert.assertNull(outcomes.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test public void aFailingPartEndsItEarly() throws Exception {
        env.setEnvironmentInfraTier(outcomes);
        env.init(new String[]{"100"});
        env.scheduleAction("ag", Structure.parse("walk(a,fail,c)"), null);
        Assert.assertEquals("ag:walk(a,fail,c):false", outcomes.next());
        // Gives any further parts time to run, so c's absence from the log shows that execution
        // stopped.
        Thread.sleep(300);
        Assert.assertEquals(List.of("a", "step", "fail", "step"), env.log);
    }
}

// EOF
