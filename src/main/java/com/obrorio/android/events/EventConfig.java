/*
 * Wraps an event's JSON config node: it reads the update delay, reward mode and fire counter from
 * the node. At construction it builds a flow config for each entry under "flows" using the given
 * flow factory. cloneConfig builds a new EventConfig from a filtered copy of the node with the
 * same factory, which repeats that parsing.
 */
package com.obrorio.android.events;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.flows.FlowConfig;
import com.obrorio.android.flows.FlowFactory;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class EventConfig extends ComponentConfig {
	public static enum RewardMode {
		Unknown("unknown"),
		Before("before"),
		Replace("replace"),
		NoRewards("no_rewards"),
		After("after");

		private String val;
		private RewardMode(String val) {
			this.val = val;
		}

		/**
		 * Matches by string value; an unmatched or null value resolves to Unknown.
		 */
		public static RewardMode resolve(String val) {
			for (RewardMode rewardMode : RewardMode.values()) {
				if (rewardMode.val.equals(val)) {
					return rewardMode;
				}
			}
			return RewardMode.Unknown;
		}
	}

	protected static final String CONFIG_KEY_UPDATE_DELAY = "auto_update_status_delay";
	private static final String CONFIG_KEY_REWARD_MODE = "reward_mode";
	private static final String CONFIG_KEY_FLOWS = "flows";

	private final int DEFAULT_UPDATE_DELAY = 2000;

	private FlowFactory factory;

	private HashMap<String, FlowConfig> flowConfigs = new HashMap<String, FlowConfig>();

	public EventConfig(JsonInterface node, FlowFactory factory) {
		super(node);
		this.factory = factory;
		init();
	}

	/**
	 * Null is passed to cloneFiltered by cloneConfig.
	 */
	@Override public JSONObject getPaths() {
		return null;
	}

	public void incrementFireCounter() {
		// The counter lives in the node and starts from 0 when absent.
		int fireCounter = node.getInteger("fire_counter", 0);
		node.setInteger("fire_counter", fireCounter + 1);
	}

	private void init() {
		// A missing "flows" key falls back to an empty object, leaving no flow configs.
		JsonInterface nodeFlows = node.getJson(CONFIG_KEY_FLOWS, "{}");
		for (String flowName : nodeFlows.getKeys()) {
			JsonInterface flowConfigJson = nodeFlows.getJson(flowName, "{}");
			FlowConfig flowConfig = factory.createFlowConfig(flowConfigJson);
			// Keyed by flow name; getFlowConfig returns null for an unknown name.
			flowConfigs.put(flowName, flowConfig);
		}
	}

	public RewardMode getRewardMode() {
		String val = node.getString(CONFIG_KEY_REWARD_MODE, RewardMode.Unknown.val);
		return RewardMode.resolve(val);
	}
	public void setRewardMode(RewardMode mode) {
		node.setString(CONFIG_KEY_REWARD_MODE, mode.val);
	}

	public EventConfig cloneConfig() {
		JsonInterface clone = node.cloneFiltered(getPaths());
		return new EventConfig(clone, factory);
	}

	public Set<String> getFlowNames() {
		return flowConfigs.keySet();
	}

	public Integer getUpdateDelay() {
		// In milliseconds; Event adds it to each refresh delay, 2000 when unset.
		return node.getInteger(CONFIG_KEY_UPDATE_DELAY, DEFAULT_UPDATE_DELAY);
	}

	public FlowConfig getFlowConfig(String flowName) {
		return flowConfigs.get(flowName);
	}

	public FlowFactory getFlowFactory() {
		return factory;
	}
}
