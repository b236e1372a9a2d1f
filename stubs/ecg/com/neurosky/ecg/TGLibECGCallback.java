/*
 * Stand-in for the outside ECG analysis library's callback (no registry serves the library):
 * only the member that HealthApi implements.
 */
package com.neurosky.ecg;

public interface TGLibECGCallback {
    void dataReceived(int what, Object object);
}
