/*
 * Extends the flow configuration with web-container settings read from container_config: flow and
 * navbar URL configs, a selector_flows map keyed by vic, and an allowed orientation. The two URL
 * configs are built once, after the base constructor, and are never null because missing entries
 * fall back to "{}". The other getters read the node on every call.
 */
package com.obrorio.android.flows;

import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.configuration.UrlConfig;

public class WebFlowConfig extends FlowConfig {

    private static final String CONFIG_KEY_FLOW = "flow";
    private static final String CONFIG_KEY_NAVBAR = "navbar";
    private static final String CONFIG_KEY_SELECTOR_FLOWS = "selector_flows";
    private static final String CONFIG_KEY_ALLOWED_ORIENTATION = "allowed_orientations";
    public WebFlowConfig(JsonInterface node) {
        super(node);
        // Every level defaults to "{}", so UrlConfig always receives a node even when the JSON has
        // no urls.
        JsonInterface urls = node.getJson(CONFIG_KEY_CONTAINER_CONFIG, "{}")
                .getJson(CONFIG_KEY_CONTAINER_CONFIG_URLS, "{}");
        JsonInterface nodeFlowUrl = urls.getJson(CONFIG_KEY_FLOW, "{}");
        JsonInterface nodeNavbarUrl = urls.getJson(CONFIG_KEY_NAVBAR, "{}");
        this.containerUrlConfig = new UrlConfig(nodeFlowUrl);
        this.navbarUrlConfig = new UrlConfig(nodeNavbarUrl);
    }

    public UrlConfig getContainerFlowUrlConfig() {
        return containerUrlConfig;
    }

    public UrlConfig getContainerNavbarUrlConfig() {
        return navbarUrlConfig;
    }

    public JsonInterface getSelectorFlowSubflow(String vic) {
        // An unknown vic or an absent selector_flows yields the "{}" default node rather than
        // null. Use containsSelectorFlowId to tell the two cases apart.
        return node.getJson(CONFIG_KEY_CONTAINER_CONFIG, "{}").getJson(CONFIG_KEY_SELECTOR_FLOWS, "{}")
                .getJson(vic, "{}");
    }

    /**
     * True whenever the key exists, even if selector_flows holds no entries.
     */
    public boolean isSelectorFlow() {
        return node.getJson(CONFIG_KEY_CONTAINER_CONFIG, "{}")
                .contains(CONFIG_KEY_SELECTOR_FLOWS);
    }

    public boolean containsSelectorFlowId(String vic) {
        return node.getJson(CONFIG_KEY_CONTAINER_CONFIG, "{}")
                .getJson(CONFIG_KEY_SELECTOR_FLOWS, "{}").contains(vic);
    }

    public String getContainerConfigStr() {
        // Serializes container_config as held in the node, or the "{}" default when it is missing.
        return node.getJson(CONFIG_KEY_CONTAINER_CONFIG, "{}").toJSONString();
    }

    public AllowedOrientation getAllowedOrientation() {
        // A missing or unrecognized value resolves to null, because resolve never matches null
        // against a constant.
        String orientation = node.getJson(CONFIG_KEY_CONTAINER_CONFIG, "{}")
                .getString(CONFIG_KEY_ALLOWED_ORIENTATION, null);
        return AllowedOrientation.resolve(orientation);
    }

    private UrlConfig ackUrlConfig;
    private UrlConfig containerUrlConfig;
    private UrlConfig navbarUrlConfig;

    public WebFlowConfig cloneConfig() {
        // Overrides the base clone so the copy is a WebFlowConfig, which rebuilds its flow and
        // navbar URL configs from the filtered node.
        return new WebFlowConfig(node.cloneFiltered(getPaths()));
    }

    public enum AllowedOrientation {
        PORTRAIT("portrait"),
        LANDSCAPE("landscape");

        private String value;

        AllowedOrientation(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static AllowedOrientation resolve(String value) {
            for (AllowedOrientation orientation : AllowedOrientation.values()) {
                if (orientation.value.equals(value)) {
                    return orientation;
                }
            }
            return null;
        }
    }

}
