// Stand-in for the host mod's CommonConfig (com.github.smallinger.copperagebackport.config), at its default value.
package com.github.smallinger.copperagebackport.config;

public final class CommonConfig {
    private CommonConfig() {}

    /** How many items a golem carries at once. */
    public static int golemTransportStackSize() {
        return 16;
    }
}
