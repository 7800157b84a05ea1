/*
 * Combines two JSON object snapshots into one, choosing each top-level field's value by the
 * strategy MergeRulesParser gave it. merge walks the union of field names, copies a field that
 * only one side has, and passes fields present on both sides to mergeField. Fields with no rule
 * are gathered and reported together in one MergeRuleException after the walk, so no partial
 * result is returned. A value that does not suit max or union keeps the local side and adds a
 * warning; warnings build up on the instance across calls.
 */
package com.privebex.sdk.cloud;

import com.privebex.sdk.MergeCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Merges a local and a remote snapshot field by field, as the parsed rules say.
 */
public final class MergeEngine {
    /**
     * May be null; only the callback strategy needs it.
     */
    private final MergeCallback callback;
    private final List<String> warnings = new ArrayList<>();

    public MergeEngine(MergeCallback callback) { this.callback = callback; }

    /**
     * The live list, which nothing here clears, so it holds warnings from every merge made with
     * this engine.
     */
    public List<String> getWarnings() { return warnings; }

    public String merge(String local, String remote, MergeRulesParser.ParsedRules rules) {
        try {
            JSONObject localObj = new JSONObject(local);
            JSONObject remoteObj = new JSONObject(remote);
            // Local names come first, then remote-only ones, with no duplicates; unmatched names
            // are reported in this order.
            Set<String> fields = new LinkedHashSet<>();
            for (Iterator<String> it = localObj.keys(); it.hasNext(); ) fields.add(it.next());
            for (Iterator<String> it = remoteObj.keys(); it.hasNext(); ) fields.add(it.next());
            JSONObject merged = new JSONObject();
            List<String> unmatched = new ArrayList<>();
            for (String field : fields) {
                String strategy = rules.strategyFor(field);
                // Checked before the one-sided copies, so a field present only in remote still
                // needs a rule.
                if (strategy == null) { unmatched.add(field); continue; }
                // A one-sided field is copied whatever its strategy: under "remote", a field only
                // in local keeps its local value.
                if (!remoteObj.has(field)) { merged.put(field, localObj.get(field)); continue; }
                if (!localObj.has(field)) { merged.put(field, remoteObj.get(field)); continue; }
                merged.put(field, mergeField(field, strategy, localObj.get(field), remoteObj.get(field)));
            }
            // Every unmatched field is named at once, so the game can add all the missing rules.
            if (!unmatched.isEmpty()) throw new MergeRuleException(unmatched);
            return merged.toString();
        } catch (JSONException e) {
            throw new IllegalStateException("snapshot merge failed", e);
        }
    }

    private Object mergeField(String field, String strategy, Object local, Object remote) throws JSONException {
        switch (strategy) {
            case "remote":
                return remote;
            case "max":
                if (local instanceof Number && remote instanceof Number) {
                    // Compares as doubles and keeps local on a tie: local 10 and remote 5 give 10.
                    return ((Number) remote).doubleValue() > ((Number) local).doubleValue() ? remote : local;
                }
                warnings.add("max: " + field + " is not a number on both sides; kept local");
                return local;
            case "union":
                if (local instanceof JSONArray && remote instanceof JSONArray) {
                    JSONArray localArr = (JSONArray) local;
                    JSONArray remoteArr = (JSONArray) remote;
                    JSONArray union = new JSONArray();
                    Set<String> seen = new HashSet<>();
                    // Every local element is kept, repeats included; only remote elements are
                    // checked against the seen set, so ["sword"] and ["sword","bow"] give
                    // ["sword","bow"].
                    for (int i = 0; i < localArr.length(); i++) {
                        union.put(localArr.get(i));
                        seen.add(jsonText(localArr.get(i)));
                    }
                    for (int i = 0; i < remoteArr.length(); i++) {
                        if (seen.add(jsonText(remoteArr.get(i)))) union.put(remoteArr.get(i));
                    }
                    return union;
                }
                warnings.add("union: " + field + " is not an array on both sides; kept local");
                return local;
            case "callback":
                // With no callback this is a rule error rather than a JSON one, so it reaches the
                // caller as MergeRuleException with unmatched false.
                if (callback == null) {
                    throw new MergeRuleException("merge rule for " + field + " is callback but no MergeCallback is set");
                }
                // The callback's text is parsed back into a value, so the merged object holds a
                // number, array or object rather than a string of JSON.
                return new JSONTokener(callback.merge(field, jsonText(local), jsonText(remote))).nextValue();
            default: // "local"
                return local;
        }
    }

    /** The value as JSON text, the form that MergeCallback takes and that union compares. */
    private static String jsonText(Object value) {
        // A one-element array lets JSONArray write any value, a bare string or number included;
        // stripping the brackets leaves its text, so the string bow becomes ["bow"] and then "bow"
        // with its quotes.
        String array = new JSONArray().put(value).toString();
        return array.substring(1, array.length() - 1);
    }
}
