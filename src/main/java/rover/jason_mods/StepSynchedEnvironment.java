package rover.jason_mods;

import jason.asSyntax.Structure;
import jason.environment.Environment;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A Jason environment that runs the agents' actions in steps. A step ends when every agent that
 * has acted so far has an action waiting, or when the step's time-out passes. Then each waiting
 * action runs through executeAction, updateAgsPercept is called once, and only then does each
 * finished action's outcome go back to its agent, which so wakes up to the percepts of its own
 * action. A composite action runs one part a step and reports once: after its last part, or at
 * the first that fails. An open-ended action reports when markAsCompleted is called.
 */
public class StepSynchedEnvironment extends Environment {

    /** An agent's action and the parts of it still to run. */
    private static class Request {
        final String agName;
        final Structure action;
        final Object infraData;
        Deque<Structure> parts; // null until the action's first step
        Structure waitingFor; // the open-ended part whose completion is awaited
        boolean succeeded;

        Request(String agName, Structure action, Object infraData) {
            this.agName = agName;
            this.action = action;
            this.infraData = infraData;
        }
    }

    // each agent's actions in order of arrival; the first one is running
    private final Map<String, Deque<Request>> requests = new LinkedHashMap<>();
    private long stepTimeout = 1000;
    private int sleep = 0;

    /**
     * args[0], when given, is a step's time-out in ms.
     */
    @Override
    public void init(String[] args) {
        super.init(args);
        if (args.length > 0)
            stepTimeout = Long.parseLong(args[0]);
        Thread stepper = new Thread(this::runSteps, "step-synched-environment");
        stepper.setDaemon(true);
        stepper.start();
    }

    /**
     * The pause between two steps, in ms.
     */
    public void setSleep(int ms) {
        sleep = ms;
    }

    @Override
    public synchronized void stop() {
        super.stop();
        notifyAll();
    }

    @Override
    public synchronized void scheduleAction(String agName, Structure action, Object infraData) {
        requests.computeIfAbsent(agName, name -> new ArrayDeque<>()).add(new Request(agName, action, infraData));
        notifyAll();
    }

    protected boolean isComposite(String agName, Structure action) {
        return false;
    }

    /**
     * The parts that a composite action runs, one a step.
     */
    protected ArrayList<Structure> getComposites(String agName, Structure action) {
        ArrayList<Structure> parts = new ArrayList<>();
        parts.add(action);
        return parts;
    }

    protected boolean isOpenEnded(String agName, Structure action) {
        return false;
    }

    protected void updateAgsPercept() {
    }

    /**
     * Reports an open-ended action that is waiting; does nothing for any other.
     */
    public void markAsCompleted(Structure action) {
        List<Request> finished = new ArrayList<>();
        synchronized (this) {
            for (Deque<Request> queue : requests.values()) {
                Request request = queue.peek();
                if (request != null && request.waitingFor == action) {
                    request.waitingFor = null;
                    if (request.parts.isEmpty())
                        finished.add(queue.poll());
                }
            }
            notifyAll();
        }
        report(finished);
    }

    private void report(List<Request> finished) {
        for (Request request : finished)
            getEnvironmentInfraTier().actionExecuted(request.agName, request.action, request.succeeded, request.infraData);
    }

    // the running actions that have a part to run now
    private List<Request> runnable() {
        List<Request> running = new ArrayList<>();
        for (Deque<Request> queue : requests.values()) {
            Request request = queue.peek();
            if (request != null && request.waitingFor == null)
                running.add(request);
        }
        return running;
    }

    private void runSteps() {
        try {
            while (isRunning()) {
                List<Request> finished = new ArrayList<>();
                synchronized (this) {
                    long end = System.currentTimeMillis() + stepTimeout;
                    long left = stepTimeout;
                    while (isRunning() && runnable().size() < requests.size() && left > 0) {
                        wait(left);
                        left = end - System.currentTimeMillis();
                    }
                    List<Request> step = runnable();
                    if (step.isEmpty() || !isRunning())
                        continue;
                    for (Request request : step) {
                        if (request.parts == null)
                            request.parts = new ArrayDeque<>(isComposite(request.agName, request.action)
                                    ? getComposites(request.agName, request.action) : List.of(request.action));
                        Structure part = request.parts.poll();
                        try {
                            request.succeeded = executeAction(request.agName, part);
                        } catch (Exception e) {
                            request.succeeded = false;
                        }
                        if (request.succeeded && isOpenEnded(request.agName, part))
                            request.waitingFor = part;
                        else if (!request.succeeded || request.parts.isEmpty())
                            finished.add(requests.get(request.agName).poll());
                    }
                }
                updateAgsPercept();
                report(finished);
                Thread.sleep(sleep);
            }
        } catch (InterruptedException e) {
            // the steps end with the thread
        }
    }
}
