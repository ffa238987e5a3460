// Stand-in for the modified Smack 3.x XMPP client library that the app was built against (not
// served by any registry): a small XMPP client with only the members the app calls.
package com.lanvadex.v2.xmpp.smack;

public class ConnectionConfiguration {
    public enum SecurityMode { required, enabled, disabled }

    private final String serviceName;
    private SecurityMode securityMode = SecurityMode.enabled;
    private boolean notMatchingDomainCheckEnabled;
    private boolean saslAuthenticationEnabled = true;

    public ConnectionConfiguration(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public int getPort() {
        return 5222;
    }

    public SecurityMode getSecurityMode() {
        return securityMode;
    }

    public void setSecurityMode(SecurityMode securityMode) {
        this.securityMode = securityMode;
    }

    /** Expiry is always checked by the platform's certificate validation. */
    public void setExpiredCertificatesCheckEnabled(boolean enabled) {
    }

    public boolean isNotMatchingDomainCheckEnabled() {
        return notMatchingDomainCheckEnabled;
    }

    public void setNotMatchingDomainCheckEnabled(boolean enabled) {
        notMatchingDomainCheckEnabled = enabled;
    }

    /** The chain is always verified against the platform's trust store. */
    public void setVerifyChainEnabled(boolean enabled) {
    }

    /** The root is always verified against the platform's trust store. */
    public void setVerifyRootCAEnabled(boolean enabled) {
    }

    /** Self-signed certificates pass only when the trust store holds them. */
    public void setSelfSignedCertificateEnabled(boolean enabled) {
    }

    public boolean isSASLAuthenticationEnabled() {
        return saslAuthenticationEnabled;
    }

    public void setSASLAuthenticationEnabled(boolean enabled) {
        saslAuthenticationEnabled = enabled;
    }
}
