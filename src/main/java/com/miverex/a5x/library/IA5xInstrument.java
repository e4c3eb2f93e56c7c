package com.miverex.a5x.library;

/**
 * Instrument that can also set a reading frequency.
 */
interface IA5xInstrument extends IInternalA5xInstrument {
    /**
     * Takes the rate in hertz, the duration and the delay before start, in the units given by the
     * parameter names.
     */
    void setReadingFrequency(Integer hertz, Integer duration_m, Integer secondsUntilStart);
}
