/*
 * Checks that each ActionFeedback produces its expected percept strings. The feedback array and
 * the expected-strings array are paired by index, and setUp rebuilds both before every test.
 */
package test;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.JUnitCore;

import rover.ActionFeedback;

public class ActionFeedbackTest {
    public static void main(String args[]) {
      JUnitCore.main("test.ActionFeedbackTest");
    }

    ActionFeedback actionFeedbacks[];
    String expectedPerceptStrings[][];

    @Before public void setUp() {
        // The scan feedback carries eight values and a count of 2. It is expected to yield two
        // resource_found percepts of four values each: 4,3,2,1, then 0,0,0,0.
        actionFeedbacks = new ActionFeedback[] {
            new ActionFeedback("move",  ActionFeedback.ActionOutcome.ACTION_COMPLETED,  null, null),
            new ActionFeedback("scan",  ActionFeedback.ActionOutcome.RESOURCE_FOUND,    null, new String[]{"4", "3", "2", "1", "0", "0", "0", "0"}, 2),
            new ActionFeedback("run", ActionFeedback.ActionOutcome.INVALID_ACTION, ActionFeedback.InvalidityCause.UNPERMITTED, null)
        };
        expectedPerceptStrings = new String[][] {
            { "action_completed(move)" },
            { "resource_found(4,3,2,1)", "resource_found(0,0,0,0)" },
            { "invalid_action(run,unpermitted)" }
        };
    }

    @Test public void testToPerceptString() {
        for (int i=0; i<actionFeedbacks.length; i++) {
            // Row i of the expected strings is compared with feedback i, so both arrays must keep
            // the same length and order.
            Assert.assertArrayEquals( actionFeedbacks[i].toPerceptString(), expectedPerceptStrings[i] );
        }
    }
}

// EOF
