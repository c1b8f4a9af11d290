/*
 * Mutable record of four public Strings, with no behavior or validation.
 */
package com.dalvavia.g3;

public class ActivityMeta {
    public String name;
    public String packageName;
    public String activityName;
    public String iconPath;

}
