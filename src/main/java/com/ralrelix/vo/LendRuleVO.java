/*
 * Mutable pair of a vendor string and its list of lending rules, set and read without validation.
 */
package com.ralrelix.vo;

import com.ralrelix.domain.Rule;

import java.util.List;

public class LendRuleVO {
    private String vendor;
    private List<Rule> rules;

    public List<Rule> getRules() {
        return rules;
    }

    public String getVendor() {
        return vendor;
    }

    public void setRules(List<Rule> rules) {
        this.rules = rules;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }
}
