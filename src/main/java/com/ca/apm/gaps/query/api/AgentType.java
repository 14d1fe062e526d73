/*
 * Agent kinds whose text form is the lower-case name; for example, DOTNET gives "dotnet".
 */
package com.ca.apm.gaps.query.api;

public enum AgentType {
    INFRASTRUCTURE, JAVA, DOTNET, UNKNOWN;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
