/*
 * Sequences the flows of an event. fire replaces the queue and triggers its head, and each later
 * flow starts only when the activity listener sees the tracked activity stack become empty. When
 * the queue runs dry, runNext lets the before-close callback enqueue more. If it does not, a check
 * posted 1000 ms later marks the runner Available, unless a selector flow is pending or a newer
 * fire has swapped the queue. Most entry points assert they run on the Obrorio thread, where the
 * queue, stack and flags are shared.
 */
package com.obrorio.android.flows;

import android.app.Activity;

import com.obrorio.android.events.Event;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.internal.UiController;
import com.obrorio.android.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Runs the flows of one event in order on the Obrorio thread and reports Available or Unavailable
 * to listeners. A new fire() replaces the queue and callback.
 */
public class FlowRunnerImpl implements FlowRunner {
    /**
     * Starts Available, so a runner that has never fired reports itself free.
     */
    private State state = State.Available;

    private Logger logger = Logger.getRootLogger().createChildLogger(this);

    private ArrayList<StateChangedListener> listeners = new ArrayList<StateChangedListener>();

    private LinkedList<Flow> runningFlows = new LinkedList<Flow>();
    /**
     * Class names of activities opened during the flows, with the most recent at the head. push
     * and pop both work on the head.
     */
    private LinkedList<String> runningActivitiesStack = new LinkedList<String>();

    private UiController controller;

    private String eventName;

    private Runnable beforeCloseCallback;

    /**
     * Set by addSelectorFlow and cleared whenever any activity is destroyed. While it is set, the
     * delayed check never reports Available.
     */
    private boolean selectorFlowAdded = false;

    public FlowRunnerImpl(UiController controller) {
        this.controller = controller;

        controller.addStateChangeListener(new UiController.OnActivityStateChangeListener() {
            @Override
            public void onActivityCreated(Class<? extends Activity> activity) {
                FlowRunnerImpl.this.getObrorioThread().check();
                String name = activity.getName();
                // Duplicates are skipped, so an activity class created twice takes one slot and a
                // single destruction can empty the stack.
                if (!runningActivitiesStack.contains(name)) {
                    runningActivitiesStack.push(name);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                FlowRunnerImpl.this.getObrorioThread().check();
                String name = activity.getClass().getName();
                logger.d("onActivityDestroyed " + name + " " + eventName);
                // Pops only when the destroyed class is at the head; destroying any other activity
                // leaves the stack as is. Example: with stack [B, A], destroying A changes
                // nothing, and destroying B leaves [A].
                if (runningActivitiesStack.size() > 0 && runningActivitiesStack.peekFirst().equals(name)) {
                    runningActivitiesStack.pop();
                }
                selectorFlowAdded = false;
                // Only an empty stack advances the queue, so the next flow waits until every
                // tracked activity is gone.
                if (runningActivitiesStack.size() == 0) {
                    runNext();
                }
            }
        });
    }

    protected void updateState(FlowRunner.State newState) {
        getObrorioThread().check();
        FlowRunner.State oldState = state;
        state = newState;
        // Listeners run synchronously in subscription order and only on a real change. Going from
        // Unavailable to Unavailable notifies nobody.
        if (oldState != newState) {
            logger.d("state " + newState + " " + eventName);
            for (StateChangedListener l : listeners) {
                l.onFlowRunnerStateChanged(oldState, newState);
            }
        }
    }

    public UiController getController() {
        return controller;
    }

    @Override
    public void subscribeOnStateChanged(StateChangedListener stateChangedListener) {
        getObrorioThread().check();
        listeners.add(stateChangedListener);
    }

    @Override
    public State getState() {
        getObrorioThread().check();
        return state;
    }

    private ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }

    @Override
    public void fire(Event event, Flow[] flows, Runnable beforeClose) {
        getObrorioThread().check();
        // The array is copied into a new list, so a pending delayed check from an earlier run sees
        // a different list and leaves the state alone. The activity stack is not reset, and
        // runNext is called directly, so the first flow triggers even while activities from a
        // previous run are still tracked.
        eventName = event.getFullName();
        logger.d("fire " + eventName + " flows " + flows.length);
        beforeCloseCallback = beforeClose;
        runningFlows = new LinkedList<Flow>(Arrays.asList(flows));

        updateState(State.Unavailable);

        runNext();
    }

    private void runNext() {
        getObrorioThread().check();
        logger.d("runNext " + eventName + " runningFlows " + runningFlows.size());
        // pollFirst removes the flow before it is triggered, and an empty queue yields null.
        Flow f = runningFlows.pollFirst();
        if (f == null) {
            // notify beforeCloseCallback, call beforeCloseCallback for this flow in any case
            if (beforeCloseCallback != null) {
                // The callback is not cleared after it runs, so it runs again each time runNext
                // finds the queue empty under the same fire.
                beforeCloseCallback.run();
            }
            // check again if callback added another flow
            f = runningFlows.pollFirst();
            if (f == null) {
                // if the f is still null, we mark flow runner as available, otherwise we proceed with running another flow
                final LinkedList<Flow> drainedFlows = runningFlows;
                getObrorioThread().postDelayed(new Runnable() {
                    public void run() {
                        // addSelectorFlow sets this flag, and it stays set until an activity is
                        // destroyed. A fire in the meantime has its own flows: they keep it busy.
                        if (!selectorFlowAdded && runningFlows == drainedFlows) {
                            logger.d("cancel runNext " + eventName);
                            updateState(State.Available);
                        }
                    }

                }, 1000);
            } else {
                logger.d("beforeCloseCallback offered another flow, let's proceed - " + eventName);
            }
        }
        if (f != null) {
            f.trigger();
        }
    }

    @Override
    public String getEventName() {
        return eventName;
    }

    @Override
    public void addFlow(Flow flow) {
        getObrorioThread().check();
        // Appends without triggering. The flow starts when a later runNext reaches it, for example
        // after the current activities close.
        runningFlows.add(flow);
    }


    @Override
    public void addSelectorFlow(Flow flow) {
        getObrorioThread().check();
        logger.d("addSelectorFlow " + eventName);
        // Unlike addFlow, this marks the runner busy and calls runNext at once. runNext triggers
        // the queue head, so any flows already queued run before the selector flow.
        updateState(State.Unavailable);
        runningFlows.add(flow);
        selectorFlowAdded = true;
        runNext();
    }
}
