/*
 * Wraps one flow's JSON configuration node and gives typed reads with defaults. The constructor
 * resolves the ack and impression URL configs and the optional AdColony and HyprMX third-party
 * configs once. Each of those fields stays null when its node is absent, while most other getters
 * read the node on every call. Subflow data can be replaced or erased on the Obrorio thread, and
 * both operations drop the per-oid video-data cache so later lookups parse the new subflows.
 * Availability, TTL, vic and container type come from top-level keys.
 */
package com.obrorio.android.flows;

import com.obrorio.android.TouchpointInfo;
import com.obrorio.android.adcolony.FlowThirdPartyAdColonyConfig;
import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.hyprmx.FlowThirdPartyHyprMXConfig;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.video.OfferVideoDataConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class FlowConfig extends ComponentConfig {
    protected static final String CONFIG_KEY_THIRDPARTY_SDKS = "third_party_sdks";
    protected static final String CONFIG_KEY_THIRDPARTY_SDKS_ADCOLONY = "adcolony";
    protected static final String CONFIG_KEY_THIRDPARTY_SDKS_HYPRMX = "hyprmx";

    protected static final String CONFIG_KEY_TTL = "ttl";
    protected static final String CONFIG_KEY_VIC = "vic";
    protected static final String CONFIG_KEY_IS_AVAILABLE = "is_available";
    protected static final String CONFIG_KEY_SUBFLOWS = "subflows";
    protected static final String CONFIG_KEY_CONTAINER = "container";
    protected static final String CONFIG_KEY_TOUCHPOINT_INFO = "mobile_display_info";

    protected static final String CONFIG_KEY_SUBFLOW_OID_OFFER_ROTATION = "offer_rotation";
    protected static final String CONFIG_KEY_SUBFLOW_OID_OFFER_ROTATION_VIDEO_DATA = "video_trailer_data";

    protected static final String CONFIG_KEY_CONTAINER_CONFIG = "container_config";
    protected static final String CONFIG_KEY_CONTAINER_CONFIG_URLS = "urls";
    protected static final String CONFIG_KEY_CONTAINER_CONFIG_URL_IMPRESSION = "impression";
    protected static final String CONFIG_KEY_CONTAINER_CONFIG_URL_ACK = "ack";
    protected static final String CONFIG_KEY_SUBFLOWS_LAST_UPDATED_TS = "subflows_last_updated_ts";

    // private cache for video data related information
    private Map<String/*oid*/, OfferVideoDataConfig> cachedOfferVideoData = new HashMap<String, OfferVideoDataConfig>();

    private UrlConfig ackUrlConfig;
    private UrlConfig impressionUrlConfig;

    private FlowThirdPartyAdColonyConfig adColonyConfig;
    private FlowThirdPartyHyprMXConfig hyprMXConfig;

    public FlowConfig(JsonInterface node) {
        super(node);

        // The intermediate levels default to "{}", so a missing container_config or urls object
        // yields an empty node rather than null. Only the final ack lookup uses null, so
        // ackUrlConfig stays null unless the ack object exists. These fields are assigned only
        // here, so later edits to the node do not refresh them.
        JsonInterface ackUrl = this.node.getJson(CONFIG_KEY_CONTAINER_CONFIG, "{}").getJson(CONFIG_KEY_CONTAINER_CONFIG_URLS, "{}").getJson(CONFIG_KEY_CONTAINER_CONFIG_URL_ACK, null);
        if (ackUrl != null)
            ackUrlConfig = new UrlConfig(ackUrl);

        JsonInterface impressionUrl = this.node.getJson(CONFIG_KEY_CONTAINER_CONFIG, "{}").getJson(CONFIG_KEY_CONTAINER_CONFIG_URLS, "{}").getJson(CONFIG_KEY_CONTAINER_CONFIG_URL_IMPRESSION, null);
        if (impressionUrl != null) {
            impressionUrlConfig = new UrlConfig(impressionUrl);
        }

        // Third-party configs are optional at two levels. With no third_party_sdks object, or no
        // adcolony or hyprmx entry inside it, the matching field remains null and callers must
        // check for that.
        JsonInterface thirdPartyNode = this.node.getJson(CONFIG_KEY_THIRDPARTY_SDKS, null);
        if(thirdPartyNode != null) {
            JsonInterface adColonyNode = thirdPartyNode.getJson(CONFIG_KEY_THIRDPARTY_SDKS_ADCOLONY, null);
            if (adColonyNode != null) {
                adColonyConfig = new FlowThirdPartyAdColonyConfig(adColonyNode);
            }
            JsonInterface hyprMXNode = thirdPartyNode.getJson(CONFIG_KEY_THIRDPARTY_SDKS_HYPRMX, null);
            if (hyprMXNode != null) {
                hyprMXConfig = new FlowThirdPartyHyprMXConfig(hyprMXNode);
            }
        }
    }

    public String getVic() {
        // Falls back to the literal "undefined" when vic is absent.
        return node.getString(CONFIG_KEY_VIC, "undefined");
    }

    public FlowThirdPartyAdColonyConfig getAdColonyConfig() {
        return adColonyConfig;
    }

    public FlowThirdPartyHyprMXConfig getHyprMXConfig() { return hyprMXConfig; }

    public Integer getTtl() {
        // Returns 0 when ttl is missing. setTtl writes into the node, so later reads see the new
        // value.
        return node.getInteger(CONFIG_KEY_TTL, 0);
    }
    public void setTtl(int newTtl) {
        node.setInteger(CONFIG_KEY_TTL, newTtl);
    }

    public void updateSubflows(JSONObject subflows, long lastRequestTimestamp) {
        // Must run on the Obrorio thread, the same thread that reads the cache this method resets.
        getObrorioThread().check();
        node.setJson(CONFIG_KEY_SUBFLOWS, subflows);
        // A fresh map discards all cached video data, including cached nulls. An oid that gained
        // video data in the new subflows is therefore parsed again.
        cachedOfferVideoData = new HashMap<String, OfferVideoDataConfig>();
    }

    private ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }

    public void eraseSubflows() {
        getObrorioThread().check();
        // Once the key is removed, getSubflowOids returns an empty set and every video-data lookup
        // ends in null.
        node.removeChild(CONFIG_KEY_SUBFLOWS);
        cachedOfferVideoData = new HashMap<String, OfferVideoDataConfig>();
    }

    public Set<String> getSubflowOids() {
        JsonInterface subflowsNode = node.getJson(CONFIG_KEY_SUBFLOWS, null);
        // With no subflows object the caller gets a new empty set. Otherwise it gets whatever
        // getKeys returns for the subflows node.
        return subflowsNode == null ? new HashSet<String>() : subflowsNode.getKeys();
    }

    /*
        Get video data for subflow by oid.
     */

    public OfferVideoDataConfig getSubflowOfferVideoDataConfig(String oid) {
        // Walks subflows, then oid, then offer_rotation, then video_trailer_data, and stops with
        // null at the first missing level. Example: the first call for an oid with no video data
        // stores oid->null and returns null. A second call hits containsKey and returns null
        // without walking the JSON.
        OfferVideoDataConfig ret = null;
        // The cache is a plain HashMap and must only be touched on the Obrorio thread.
        getObrorioThread().check();

        if (cachedOfferVideoData.containsKey(oid)) {
            ret = cachedOfferVideoData.get(oid);
        } else {
            // cache it first on Null, so we avoid to parse json twice in case it doesn't exist.
            cachedOfferVideoData.put(oid, null);
            JsonInterface ptr = node.getJson(CONFIG_KEY_SUBFLOWS, null);
            if (ptr != null) {
                ptr = ptr.getJson(oid, null);
                if (ptr != null) {
                    ptr = ptr.getJson(CONFIG_KEY_SUBFLOW_OID_OFFER_ROTATION, null);
                    if (ptr != null) {
                        ptr = ptr.getJson(CONFIG_KEY_SUBFLOW_OID_OFFER_ROTATION_VIDEO_DATA, null);
                        if (ptr != null) {
                            ret = new OfferVideoDataConfig(ptr);
                            cachedOfferVideoData.put(oid, ret);
                        }
                    }
                }
            }
        }
        return ret;
    }

    public ContainerType getContainerType() {
        // resolve needs an exact lowercase match, so a missing or unknown container name gives
        // null.
        return ContainerType.resolve(node.getString(CONFIG_KEY_CONTAINER, null));
    }

    public FlowConfig cloneConfig() {
        // Builds a fresh FlowConfig from the filtered copy. The constructor therefore re-derives
        // the URL and third-party configs, and the video cache starts empty.
        return new FlowConfig(node.cloneFiltered(getPaths()));
    }

    @Override
    public JSONObject getPaths() {
        return null;
    }

    public TouchpointInfo getTouchpointInfo() {
        // Checks presence first, so an absent key yields null rather than a TouchpointInfo
        // wrapping the "{}" default.
        return node.contains(CONFIG_KEY_TOUCHPOINT_INFO) ? new TouchpointInfo(node.getJson(CONFIG_KEY_TOUCHPOINT_INFO, "{}")) : null;
    }

    public UrlConfig getImpressionUrlConfig() {
        return impressionUrlConfig;
    }

    public UrlConfig getAckUrlConfig() {
        return ackUrlConfig;
    }

    public void setIsAvailable(boolean available) {
        node.setBoolean(CONFIG_KEY_IS_AVAILABLE, available);
    }

    public boolean getIsAvailable() {
        // Defaults to false until setIsAvailable writes the flag.
        return node.getBoolean(CONFIG_KEY_IS_AVAILABLE, false);
    }

    enum ContainerType {
        FULLSCREEN("fullscreen"),
        POPUP("popup"),
        VIDEO("video"),
        ADCOLONY("adcolony"),
        HYPRMX("hyprmx");

        String value;
        ContainerType(String value) {
            this.value = value;
        }

        /**
         * A linear scan over the constants. A null value never matches because equals(null) is
         * false, so null is returned.
         */
        static ContainerType resolve (String value) {
            for (ContainerType type : ContainerType.values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return null;
        }
    }
}
