/*
 * Adds the results of setting reading frequencies to the base listener.
 */
package com.miverex.a5x.library;

interface IA5xListener extends IA5xListenerBase {
    void a5xReadingFrequencySet();
    void a5xReadingFrequencyFailed();
}
