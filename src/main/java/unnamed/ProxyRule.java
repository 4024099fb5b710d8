/*
 * Pairs a proxy URL with the fixed scheme filter "*".
 */
package unnamed;

/** One proxy for every URL scheme. */
public final class ProxyRule {
    public final String schemeFilter = "*";
    public final String url;

    public ProxyRule(String url) { this.url = url; }
}
