/*
 * Shared string constants: the service display name and a domain prefix.
 */
package com.ca.apm.gaps;

public class Constants {

    public static final String SERVICE_NAME = "Monitoring Gaps Service";

    public static final String DOMAIN_PREFIX = "SuperDomain|";

}
