/*
 * Records the outcome of one agent action and renders it as percept strings for that agent. Extra
 * values arrive as one flat array that the constructor divides into equal groups. Obstruction and
 * resource reports yield one percept per group. actionWasPositive decides whether the action
 * counts as a success.
 */
package rover;

/**
 * An object that stores information about the outcome and side-effects of an agent action
 */
public class ActionFeedback {
    /**
     * Inserted verbatim into the percepts, so "move" gives action_completed(move).
     */
    private final String agentAction;

    public enum InvalidityCause {
        INVALID_PARAMETER ("invalid_parameter"),
        UNMET_REQUIREMENT ("unmet_requirement"),
        UNPERMITTED ("unpermitted");

        /**
         * Lower-case form written into invalid_action percepts, e.g.
         * invalid_action(scan,invalid_parameter).
         */
        private final String stringRep;
        InvalidityCause(String s) {
            stringRep = s;
        }

        @Override
        public String toString() {
            return stringRep;
        }
    }

    public enum ActionOutcome {
        ACTION_COMPLETED,
        INSUFFICIENT_ENERGY,
        INVALID_ACTION,
        OBSTRUCTED,
        RESOURCE_FOUND,
        RESOURCE_NOT_FOUND,
    }
    private final ActionOutcome actionOutcome;
    private final InvalidityCause actionInvalidityCause;
    private final String[] actionFeedbackMeta;
    /**
     * Number of entries per group in actionFeedbackMeta, or 0 when the whole array forms a single
     * group.
     */
    private final int feedbackCount;

    public ActionFeedback(String action, ActionOutcome outcome, InvalidityCause invalidityCause, String[] feedbackMeta) {
        this(action, outcome, invalidityCause, feedbackMeta,0);
    }

    public ActionFeedback(String action, ActionOutcome outcome, InvalidityCause invalidityCause, String[] feedbackMeta, int independentFeedbackCount) {
        agentAction = action;
        actionOutcome = outcome;
        actionInvalidityCause = invalidityCause;
        actionFeedbackMeta = feedbackMeta;
        // The last argument is the number of groups, and it is turned here into a group size: 6
        // values in 2 groups give a size of 3. A group count larger than the array length also
        // yields 0.
        feedbackCount = independentFeedbackCount > 0? feedbackMeta.length / independentFeedbackCount: 0;
    }

    public String[] toPerceptString() {
        switch (actionOutcome){
            case ACTION_COMPLETED:
//                should that be a percept?
                return new String[]{"action_completed(" + agentAction + ")"};
            case INSUFFICIENT_ENERGY:
                return new String[]{"insufficient_energy(" + agentAction + ")"};
            case INVALID_ACTION:
                return new String[]{"invalid_action(" + agentAction + "," + actionInvalidityCause.toString() + ")"};

            // Braces scope metaStrings and responseStrings so that the next case can declare the
            // same names.
            case OBSTRUCTED: {
                String[] metaStrings = stringifyFeedbackMeta();
                String[] responseStrings = new String[metaStrings.length];
                for (int i = 0; i < metaStrings.length; i++) {
                    responseStrings[i] = "obstructed(" + metaStrings[i] + ")";
                }
                return responseStrings;
            }
            case RESOURCE_FOUND:
                String[] metaStrings = stringifyFeedbackMeta();
                String[] responseStrings = new String[metaStrings.length];
                for (int i = 0; i < metaStrings.length; i++) {
                    responseStrings[i] = "resource_found(" + metaStrings[i] + ")";
                }
                return responseStrings;

            case RESOURCE_NOT_FOUND:
                return new String[]{"resource_not_found"};
        }
        return null;
    }

    /**
     * With a group size of 3 over {a,b,c,d,e,f} this returns "a,b,c" and "d,e,f". With a size of 0
     * it joins every entry into one string, which needs a non-empty array.
     */
    private String[] stringifyFeedbackMeta() {
        if (feedbackCount == 0) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < actionFeedbackMeta.length - 1; i++) {
                s.append(actionFeedbackMeta[i]);
                s.append(",");
            }
            s.append(actionFeedbackMeta[actionFeedbackMeta.length - 1]);
            return new String[]{s.toString()};
        }
        int returnVals = actionFeedbackMeta.length / feedbackCount;
        String[] returnValsArr = new String[returnVals];
        for (int i = 0; i < returnVals; i++) {
            StringBuilder s = new StringBuilder();
            // Joins entries from i*size up to the group's second-to-last entry with commas; the
            // last entry is appended after the loop so no trailing comma appears.
            for (int j = i * feedbackCount; j < feedbackCount + feedbackCount * i - 1; j++) {
                s.append(actionFeedbackMeta[j]);
                s.append(",");
            }
            s.append(actionFeedbackMeta[feedbackCount + feedbackCount * i - 1]);
            returnValsArr[i] = s.toString();
        }
        return returnValsArr;
    }

    /**
     * Finding no resource still counts as success; only insufficient energy, invalid actions and
     * obstruction count as failure.
     */
    public boolean actionWasPositive() {
//          how to properly deal with x resources being found though

            switch (actionOutcome){
                case ACTION_COMPLETED:
                case RESOURCE_FOUND:
                case RESOURCE_NOT_FOUND:
                    return true;
                default:
                    return false;
            }
    }
}
