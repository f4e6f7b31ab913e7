/* Stand-in for the host security service's API, which this repository cannot have. */
package com.tibco.ep.security.comm;

/** Configuration of the server that mounts a realm's filter. */
public interface SecureCommunicationServerConfig
{
}
