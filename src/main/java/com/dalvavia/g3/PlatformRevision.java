/*
 * Enum of three revision values, with Undefined first at ordinal 0.
 */
package com.dalvavia.g3;

public enum PlatformRevision {
    Undefined, XT11Rev2, XT12Rev1
}
