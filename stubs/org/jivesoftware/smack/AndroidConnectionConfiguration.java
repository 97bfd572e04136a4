/*
 * Stand-in for asmack's AndroidConnectionConfiguration, which the served Smack 3.2.1 lacks: a service name
 * means that host on port 5222, with no DNS look-up; or a host and port, the host being the service.
 */
package org.jivesoftware.smack;

public class AndroidConnectionConfiguration extends ConnectionConfiguration {

    public AndroidConnectionConfiguration(String serviceName) {
        super(serviceName, 5222, serviceName);
    }

    public AndroidConnectionConfiguration(String host, int port) {
        super(host, port, host);
    }
}
