/*
 * Keeps one process-wide ledger of stream provisions, keyed by a guid built from context path and
 * stream name, and answers level, provision and region lookups from it. Static methods fill and
 * empty the ledger from JSON payloads or Provision objects. After Spring has set properties,
 * afterPropertiesSet loads the configured prewire list into it. Each constructed instance adds
 * itself to three shared provider lists, yet every instance reads the same static map. On a miss,
 * strict mode returns null or 0; otherwise a level is read from a numeric suffix of the stream
 * name and a provision is built but not stored.
 */
package com.veldano.override.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veldano.cluster.streams.Ingest;
import com.veldano.cluster.streams.ProfileLevelResolver;
import com.veldano.cluster.streams.Provision;
import com.veldano.cluster.streams.ProvisionIndex;
import com.veldano.cluster.streams.Restrictions;
import com.veldano.cluster.streams.RestrictorEval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.mina.util.CopyOnWriteMap;
import org.red5.server.api.IConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class ProvisionResolverService implements ProfileLevelResolver, ProvisionIndex, RestrictorEval, InitializingBean {

    public static final String CALL_PROVISION_CREATE = ProvisionResolverServiceStrings.decode("");

    public static final String CALL_PROVISION_READ = ProvisionResolverServiceStrings.decode("");

    public static final String CALL_PROVISION_UPDATE = ProvisionResolverServiceStrings.decode("");

    public static final String CALL_PROVISION_DELETE = ProvisionResolverServiceStrings.decode("");

    private static Logger log = LoggerFactory.getLogger(ProvisionResolverService.class);

    /**
     * Creating this at class load runs the constructor, so this instance joins the three provider
     * lists before any other instance does.
     */
    public static final ProvisionResolverService INSTANCE = new ProvisionResolverService();

    /**
     * Separator between a stream's base name and its level suffix; split treats it as a regular
     * expression while lastIndexOf matches it literally.
     */
    private String spliteration = ProvisionResolverServiceStrings.decode("");

    private String region = ProvisionResolverServiceStrings.decode("");

    /**
     * When true, lookups consult only the ledger and never derive levels or build provisions from
     * the stream name.
     */
    private boolean strictModeling = false;

    /**
     * Static, so every instance and every static method share one ledger; a second entry for the
     * same context path and stream name replaces the first.
     */
    private static CopyOnWriteMap<String, Provision> provisions = new CopyOnWriteMap<>();

    /**
     * Injected by configuration and read only in afterPropertiesSet.
     */
    private List<Provision> prewire;

    public static void ProvisionClear() {
        // Empties the shared ledger by removing each entry through the iterator.
        Iterator<Entry<String, Provision>> iter = provisions.entrySet().iterator();
        while (iter.hasNext()) {
            iter.next();
            iter.remove();
        }
    }

    /**
     * Each array element must carry both name members as strings, since getAsString on a missing
     * member throws; returns the removed provisions, or null rather than an empty list when the
     * key is absent or no guid matched.
     */
    public static List<Provision> provisionDelete(JsonObject content) {
        List<Provision> removed = new ArrayList<>();
        if (content.has(ProvisionResolverServiceStrings.decode(""))) {
            JsonArray provs = content.get(ProvisionResolverServiceStrings.decode("")).getAsJsonArray();
            Iterator<JsonElement> piter = provs.iterator();
            while (piter.hasNext()) {
                JsonObject provision = piter.next().getAsJsonObject();
                String contextPath = provision.get(ProvisionResolverServiceStrings.decode("")).getAsString();
                String streamname = provision.get(ProvisionResolverServiceStrings.decode("")).getAsString();
                String guid = Provision.makeGuid(contextPath, streamname);
                // Guids not in the ledger are skipped without error.
                if (ProvisionResolverService.provisions.containsKey(guid)) {
                    removed.add(ProvisionResolverService.provisions.remove(guid));
                }
            }
        }
        if (removed.isEmpty())
            removed = null;
        return removed;
    }

    /**
     * Updates the provision on the local node.
     */
    public static List<Provision> provisionUpdate(JsonObject content) {
        // Because put replaces any entry with the same guid, an update is simply a create that
        // overwrites.
        return provisionCreate(content);
    }

    /**
     * Creates the provision on the local node.
     */
    public static List<Provision> provisionCreate(JsonObject content) {
        log.info(ProvisionResolverServiceStrings.decode(""), content.toString());
        List<Provision> created = new ArrayList<>();
        if (content.has(ProvisionResolverServiceStrings.decode(""))) {
            JsonArray provs = content.get(ProvisionResolverServiceStrings.decode("")).getAsJsonArray();
            Iterator<JsonElement> piter = provs.iterator();
            while (piter.hasNext()) {
                // Two elements with the same context path and stream name leave only the later one
                // in the ledger, though both appear in the returned list; an absent key yields an
                // empty list, not null.
                Provision provision = Provision.build(piter.next().getAsJsonObject());
                String guid = Provision.makeGuid(provision.getContextPath(), provision.getStreamName());
                // add into internal ledger of authored provisions
                ProvisionResolverService.provisions.put(guid, provision);
                created.add(provision);
                log.info(ProvisionResolverServiceStrings.decode(""), provision.getGuid(), provision.getContextPath(),
                        provision.getStreamName());
            }
        }
        return created;
    }

    /**
     * Returns an instance of a provision service.
     */
    public ProvisionResolverService() {
        // add this instance to our array of ProvisionIndex providers
        ProvisionIndex.providers.add(this);
        // add this instance to our array of level resolvers
        ProfileLevelResolver.levelResolvers.add(this);
        // add this instance to our array of restrictions
        RestrictorEval.restrictions.add(this);
    }

    /** {@inheritDoc} */
    public String getRestriction(IConnection conn) {
        // The connection is ignored; every caller gets the configured region.
        return this.region;
    }

    /** {@inheritDoc} */
    public int getLevel(String contextPath, String streamName) {
        // Scans every entry and compares recomputed guids, so the first matching provision's
        // quality level is returned.
        String guid = Provision.makeGuid(contextPath, streamName);
        for (Entry<String, Provision> entry : provisions.entrySet()) {
            String key = Provision.makeGuid(entry.getValue().getContextPath(), entry.getValue().getStreamName());
            if (key.equals(guid)) {
                return entry.getValue().getQualityLevel();
            }
        }

        // In strict mode a stream missing from the ledger always has level 0.
        if (strictModeling)
            return 0;

        // With a separator of "_", "live_3" splits into two parts and yields 3, while "live"
        // yields one part and 0; trailing empty parts are dropped, so "live_" also yields 0.
        int parts = streamName.split(spliteration).length;
        if (parts < 2) {
            return 0;
        }
        int lev = 0;
        try {
            // A non-numeric suffix such as "live_hd" leaves lev at 0.
            lev = Integer.parseInt(streamName.split(spliteration)[parts - 1]);
        } catch (NumberFormatException e) {
        }
        return lev;
    }

    /** {@inheritDoc} */
    public Provision resolveProvision(String contextPath, String streamName) {
        String guid = Provision.makeGuid(contextPath, streamName);
        log.debug(ProvisionResolverServiceStrings.decode(""),
                new Object[] { contextPath, streamName, strictModeling, guid });
        // Strict mode returns only ledger entries and null for any miss.
        if (strictModeling) {
            for (Entry<String, Provision> entry : provisions.entrySet()) {
                String key = Provision.makeGuid(entry.getValue().getContextPath(), entry.getValue().getStreamName());
                log.debug(ProvisionResolverServiceStrings.decode(""), new Object[] { guid, key, guid.equals(key) });
                if (key.equals(guid)) {
                    return entry.getValue();
                }
            }
            log.debug(ProvisionResolverServiceStrings.decode(""), guid);
            return null;
        } else {
            for (Entry<String, Provision> entry : provisions.entrySet()) {
                String key = Provision.makeGuid(entry.getValue().getContextPath(), entry.getValue().getStreamName());
                log.debug(ProvisionResolverServiceStrings.decode(""), guid, key);
                if (key.equals(guid)) {
                    return entry.getValue();
                }
            }
            log.debug(ProvisionResolverServiceStrings.decode(""));
            // build new instance
            Provision provision;
            // Falls back to deriving a level from the name, so a level above zero means the name
            // ended in separator plus number.
            int lev = getLevel(contextPath, streamName);
            if (lev > 0) {
                // With "_", "live_3" becomes base name "live" at level 3; a suffix of zero or a
                // negative number falls through to the branch below.
                String name = streamName.substring(0, streamName.lastIndexOf(spliteration));
                provision = Provision.build(contextPath, name, lev, Restrictions.build(false, new String[] { region }),
                        new HashMap<String, Object>());
                provision.setPrimaries(new ArrayList<>());
                provision.setSecondaries(new ArrayList<>());
            } else {
                // Level 0 keeps the full stream name, restricted to the configured region.
                provision = Provision.build(contextPath, streamName, 0, Restrictions.build(false, new String[] { region }),
                        new HashMap<String, Object>());
                provision.setPrimaries(new ArrayList<>());
                provision.setSecondaries(new ArrayList<>());

            }
            // The built provision is never put into the ledger, so each miss builds a new one.
            return provision;
        }
    }

    /** {@inheritDoc} */
    public Provision getProvisionForNode(String contextPath, int version, String streamName, String guid) {
        // Always null; node-specific lookup is not answered here.
        return null;
    }

    /** {@inheritDoc} */
    public Provision getProvisionForPublisher(String contextPath, String streamName) {
        // Publishers follow the same strict or non-strict resolution as resolveProvision.
        return resolveProvision(contextPath, streamName);
    }

    public String getSpliteration() {
        return spliteration;
    }

    public void setSpliteration(String spliteration) {
        log.info(ProvisionResolverServiceStrings.decode(""), spliteration);
        this.spliteration = spliteration;
    }

    /**
     * @return the region
     */
    public String getRegion() {
        return region;
    }

    /**
     * @param region the region to set
     */
    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * @return the strictModeling
     */
    public boolean isStrictModeling() {
        return strictModeling;
    }

    /**
     * @param strictModeling the strictModeling to set
     */
    public void setStrictModeling(boolean strictModeling) {
        this.strictModeling = strictModeling;
    }

    /** {@inheritDoc} */
    public List<Provision> resolveProvisions(String contextPath) {
        log.info(ProvisionResolverServiceStrings.decode(""), contextPath);
        List<Provision> prvs = new ArrayList<>();
        // Exact context path match; returns an empty list when nothing matches.
        for (Entry<String, Provision> entry : provisions.entrySet()) {
            if (entry.getValue().getContextPath().equals(contextPath))
                prvs.add(entry.getValue());
        }
        return prvs;
    }

    /**
     * @return the prewire
     */
    public List<Provision> getPrewire() {
        return prewire;
    }

    /**
     * @param prewire
     *            the prewire to set
     */
    public void setPrewire(List<Provision> prewire) {
        this.prewire = prewire;
    }

    public static void insert(Provision prv) {
        // Keyed by the provision's own context path and stream name, replacing any existing entry.
        String guid = Provision.makeGuid(prv.getContextPath(), prv.getStreamName());
        log.info(ProvisionResolverServiceStrings.decode(""), guid);
        provisions.put(guid, prv);
    }

    public static void insert(JsonObject metadata) {
        Provision prv = Provision.build(metadata);
        // Logs the ledger size as it was before this put.
        log.info(ProvisionResolverServiceStrings.decode(""), provisions.size(), prv);
        provisions.put(Provision.makeGuid(prv.getContextPath(), prv.getStreamName()), prv);
    }

    public static void delete(Provision prv) {
        // Removal uses the recomputed guid; an absent guid changes nothing.
        provisions.remove(Provision.makeGuid(prv.getContextPath(), prv.getStreamName()));
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        log.info(ProvisionResolverServiceStrings.decode(""));
        // A null prewire list loads nothing; parameters and primary hosts are only logged, and a
        // later prewire entry with the same guid replaces an earlier one.
        if (prewire != null) {
            for (Provision prv : prewire) {
                log.info(ProvisionResolverServiceStrings.decode(""), prv.getGuid(), prv.getStreamName());
                Map<String, Object> pars = prv.getParameters();
                if (pars != null) {
                    log.info(ProvisionResolverServiceStrings.decode(""), pars.toString());
                }
                if (prv.getPrimaries() != null)
                    for (Ingest ig : prv.getPrimaries()) {
                        log.info(ProvisionResolverServiceStrings.decode(""), ig.getHost());
                    }
                provisions.put(Provision.makeGuid(prv.getContextPath(), prv.getStreamName()), prv);
            }
        }
    }

}
