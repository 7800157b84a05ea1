/*
 * Turns merge-rule JSON into a map from field name to strategy, which MergeEngine looks up by
 * field. Each failure, whether text that is not an object, a value that is not a string or a name
 * outside the five strategies, throws MergeRuleException with unmatched false. The first bad rule
 * stops the parse.
 */
package com.privebex.sdk.cloud;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses merge rules: a JSON object that gives each top-level snapshot field one strategy.
 */
public final class MergeRulesParser {
    private static final List<String> STRATEGIES = Arrays.asList("local", "remote", "max", "union", "callback");

    private MergeRulesParser() {}

    public static final class ParsedRules {
        private final Map<String, String> strategies;

        ParsedRules(Map<String, String> strategies) { this.strategies = strategies; }

        /** The field's strategy, or null when no rule names it. */
        public String strategyFor(String field) { return strategies.get(field); }
    }

    public static ParsedRules parse(String json) {
        final JSONObject rules;
        try {
            rules = new JSONObject(json);
        } catch (JSONException e) {
            throw new MergeRuleException("merge rules are not a JSON object: " + e.getMessage());
        }
        // An empty object parses fine but matches no field, so a merge of any non-empty snapshot
        // then fails as unmatched.
        Map<String, String> strategies = new HashMap<>();
        for (Iterator<String> it = rules.keys(); it.hasNext(); ) {
            String field = it.next();
            Object strategy = rules.opt(field);
            if (!(strategy instanceof String)) {
                throw new MergeRuleException("merge rule for " + field + " is not a string");
            }
            if (!STRATEGIES.contains(strategy)) {
                throw new MergeRuleException("unknown merge strategy for " + field + ": " + strategy);
            }
            strategies.put(field, (String) strategy);
        }
        return new ParsedRules(strategies);
    }
}
