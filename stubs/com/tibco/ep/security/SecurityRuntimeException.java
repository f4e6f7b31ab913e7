/* Stand-in for the host security service's API, which this repository cannot have. */
package com.tibco.ep.security;

public class SecurityRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public SecurityRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
