/*
 * Builds and caches the typed sub-configurations that the rest of the SDK reads from the root JSON
 * config held in the inherited node. Each area pairs an is...Affected check with a getter. The
 * check looks for the area's top-level keys in the changes and causedBy objects, and the getter
 * builds its config object on first use and returns that same instance afterwards. Event configs
 * are cached per event name. The video, AdColony and HyprMX getters all walk events, then flows,
 * then flow details through those cached event configs, so they share instances with
 * getEventConfig.
 */
package com.obrorio.android.configuration;

import com.obrorio.android.adcolony.FlowThirdPartyAdColonyConfig;
import com.obrorio.android.assets.AssetConfig;
import com.obrorio.android.assets.AssetsConfig;
import com.obrorio.android.brain.BrainConfig;
import com.obrorio.android.combus.ComBusConfig;
import com.obrorio.android.downloader.DownloaderConfig;
import com.obrorio.android.events.EventConfig;
import com.obrorio.android.flows.FlowConfig;
import com.obrorio.android.flows.FlowFactory;
import com.obrorio.android.hyprmx.FlowThirdPartyHyprMXConfig;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.logger.LoggerConfig;
import com.obrorio.android.rewards.RewardEventConfig;
import com.obrorio.android.state.StateBasicConfig;
import com.obrorio.android.state.StateCustomParamsConfig;
import com.obrorio.android.state.StateExtendedParamsConfig;
import com.obrorio.android.video.OfferVideoDataConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sub-config fields stay null until their getter first runs, and nothing here resets them, so a
 * getter keeps returning the object built from the node as it stood at that first call.
 */
public class RootConfig extends ComponentConfig {

    private static final JSONObject eventsFilter;

    static {
        eventsFilter = new JSONObject();
        try {
            eventsFilter.put("events", new JSONObject());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private LoggerConfig loggerConfig;
    private StateBasicConfig stateBasicConfig;
    private StateCustomParamsConfig stateCustomParamsConfig;
    private StateExtendedParamsConfig stateExtendedParamsConfig;
    private ComBusConfig comBusConfig;
    private BrainConfig brainConfig;
    private DownloaderConfig rootDownloaderConfig;
    private AssetsConfig assetsConfig;
    /**
     * Per-name cache for getEventConfig, and the source of the shared instances returned by
     * getEventConfigs.
     */
    private HashMap<String, EventConfig> eventConfigs = new HashMap<String, EventConfig>();
    private Logger logger;

    /**
     * @param node this must be the root config that is taken as a parse of the JSON from the backend
     */
    public RootConfig(JsonInterface node) {
        super(node);
        // Child of the root logger; used only for the debug messages emitted when an event names a
        // flow that has no FlowConfig.
        this.logger = Logger.getRootLogger().createChildLogger(this);
    }

    public boolean isLogConfigAffected(JSONObject changes, JSONObject causedBy) {
        return LoggerConfig.isAffected(changes, causedBy);
    }

    public LoggerConfig getLoggerConfig() {
        if (loggerConfig == null) {
            loggerConfig = new LoggerConfig(node);
        }
        return loggerConfig;
    }

    public boolean isStateBasicConfigAffected(JSONObject changes, JSONObject causedBy) {
        return StateBasicConfig.isAffected(changes, causedBy);
    }

    public StateBasicConfig getStateBasicConfig() {
        if (stateBasicConfig == null) {
            stateBasicConfig = new StateBasicConfig(node);
        }
        return stateBasicConfig;
    }

    public boolean isStateCustomParamsConfigAffected(JSONObject changes, JSONObject causedBy) {
        return changes.has("custom_params") || causedBy.has("custom_params");
    }

    public StateCustomParamsConfig getStateCustomParamsConfig() {
        if (stateCustomParamsConfig == null) {
            // A missing custom_params section falls back to the default "{}" rather than null, so
            // the config is always built.
            stateCustomParamsConfig = new StateCustomParamsConfig(node.getJson("custom_params", "{}"));
        }
        return stateCustomParamsConfig;
    }

    public boolean isStateExtendedApiConfigAffected(JSONObject changes, JSONObject causedBy) {
        return StateExtendedParamsConfig.isAffected(changes, causedBy);
    }

    public StateExtendedParamsConfig getStateExtendedApiConfig() {
        if (stateExtendedParamsConfig == null) {
            stateExtendedParamsConfig = new StateExtendedParamsConfig(node);
        }
        return stateExtendedParamsConfig;
    }

    public boolean isComBusConfigAffected(JSONObject changes, JSONObject causedBy) {
        return changes.has("combus_config") || causedBy.has("combus_config");
    }

    public ComBusConfig getComBusConfig() {
        if (comBusConfig == null) {
            comBusConfig = new ComBusConfig(node.getJson("combus_config", "{}"));
        }
        return comBusConfig;
    }

    public boolean isBrainConfigAffected(JSONObject changes, JSONObject causedBy) {
        // Reports the brain config as affected for any input, including empty change sets.
        return true;
    }

    /**
     * The argument is used only on the first call; later calls return the cached BrainConfig
     * whatever string is passed.
     */
    public BrainConfig getBrainConfig(String jsonEncodedMergedConfig) {
        if (brainConfig == null) {
            brainConfig = new BrainConfig(jsonEncodedMergedConfig);
        }
        return brainConfig;
    }

    public boolean isAssetsConfigAffected(JSONObject changes, JSONObject causedBy) {
        return changes.has("assets") || changes.has("urls") || changes.has("offers_api") || causedBy.has("assets") || causedBy.has("urls") || causedBy.has("offers_api");
    }

    /**
     * isFullRefresh matters only on the call that first builds the config; once assetsConfig is
     * cached the flag is ignored and the cached instance is returned as is.
     */
    public AssetsConfig getAssetsConfig(boolean isFullRefresh) {
        if (assetsConfig == null) {
            assetsConfig = new AssetsConfig(node.getJson("assets", "{}"));

            if (isFullRefresh) {
                // For each of the three scopes with an entry under urls, that URL and the TTL read
                // from the scope's own root key are copied into the asset named after the scope.
                // Scopes without a urls entry are skipped and keep whatever the assets section
                // gave them.
                for (Configuration.Scope scope : new Configuration.Scope[]{Configuration.Scope.APP_CONFIG, Configuration.Scope.DEFAULT_CONFIG, Configuration.Scope.USER_CONFIG}) {
                    JsonInterface urlNode = node.getJson("urls", "{}").getJson(scope.toString(), null);
                    if (urlNode == null) {
                        continue;
                    }
                    UrlConfig urlToCopy = new UrlConfig(urlNode);
                    Integer ttl = node.getInteger(scope.getTtlKey(), null);
                    AssetConfig oldConfig = assetsConfig.getAssetConfig(scope.toString());
                    // A scope with a URL but no entry in the assets section gets an empty
                    // AssetConfig(null) registered first, so the URL and TTL always have a target.
                    if (oldConfig == null) {
                        assetsConfig.updateAsset(scope.toString(), new AssetConfig(null));
                        oldConfig = assetsConfig.getAssetConfig(scope.toString());
                    }
                    oldConfig.updateUrl(urlToCopy);
                    oldConfig.setTtlSecs(ttl);
                }
                JsonInterface offersApiUrlNode = node.getJson("urls", "{}").getJson("offers_api", null);
                JsonInterface offersApiNode = node.getJson("offers_api", null);
                // The offers_api asset is filled only when both urls.offers_api and the top-level
                // offers_api section exist. Its TTL and download settings come from that section,
                // and a missing download block falls back to "{}".
                if (offersApiUrlNode != null && offersApiNode != null) {
                    UrlConfig urlToCopy = new UrlConfig(offersApiUrlNode);
                    Integer ttl = offersApiNode.getInteger("ttl", null);
                    DownloaderConfig downloaderConfig = new DownloaderConfig(offersApiNode.getJson("download", "{}"));
                    AssetConfig oldConfig = assetsConfig.getAssetConfig("offers_api");
                    if (oldConfig == null) {
                        assetsConfig.updateAsset("offers_api", new AssetConfig(null));
                        oldConfig = assetsConfig.getAssetConfig("offers_api");
                    }
                    oldConfig.setTtlSecs(ttl);
                    oldConfig.updateUrl(urlToCopy);
                    oldConfig.updateDownloaderConfig(downloaderConfig);
                }
            }
        }
        return assetsConfig;
    }

    public boolean isRootDownloaderConfigAffected(JSONObject changes, JSONObject causedBy) {
        return changes.has("download") || causedBy.has("download");
    }

    public DownloaderConfig getRootDownloaderConfig() {
        if (rootDownloaderConfig == null) {
            rootDownloaderConfig = new DownloaderConfig(node.getJson("download", "{}"));
        }
        return rootDownloaderConfig;
    }

    /**
     * Returns the cached instance for a name when present. Otherwise it builds one from
     * events.<name>, falling back to "{}" when the event is absent, and caches it, so an unknown
     * name still yields a config. Only the exact name "rewards" gets the RewardEventConfig
     * subtype.
     */
    public EventConfig getEventConfig(String fullName, FlowFactory flowFactory) {
        EventConfig ret = eventConfigs.get(fullName);
        if (ret != null) {
            return ret;
        }
        if (fullName.equals("rewards")) {
            ret = new RewardEventConfig(node.getJson("events", "{}").getJson(fullName, "{}"), flowFactory);
        } else {
            ret = new EventConfig(node.getJson("events", "{}").getJson(fullName, "{}"), flowFactory);
        }
        eventConfigs.put(fullName, ret);
        return ret;
    }

    public boolean isEventsConfigAffected(JSONObject changes, JSONObject causedBy) {
        return changes.has("events") || causedBy.has("events");
    }

    /**
     * Unlike the other checks, this one consults only changes and only its events object. It is
     * true when that object has the given event name, and false when changes is null or has no
     * events key.
     */
    public boolean isEventConfigAffected(JSONObject changes, JSONObject causedBy, String fullName) {
        boolean isEventAffected = false;
        try {
            if (changes != null && changes.has("events")) {
                 isEventAffected = ((JSONObject) changes.get("events")).has(fullName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isEventAffected;
    }

    /**
     * Returns a fresh map on each call, but its values are the cached per-name instances, so
     * callers share EventConfig objects with getEventConfig.
     */
    public HashMap<String, EventConfig> getEventConfigs(FlowFactory factory) {
        Set<String> eventNames = getEventNames();
        HashMap<String, EventConfig> eventConfigs = new HashMap<>();
        for (String name : eventNames) {
            eventConfigs.put(name, getEventConfig(name, factory));
        }
        return eventConfigs;
    }

    @Override
    public JSONObject getPaths() {
        return null;
    }

    public boolean isVideoManagerConfigAffected(JSONObject changes, JSONObject causedBy) {
        return isEventsConfigAffected(changes, causedBy);
    }

    /**
     * Event names are the keys of the events section; an absent section yields the keys of the
     * "{}" default.
     */
    public Set<String> getEventNames() {
        return node.getJson("events", "{}").getKeys();
    }

    /**
     * Collects the offer video data of every subflow of every flow of every event. A Set is used,
     * so entries that compare equal are kept once. Flows that resolve to no FlowConfig are logged
     * and skipped.
     */
    public Set<OfferVideoDataConfig> getVideoManagerConfig(FlowFactory factory) {
        Set<OfferVideoDataConfig> ret = new HashSet<>();
        HashMap<String, EventConfig> eventConfigs = getEventConfigs(factory);
        for(EventConfig eventConfig : eventConfigs.values()) {
            for (String flowName : eventConfig.getFlowNames()) {
                FlowConfig flowConfig = eventConfig.getFlowConfig(flowName);
                if (flowConfig != null) {
                    for (String oid : flowConfig.getSubflowOids()) {
                        OfferVideoDataConfig meta = flowConfig.getSubflowOfferVideoDataConfig(oid);
                        if (meta != null) {
                            ret.add(meta);
                        }
                    }
                } else {
                    logger.d("flowConfig was null - getVideoManagerConfig");
                }
            }
        }
        return ret;
    }

    public boolean isAdColonyAffected(JSONObject changes, JSONObject causedBy) {
        return isEventsConfigAffected(changes, causedBy);
    }

    public boolean isHyprMXAffected(JSONObject changes, JSONObject causedBy) {
        return isEventsConfigAffected(changes, causedBy);
    }

    /**
     * Keys the result by flow name only. If flows with the same name appear in several events, the
     * one visited last wins, and HashMap iteration does not fix which event that is. Flows without
     * AdColony settings are left out.
     */
    public Map<String, FlowThirdPartyAdColonyConfig> getAdColonyConfig(FlowFactory factory) {
        Map<String, FlowThirdPartyAdColonyConfig> ret = new HashMap<>();
        HashMap<String, EventConfig> eventConfigs = getEventConfigs(factory);
        for(EventConfig eventConfig : eventConfigs.values()) {
            for (String flowName : eventConfig.getFlowNames()) {
                FlowConfig flowConfig = eventConfig.getFlowConfig(flowName);
                if (flowConfig != null) {
                    FlowThirdPartyAdColonyConfig adColonyConfig = flowConfig.getAdColonyConfig();
                    if (adColonyConfig != null) {
                        ret.put(flowName, adColonyConfig);
                    }
                } else {
                    logger.d("flowConfig was null - getAdColonyConfig");
                }
            }
        }
        return ret;
    }

    /**
     * Same walk and same last-wins keying by flow name as the AdColony map, collecting HyprMX
     * settings instead.
     */
    public Map<String, FlowThirdPartyHyprMXConfig> getHyprMXConfig(FlowFactory factory) {
        Map<String, FlowThirdPartyHyprMXConfig> ret = new HashMap<>();
        HashMap<String, EventConfig> eventConfigs = getEventConfigs(factory);
        for(EventConfig eventConfig : eventConfigs.values()) {
            for (String flowName : eventConfig.getFlowNames()) {
                FlowConfig flowConfig = eventConfig.getFlowConfig(flowName);
                if (flowConfig != null) {
                    FlowThirdPartyHyprMXConfig hyprMXConfig = flowConfig.getHyprMXConfig();
                    if (hyprMXConfig != null) {
                        ret.put(flowName, hyprMXConfig);
                    }
                } else {
                    logger.d("flowConfig was null - getHyprMXConfig");
                }
            }
        }
        return ret;
    }
}
