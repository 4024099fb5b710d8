/*
 * Holds both lists as given. setProxyOverride turns the rules into scheme-and-URL rows and the
 * bypass rules into an array.
 */
package unnamed;

import java.util.List;

/** The proxy rules and bypass rules of one proxy override. */
public final class ProxyConfig {
    public final List<ProxyRule> rules;
    public final List<String> bypassRules;

    public ProxyConfig(List<ProxyRule> rules, List<String> bypassRules) {
        this.rules = rules;
        this.bypassRules = bypassRules;
    }
}
