/*
 * Tracks one named touchpoint event: it asks the brain for the current flow, caches the result as
 * a flow config with a time-to-live, and reports HAS_OFFERS or NO_OFFERS to a status listener on
 * the main looper. When fired, it runs that flow, plus any reward flow, through the flow runner.
 * init must run first; it stores the brain, runner and config, and setConfig invalidates the cache
 * so that updateIfNeeded recalculates. Each calculation posts its own delayed refresh on the
 * ObrorioThread. When the brain returns native_api_offers, they are kept as a list that nextOffer
 * and previousOffer cycle through.
 */
package com.obrorio.android.events;

import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import com.obrorio.android.TPEventStatus;
import com.obrorio.android.TouchpointInfo;
import com.obrorio.android.ObrorioEvent;
import com.obrorio.android.ObrorioEventStatusChangeListener;
import com.obrorio.android.brain.Brain;
import com.obrorio.android.configuration.DummyJson;
import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.downloader.HttpClient;
import com.obrorio.android.downloader.HttpClientBase;
import com.obrorio.android.flows.Flow;
import com.obrorio.android.flows.FlowConfig;
import com.obrorio.android.flows.FlowRunner;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.rewards.RewardEvent;
import com.obrorio.android.rewards.RewardsManager;
import com.obrorio.android.services.UrlManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event {
	/**
	 * Callbacks driven by fire and notifyListenerOpenFlow: shouldOpen can veto a fire,
	 * onUnavailable reports a fire that could not run, and onClosed runs once the runner finishes
	 * and no After-mode reward flow is appended.
	 */
	public interface EventListener {
		boolean shouldOpen(Event evt);
		void openFlow(Event evt, String flowId);
		void onUnavailable(Event evt);
		void onClosed(Event evt);
	}

	private final int DEFAULT_TTL = 120 * 1000; // 2 minutes, in milliseconds
	private String eventName;
	private EventListener eventListener;
	protected EventConfig config;
	protected FlowConfig currentFlowConfig;
	/**
	 * Null means a recalculation is due; otherwise updateIfNeeded compares it plus the current
	 * flow's ttl against now.
	 */
	private Date flowUpdatedOn;
	/**
	 * Text of the last brain result; an identical result skips rebuilding configs and sending a
	 * status. It is reset to null on failure, so the next success always counts as new.
	 */
	private String lastBrainResponse = null;
	/**
	 * One flow config per native_api_offers entry, empty when the brain gave a single flow;
	 * currentOfferIndex selects among them.
	 */
	ArrayList<FlowConfig> offerConfigs = new ArrayList<FlowConfig>();
	int currentOfferIndex = 0;
	private Handler handler;
	private ObrorioEventStatusChangeListener statusChangeListener;
	/**
	 * Replayed to a listener set later by setOnStatusChangeListener.
	 */
	private TPEventStatus lastStatus = null;
	protected Logger logger;

	/**
	 * JSON form of the init info map, passed to the brain on every calculation.
	 */
	private String jsonStringInfo = "{}";

	private Brain brain;
	private FlowRunner flowRunner;
	/**
	 * Subordinate event from the rewards manager, used by generateFlowsSequence and by the
	 * After-mode close callback in fire.
	 */
	private Event rewardEvent;
	private boolean rewardFlowScheduled = false;

	private TouchpointInfo touchpointInfo;
	private String fullName;
	private UrlManager urlManager;

	/**
	 * Marks a failed brain calculation, distinct from null (no event config). Its ttl of 10
	 * seconds makes updateIfNeeded retry after 10 seconds instead of the default.
	 */
	private final static FlowConfig NOT_AVAILABLE;
	static {
		NOT_AVAILABLE = new FlowConfig(null);
		NOT_AVAILABLE.setTtl(10);
	}

	/**
	 * Held weakly; once the parent is collected, callStatusChangedCallback clears the status
	 * listener.
	 */
	private WeakReference<Object> parent;

	public Event(String eventName, EventListener listener) {
		// Status callbacks are posted through this handler so listeners run on the main looper.
		handler = new Handler(Looper.getMainLooper());
		this.eventName = eventName;
		this.fullName = eventName;
		eventListener = listener;
		logger = Logger.getRootLogger().createChildLogger("Event[" + fullName + ":" + this + "]");
		logger.d("created event " + getFullName());
	}

	public void init(Map<String, Object> info, Brain brain, UrlManager urlManager, 
			FlowRunner runner, EventConfig config, RewardsManager rewardsManager) {
		getObrorioThread().check();
		logger.v("init", eventName);
		// Only these three event names get a subname suffix on fullName.
		final boolean processClickType = "button_clicked".equals(eventName) ||
				"show_ui".equals(eventName) || "hide_ui".equals(eventName);

		if (info != null) {
			JSONObject jsonInfo = new JSONObject();
			// An entry whose put throws is logged and left out of the JSON.
			for (Map.Entry<String, Object> entry : info.entrySet()) {
				try {
					logger.v("info[" + entry.getKey() + "]", entry.getValue());
					jsonInfo.put(entry.getKey(), entry.getValue());
				} catch (JSONException e) {
					logger.e(e);
				}
			}
			if (processClickType) {
				Object subname = info.get("name");
				if (subname != null) {
					// For example, "button_clicked" with name "buy" becomes "button_clicked_buy".
					fullName += "_" + subname.toString();
				}
				else {
					fullName += "_UNDEFINED";
					logger.w("cannot define subname");
				}
			}
			logger.v("fullName", fullName);
			// The logger is recreated so its tag carries the suffixed full name.
			logger = Logger.getRootLogger().createChildLogger("Event[" + fullName + ":" + this + "]");
			this.jsonStringInfo = jsonInfo.toString();
		}
		this.brain = brain;
		this.urlManager = urlManager;
		this.flowRunner = runner;
		if (rewardsManager != null) {
			rewardEvent = rewardsManager.createSubordinateRewardEvent(eventName, info, brain, eventListener);
		}
		// The brain and runner are assigned before this call because the update that setConfig may
		// schedule calls the brain.
		setConfig(config);
	}
	protected ObrorioThread getObrorioThread() {
		return ObrorioThread.getInstance();
	}

	public void setConfig(EventConfig newConfig) {
		getObrorioThread().check();
		logger.d("set config");
		// A null config or one equal to the current one keeps the existing config and schedules
		// nothing; otherwise a clone from cloneConfig is stored and the flow is invalidated.
		if (newConfig == null) {
			logger.d("nothing to do, keep " + config);
		}
		else if (newConfig.equals(config)) {
			logger.d("nothing to do(2), keep " + config);
		}
		else {
			config = newConfig.cloneConfig();
			invalidate("setConfig");
		}
	}

	/**
	 * Schedule recalculation of flow config
	 */
	public void invalidate(String reason) {
		logger.d("invalidate: " + reason);
		// Clearing this makes the next updateIfNeeded recalculate regardless of ttl. Without a
		// status listener no update is posted, so recalculation waits for isAvailable or
		// setOnStatusChangeListener.
		flowUpdatedOn = null;
		if (config != null && statusChangeListener != null) {
			int currentUpdateDelay = config.getUpdateDelay();
			getObrorioThread().postDelayed(new Runnable() {
				@Override
				public void run() {
					updateIfNeeded();
				}
			}, currentUpdateDelay);
		}
	}

	public String getName() {
		return eventName;
	}

	public String getJsonStringInfo() {
		return jsonStringInfo;
	}

	protected void setCurrentFlowConfig(FlowConfig config) {
		getObrorioThread().check();
		currentFlowConfig = config;
		logger.d("setCurrentFlowConfig");

		// Locked because getTouchpointInfo is synchronized on this object and reads
		// touchpointInfo; the info is copied into a new TouchpointInfo, and cleared for null or
		// NOT_AVAILABLE.
		synchronized (this) {
			if (config != null && config != NOT_AVAILABLE) {
				touchpointInfo = null;
				if (currentFlowConfig.getTouchpointInfo() != null) {
					touchpointInfo = new TouchpointInfo(currentFlowConfig.getTouchpointInfo());
				}
			}
			else {
				touchpointInfo = null;
			}
			if (touchpointInfo != null) {
				logger.d("updating touchpointInfo " + touchpointInfo.getMap());
			}
		}
	}

	private void updateCurrentFlow(String reason) {
		getObrorioThread().check();
		logger.d("updateCurrentFlow - " + reason);

		// With no event config the flow is null, NO_OFFERS is sent, and no refresh is posted.
		if (config == null) {
			logger.d("no config provided, no flow factory, skip");
			setCurrentFlowConfig(null);
			callStatusChangedCallback(TPEventStatus.NO_OFFERS);
			return;
		}

		int currentUpdateDelay = config.getUpdateDelay();
		
		JSONObject result = brain.calculateCurrentFlow(eventName, jsonStringInfo);
		String newBrainResponse = null;
		logger.d("the brain returned the result");
		logger.v("result", result);
		flowUpdatedOn = new Date();
		int currentTtl = DEFAULT_TTL;
		// A result with an "error" key is treated the same as no result.
		if (result != null && result.has("error")) {
			logger.d("error: " + result.optString("error"));
			result = null;
		}
		if (result == null) {
			logger.d("some error, no current flow, not available");
			setCurrentFlowConfig(NOT_AVAILABLE);
			callStatusChangedCallback(TPEventStatus.NO_OFFERS);
		}
		else {
			newBrainResponse = result.toString();
			// An unchanged response keeps the current configs and offers and sends no status; the
			// default ttl then sets the next refresh.
			if (newBrainResponse.equals(lastBrainResponse)) {

			}
			else {
				resetNativeOffers();

				FlowConfig configToSet;
				JSONArray nativeApiOffers = result.optJSONArray("native_api_offers");
				// Each native offer becomes a flow config, and the first one becomes current;
				// otherwise the whole result is one flow.
				if (nativeApiOffers != null && nativeApiOffers.length() > 0) {
					for (int i = 0; i < nativeApiOffers.length(); i++) {
						JSONObject offer = nativeApiOffers.optJSONObject(i);
						FlowConfig flowConfig = config.getFlowFactory().createFlowConfig(new DummyJson(offer));

						offerConfigs.add(flowConfig);
					}
					configToSet = offerConfigs.get(0);
				}
				else {
					configToSet = config.getFlowFactory().createFlowConfig(new DummyJson(result));
				}

				setCurrentFlowConfig(configToSet);
				// The flow's ttl is in seconds, so a ttl of 30 becomes 30000 ms here.
				currentTtl = configToSet.getTtl() * 1000;
				callStatusChangedCallback(TPEventStatus.HAS_OFFERS);
			}
		}
		lastBrainResponse = newBrainResponse;
		// The refresh fires after the ttl plus the update delay, in milliseconds; a flow's ttl is in
		// seconds, as updateIfNeeded reads it, and is scaled above. With the default ttl of 120000
		// and delay of 2000, the next update runs 122000 ms later.
		getObrorioThread().postDelayed(new Runnable() {
			@Override
			public void run() {
				updateIfNeeded();
			}
		}, currentTtl + currentUpdateDelay);
	}
	private void resetNativeOffers() {
		offerConfigs.clear();
		currentOfferIndex = 0;
	}

	public boolean isAvailable(String reason) {
		logger.d("isAvailable: " + reason);
		getObrorioThread().check();
		// The cache is refreshed first, so a stale or invalidated flow is recalculated before the
		// checks.
		updateIfNeeded();
		boolean flowRunnerCheck = flowRunner != null &&
				flowRunner.getState() == FlowRunner.State.Available;
		boolean currentFlowCheck = currentFlowConfig != null;
		boolean flowAvailableCheck = currentFlowConfig != NOT_AVAILABLE;

		boolean isAvailable = flowRunnerCheck &&
				currentFlowCheck &&
				flowAvailableCheck;

		logger.d("isAvailable " + (isAvailable ? "YES" : "NO"));
		if (!isAvailable) {
			logger.v("flowRunnerCheck", flowRunnerCheck);
			logger.v("currentFlowCheck", currentFlowCheck);
			logger.v("flowAvailableCheck", flowAvailableCheck);
		}
		return isAvailable;
	}

	protected void updateIfNeeded() {
		getObrorioThread().check();
		logger.d("updateIfNeeded");
		if (flowUpdatedOn == null) {
			updateCurrentFlow("updateIfNeeded - recalculate");
			return;
		}

		// Reached only when the last calculation ran without an event config; nothing is
		// recalculated here.
		if (currentFlowConfig ==  null) {
			logger.d("updateIfNeeded - already calculated and has no flow");
			return;
		}

		int ttl = currentFlowConfig.getTtl();
		long timestamp = new Date().getTime();
		long flowUpdatedOnLong = flowUpdatedOn.getTime();
		// For example, updated at time t with the 10-second NOT_AVAILABLE ttl, the flow expires at
		// t + 10000 ms.
		long newTimestamp = flowUpdatedOnLong + ttl * 1000;
		
		if (timestamp > newTimestamp) {
			// The relative-time string is only used in the log reason.
			CharSequence timespanNiceRepresentation = DateUtils.getRelativeTimeSpanString(timestamp, newTimestamp, 0);
			updateCurrentFlow("updateIfNeeded - expired, recalculate - " + timespanNiceRepresentation +
					" ttl " + ttl);
		}
	}

	private void callStatusChangedCallback(final TPEventStatus status) {
		logger.d("callStatusChangedCallback " + status.toString());
		if (getParent() == null) {
			logger.d("parent is null");
			clearOnStatusChangeListener();
		}
		// Any status other than HAS_OFFERS drops the native offer list and resets the index.
		if (status != TPEventStatus.HAS_OFFERS) {
			resetNativeOffers();
		}
		// The listener and parent are checked again when the post runs, since either can change
		// before then.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (statusChangeListener != null && getParent() != null) {
					logger.d("(post) callStatusChangedCallback " + status.toString());
					statusChangeListener.statusChanged((ObrorioEvent)getParent(), status);
				}
			}
		});
		// Recorded at once, before the posted callback runs, so fire sees the new status.
		lastStatus = status;
	}

	public void fire() {
		logger.d("Event.fire! - " + fullName + (touchpointInfo != null ? " touchpointInfo " + touchpointInfo.getMap() : " no tpinfo"));
		final Event event = this;

		getObrorioThread().post(new Runnable() {
			@Override
			public void run() {
				if (config != null) {
					config.incrementFireCounter();
				}
				// With a status listener, availability is taken as true and only lastStatus and
				// the runner state gate the fire; without one, isAvailable recalculates.
				boolean isAvailable = statusChangeListener == null ? isAvailable("fire") : true;
				Flow currentFlow;
				synchronized(Event.this) {
					// Firing needs the last reported status to be HAS_OFFERS and the flow runner
					// to be in its Available state.
					boolean available = isAvailable && (lastStatus == TPEventStatus.HAS_OFFERS &&
							flowRunner.getState() == FlowRunner.State.Available);
					if (!available) {
						logger.d("Unavailable");
						eventListener.onUnavailable(event);
						return;
					}
					currentFlow = createCurrentFlow();
					if (currentFlow == null) {
						logger.d("Unavailable - missing config");
						eventListener.onUnavailable(event);
						return;
					}

					// A vetoed fire returns without calling onUnavailable.
					if (!eventListener.shouldOpen(event)) {
						logger.d("should not open");
						return;
					}
					rewardFlowScheduled = false;
				}

				final Flow[] flows = generateFlowsSequence(currentFlow);
				// The flag is set when the sequence holds a reward flow: two flows (Before or
				// After), or one flow that is not currentFlow (Replace).
				rewardFlowScheduled = flows.length == 2;
				if (flows.length == 1 && currentFlow != flows[0]) {
					rewardFlowScheduled = true;
				}

				flowRunner.fire(event, flows, new Runnable() {
					@Override
					public void run() {
						getObrorioThread().check();
						// On close in After mode, if no reward flow ran yet and the reward event
						// is now available, its flow is appended and the flag set, so the next
						// close reaches onClosed.
						if (config.getRewardMode() == EventConfig.RewardMode.After
								&& !rewardFlowScheduled
								&& rewardEvent.isAvailable("reward event in fire")) {
							Flow reward = rewardEvent.createCurrentFlow();
							flowRunner.addFlow(reward);
							rewardFlowScheduled = true;
						}
						else {
							eventListener.onClosed(event);
						}
					}
				});

				// The flow is recalculated after every fire, bypassing the ttl check.
				int currentUpdateDelay = config.getUpdateDelay();
				getObrorioThread().postDelayed(new Runnable() {
					@Override
					public void run() {
						updateCurrentFlow("recalculate after fire");
					}
				}, currentUpdateDelay);
			}
		});
	}

	protected Flow createCurrentFlow() {
		getObrorioThread().check();
		logger.d("createCurrentFlow");
		if (config == null) {
			logger.d("no config");
			return null;
		}
		if (currentFlowConfig == null) {
			logger.d("no current flow");
			return null;
		}
		return config.getFlowFactory().createFlow(currentFlowConfig, flowRunner, this);
	}

	private Flow[] generateFlowsSequence(Flow currentFlow) {
		getObrorioThread().check();
		Flow[] flows;
		// Maps the reward mode to a sequence: Before puts the reward flow first, After last, and
		// Replace uses it alone. Each mode falls back to the current flow alone when the reward
		// event is unavailable.
		if (rewardEvent != null) {
			logger.v("rewardMode", config.getRewardMode());
			switch (config.getRewardMode()) {
			case Unknown:
			case NoRewards:
				flows = new Flow[] {currentFlow};
				break;
			case Before:
				flows = rewardEvent.isAvailable("reward event generateFlowSequence - before") ?
					new Flow[] {rewardEvent.createCurrentFlow(), currentFlow}
						: new Flow[] {currentFlow};
				break;
			case After:
				flows = rewardEvent.isAvailable("reward event generateFlowSequence - after") ? new Flow[] {currentFlow, rewardEvent.createCurrentFlow()}
					: new Flow[] {currentFlow};
				break;
			case Replace:
				flows = rewardEvent.isAvailable("reward event generateFlowSequence - replace") ?
					new Flow[] {rewardEvent.createCurrentFlow()}
						: new Flow[] {currentFlow};
				break;
			default:
				logger.e("unknown reward mode " + config.getRewardMode());
				flows = new Flow[] {currentFlow};
				break;
			}
		}
		else {
			if (this instanceof RewardEvent) {
				flows = new Flow[] {currentFlow};
			}
			else {
				logger.e("unexpected behavior: no reward event");
				flows = new Flow[] {currentFlow};
			}
		}
		return flows;
	}

	synchronized public TouchpointInfo getTouchpointInfo() {
		logger.d("touchpointInfo " + (touchpointInfo != null ? " touchpointInfo " + touchpointInfo.getMap() : "no tpinfo"));
		// With native offers, a copy of the selected offer's touchpoint info is returned, or null
		// if it has none; otherwise the cached info is returned.
		if (offerConfigs.size() > 0) {
			FlowConfig currentOffer = offerConfigs.get(currentOfferIndex);
			if (currentOffer.getTouchpointInfo() == null) {
				return null;
			}
			return new TouchpointInfo(offerConfigs.get(currentOfferIndex).getTouchpointInfo());
		}
		return touchpointInfo;
	}

	public void fireImpression() {
		getObrorioThread().post(new Runnable() {
			@Override
			public void run() {
				if (currentFlowConfig == null) {
					return;
				}
				UrlConfig config = currentFlowConfig.getImpressionUrlConfig();
				if (config == null) {
					return;
				}
				// The URL is built on the ObrorioThread, but the request runs on a new thread;
				// codes 200–399 are logged as success, and exceptions are logged.
				final String impressionUrlStr = urlManager.buildUrl(config);
				if (impressionUrlStr.isEmpty()) {
					logger.d("Impression firing failed: no impression url found");
					return;
				}

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							HttpClient cli = new HttpClientBase();
							cli.get(impressionUrlStr);
							int responseCode = cli.getResponseCode();
							if (responseCode >= 200 && responseCode < 400) {
								logger.d("Successfully fired impression to " + impressionUrlStr);
							}
						} catch (Exception e) {
							logger.d("Impression firing failed (url: " + impressionUrlStr + ")");
							logger.e(e);
						}
					}
				}).start(); 
			}
		});
	}

	/**
	 * Notify that should open an offer
	 */
	public void notifyListenerOpenFlow(String flowName) {
		eventListener.openFlow(this, flowName);
	}

	public String getFullName() {
		return fullName;
	}

	public void setParent(Object parent) {
		this.parent = new WeakReference<Object>(parent);
	}

	public Object getParent() {
		return parent == null ? null : parent.get();
	}

	public int nextOffer() {
		if (offerConfigs.size() == 0) {
			return 0;
		}
		// Wraps around: with 3 offers, index 2 moves to 0. The index updates at once, while the
		// current config is set later on the ObrorioThread.
		currentOfferIndex = currentOfferIndex == offerConfigs.size() - 1 ? 0 : currentOfferIndex + 1;
		final FlowConfig nextOffer = offerConfigs.get(currentOfferIndex);
		getObrorioThread().post(new Runnable() {
			@Override
			public void run() {
				setCurrentFlowConfig(nextOffer);
			}
		});
		return currentOfferIndex;
	}

	public int previousOffer() {
		if (offerConfigs.size() == 0) {
			return 0;
		}
		// Wraps backwards: with 3 offers, index 0 moves to 2.
		currentOfferIndex = currentOfferIndex == 0 ? offerConfigs.size() - 1 : currentOfferIndex - 1;
		final FlowConfig prevOffer = offerConfigs.get(currentOfferIndex);
		getObrorioThread().post(new Runnable() {
			@Override
			public void run() {
				setCurrentFlowConfig(prevOffer);
			}
		});
		return currentOfferIndex;
	}

	public int getOfferIndex() {
		return currentOfferIndex;
	}

	public int getOfferCount() {
		if (currentFlowConfig == null) {
			return 0;
		}
		// A single brain flow with no native offers still counts as one offer.
		return Math.max(offerConfigs.size(), 1);
	}

	public void setOnStatusChangeListener(ObrorioEventStatusChangeListener listener) {
		logger.v("setOnStatusChangeListener", listener);
		this.statusChangeListener = listener;
		// A known status is replayed at once; otherwise an update is posted, which sends the first
		// status.
		if (lastStatus != null) {
			callStatusChangedCallback(lastStatus);
		}
		else {
			getObrorioThread().post(new Runnable() {
				@Override
				public void run() {
					updateIfNeeded();
				}
			});
		}
	}

	public void clearOnStatusChangeListener() {
		logger.v("clearOnStatusChangeListener");
		this.statusChangeListener = null;
	}
}
