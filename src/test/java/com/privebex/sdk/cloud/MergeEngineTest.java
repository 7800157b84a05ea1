/*
 * Tests MergeRulesParser and MergeEngine directly, with no Android parts: warnings for values a
 * strategy cannot merge, how unmatched fields are named, and rule errors.
 */
package com.privebex.sdk.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

/** The merge rules' parser and engine, beyond what initial sync shows. */
public class MergeEngineTest {
    /**
     * Runs the action and returns its MergeRuleException; if none is thrown, fail ends the test.
     */
    private static MergeRuleException ruleError(Runnable run) {
        try {
            run.run();
        } catch (MergeRuleException e) {
            return e;
        }
        fail("no MergeRuleException");
        return null;
    }

    @Test
    public void valuesThatCannotMergeKeepLocalWithWarnings() {
        MergeEngine engine = new MergeEngine(null);
        // Under max, level "ten" against 4 keeps "ten"; under union, items "sword" against an
        // array keeps "sword"; coins, only local, and gems, only remote, are copied from their own
        // side whatever the rule, so there are two warnings.
        String merged = engine.merge("{\"level\":\"ten\",\"items\":\"sword\",\"coins\":3}",
                "{\"level\":4,\"items\":[\"bow\"],\"gems\":2}",
                MergeRulesParser.parse("{\"level\":\"max\",\"items\":\"union\",\"coins\":\"remote\",\"gems\":\"local\"}"));
        assertEquals("{\"level\":\"ten\",\"items\":\"sword\",\"coins\":3,\"gems\":2}", merged);
        assertEquals(2, engine.getWarnings().size());
    }

    @Test
    public void fieldsWithoutRulesAreNamedTogether() {
        // a and b are local and c remote; only x has a rule, so a, b and c are unmatched.
        MergeRuleException e = ruleError(() -> new MergeEngine(null).merge("{\"a\":1,\"b\":2,\"x\":0}",
                "{\"c\":3}", MergeRulesParser.parse("{\"x\":\"local\"}")));
        assertTrue(e.unmatched);
        assertEquals("a,b (+1 more)", e.unmatchedFields(2));
        assertEquals("a,b,c", e.unmatchedFields(20));
        // An exception built from a message holds no field names, so the list is empty.
        assertEquals("", new MergeRuleException("bad").unmatchedFields(20));
    }

    @Test
    public void callbackRuleWithoutCallbackIsInvalid() {
        MergeRuleException e = ruleError(() -> new MergeEngine(null).merge("{\"lap\":1}", "{\"lap\":2}",
                MergeRulesParser.parse("{\"lap\":\"callback\"}")));
        assertFalse(e.unmatched);
    }

    @Test
    public void parserRejectsBadJsonNonStringsAndUnknownStrategies() {
        // An array, a number value and an unknown name each fail as rule errors, not as unmatched
        // fields.
        for (String rules : Arrays.asList("[\"local\"]", "{\"coins\":1}", "{\"coins\":\"sum\"}")) {
            assertFalse(rules, ruleError(() -> MergeRulesParser.parse(rules)).unmatched);
        }
    }
}
