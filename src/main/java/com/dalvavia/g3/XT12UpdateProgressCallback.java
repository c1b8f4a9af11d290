/*
 * Callback interface reporting an int progress value and an int installation result.
 */
package com.dalvavia.g3;

public interface XT12UpdateProgressCallback {
    void progressChanged(int progress);
    void appInstallationResult(int result);
}
