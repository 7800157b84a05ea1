package com.privebex.sdk.cloud;

import java.util.ArrayList;
import java.util.List;

/** Merge rules that are missing, invalid, or that leave snapshot fields unmatched. */
public final class MergeRuleException extends RuntimeException {
    /** True when the rules name no strategy for some snapshot fields. */
    public final boolean unmatched;
    private final List<String> fields;

    public MergeRuleException(String message) {
        super(message);
        this.unmatched = false;
        this.fields = new ArrayList<>();
    }

    public MergeRuleException(List<String> unmatchedFields) {
        super("no merge rule for fields: " + String.join(",", unmatchedFields));
        this.unmatched = true;
        this.fields = new ArrayList<>(unmatchedFields);
    }

    /** At most max field names joined with commas, and how many were cut; "" when there are none. */
    public String unmatchedFields(int max) {
        if (fields.size() <= max) return String.join(",", fields);
        return String.join(",", fields.subList(0, max)) + " (+" + (fields.size() - max) + " more)";
    }
}
