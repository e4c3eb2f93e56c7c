package com.miverex.a5x.library;

/**
 * Instrument that can also set a reading frequency.
 */
interface IA5xInstrument extends IInternalA5xInstrument {
    /**
     * Takes the periodic reading frequencies in seconds without gas, with gas and during alarm. A
     * null frequency is not sent.
     */
    void setReadingFrequency(Integer periodicReadingFrequency, Integer periodicReadingFrequencyWithGas,
            Integer periodicReadingFrequencyDuringAlarm);
}
