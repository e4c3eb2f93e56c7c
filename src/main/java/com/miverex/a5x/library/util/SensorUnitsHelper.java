/*
 * Converts raw integer sensor readings to decimal display values and back, using the resolution in
 * the sensor configuration. getAdjustedReading multiplies the raw count by the factor chosen by
 * the resolution. getDisplayUnitsReadingFromAdjustedReading divides by the same factor, floors at
 * the resolution's precision and then rounds near-whole results up. getPrecision and
 * getPrecisionForResolution supply that number of decimal places to both directions, so the two
 * switches and the precision table must list the same resolutions with matching factors. A null
 * configuration makes both conversions pass the value through with only a type change.
 */
package com.miverex.a5x.library.util;

import MSA.A4X_A5X_Wireless.A4XA5XWireless;

import com.miverex.a5x.library.A5xSensorConfig;

import java.math.BigDecimal;

/**
 * Logic to handle preparing raw readings for UI
 */
public class SensorUnitsHelper {
    // adjusts for resolution
    public static double getAdjustedReading(int unadjustedReading, A5xSensorConfig sensorConfiguration) {
        // With no configuration the raw count is returned unscaled as a double.
        if (sensorConfiguration == null) return unadjustedReading;

        // The resolution selects both the multiplication factor below and, through getPrecision,
        // the starting scale.
        A4XA5XWireless.SensorConfig.SensorCfg_Resolution resolution = sensorConfiguration.getResolution();

        //
        // get value from display units parameter
        //
        BigDecimal adjusted = BigDecimal.valueOf(unadjustedReading);

        int precision = getPrecision(sensorConfiguration);
        // Setting the scale on an integer only appends zeros, for example 123 at precision 2
        // becomes 123.00, so the floor rounding never drops digits here. This is only the starting
        // scale, because multiply adds the factor's scale to it.
        adjusted = adjusted.setScale(precision, BigDecimal.ROUND_FLOOR);

        // Resolutions with no case here, such as SC_RESOLUTION_1, leave the count as it is.
        // Example: SC_RESOLUTION_PNT1 with 123 gives 12.3, and SC_RESOLUTION_1_165 with 10 gives
        // 11.65.
        switch (resolution) {
            case SC_RESOLUTION_1000:
                adjusted = adjusted.multiply(BigDecimal.valueOf(1000));
                break;
            case SC_RESOLUTION_100:
                adjusted = adjusted.multiply(BigDecimal.valueOf(100));
                break;
            case SC_RESOLUTION_10:
                adjusted = adjusted.multiply(BigDecimal.valueOf(10));
                break;
            case SC_RESOLUTION_5:
                adjusted = adjusted.multiply(BigDecimal.valueOf(5));
                break;
            case SC_RESOLUTION_PNT5:
                // BigDecimal.valueOf(double) goes through Double.toString, so .5d and the other
                // fractional factors enter as their short decimal forms rather than long binary
                // expansions.
                adjusted = adjusted.multiply(BigDecimal.valueOf(.5d));
                break;
            case SC_RESOLUTION_PNT1:
                adjusted = adjusted.multiply(BigDecimal.valueOf(.1d));
                break;
            case SC_RESOLUTION_PNT05:
                adjusted = adjusted.multiply(BigDecimal.valueOf(.05d));
                break;
            case SC_RESOLUTION_PNT01:
                adjusted = adjusted.multiply(BigDecimal.valueOf(.01d));
                break;
            case SC_RESOLUTION_PNT005:
                adjusted = adjusted.multiply(BigDecimal.valueOf(.005d));
                break;
            case SC_RESOLUTION_PNT001:
                adjusted = adjusted.multiply(BigDecimal.valueOf(.001d));
                break;
            case SC_RESOLUTION_60:
                adjusted = adjusted.multiply(BigDecimal.valueOf(60));
                break;
            case SC_RESOLUTION_1_165:
                // Non-round factors give results with more decimals than the precision, and these
                // are returned unrounded. For example, 7 gives 8.155.
                adjusted = adjusted.multiply(BigDecimal.valueOf(1.165d));
                break;
            case SC_RESOLUTION_1_418:
                adjusted = adjusted.multiply(BigDecimal.valueOf(1.418d));
                break;
            case SC_RESOLUTION_0_267:
                adjusted = adjusted.multiply(BigDecimal.valueOf(.267d));
                break;
            case SC_RESOLUTION_0_192:
                adjusted = adjusted.multiply(BigDecimal.valueOf(.192d));
                break;
            case SC_RESOLUTION_0_708:
                adjusted = adjusted.multiply(BigDecimal.valueOf(.708d));
                break;
            case SC_RESOLUTION_0_071:
                adjusted = adjusted.multiply(BigDecimal.valueOf(.071d));
                break;
            case SC_RESOLUTION_0_5621:
                adjusted = adjusted.multiply(BigDecimal.valueOf(.5621d));
                break;
            case SC_RESOLUTION_0_2950:
                adjusted = adjusted.multiply(BigDecimal.valueOf(.295d));
                break;
            case SC_RESOLUTION_0_02806:
                adjusted = adjusted.multiply(BigDecimal.valueOf(.02806d));
                break;
            case SC_RESOLUTION_1_997:
                adjusted = adjusted.multiply(BigDecimal.valueOf(1.997d));
                break;
            case SC_RESOLUTION_1_248:
                adjusted = adjusted.multiply(BigDecimal.valueOf(1.248d));
                break;
            case SC_RESOLUTION_0_1124:
                adjusted = adjusted.multiply(BigDecimal.valueOf(.1124d));
                break;
            case SC_RESOLUTION_0_1403:
                adjusted = adjusted.multiply(BigDecimal.valueOf(.1403d));
                break;
            case SC_RESOLUTION_0_0200:
                adjusted = adjusted.multiply(BigDecimal.valueOf(.02d));
                break;
            case SC_RESOLUTION_0_0295:
                adjusted = adjusted.multiply(BigDecimal.valueOf(.0295d));
                break;
            case SC_RESOLUTION_0_0354:
                adjusted = adjusted.multiply(BigDecimal.valueOf(.0354d));
                break;
            case SC_RESOLUTION_0_1475:
                adjusted = adjusted.multiply(BigDecimal.valueOf(.1475d));
                break;
            case SC_RESOLUTION_1_332:
                adjusted = adjusted.multiply(BigDecimal.valueOf(1.332d));
                break;
            case SC_RESOLUTION_0_1418:
                adjusted = adjusted.multiply(BigDecimal.valueOf(.1418d));
                break;
            case SC_RESOLUTION_5_826:
                adjusted = adjusted.multiply(BigDecimal.valueOf(5.826d));
                break;
        }
        // The exact product is narrowed to the nearest double only at this point.
        return adjusted.doubleValue();
    }

    public static int getDisplayUnitsReadingFromAdjustedReading(double adjustedReading, A5xSensorConfig sensorConfiguration) {
        // Without a configuration the value is truncated toward zero, which mirrors the
        // pass-through in getAdjustedReading.
        if (sensorConfiguration == null) return (int) adjustedReading;

        // As above, valueOf uses the double's shortest string form, so 12.3 stays 12.3.
        BigDecimal adjusted = BigDecimal.valueOf(adjustedReading);
        int scale = getPrecision(sensorConfiguration);

        // Each quotient is cut to scale decimal places with a floor, which also keeps
        // non-terminating quotients, such as division by 1.165, from throwing. Example: 11.65
        // under SC_RESOLUTION_1_165 at scale 2 gives 10.00, and 12.3 under SC_RESOLUTION_PNT1 at
        // scale 1 gives 123.0. Unlisted resolutions keep the value.
        switch (sensorConfiguration.getResolution()) {
            case SC_RESOLUTION_1000:
                // The quotient is kept at the display precision, rounded down as in
                // getAdjustedReading. This is the inverse of the scaling there.
                adjusted = adjusted.divide(BigDecimal.valueOf(1000), scale, BigDecimal.ROUND_FLOOR);
                break;
            case SC_RESOLUTION_100:
                adjusted = adjusted.divide(BigDecimal.valueOf(100), scale, BigDecimal.ROUND_FLOOR);
                break;
            case SC_RESOLUTION_10:
                adjusted = adjusted.divide(BigDecimal.valueOf(10), scale, BigDecimal.ROUND_FLOOR);
                break;
            case SC_RESOLUTION_5:
                adjusted = adjusted.divide(BigDecimal.valueOf(5), scale, BigDecimal.ROUND_FLOOR);
                break;
            case SC_RESOLUTION_PNT5:
                // Dividing by .5 doubles the value, so 6.5 at scale 1 gives 13.0.
                adjusted = adjusted.divide(BigDecimal.valueOf(.5d), scale, BigDecimal.ROUND_FLOOR);
                break;
            case SC_RESOLUTION_PNT1:
                adjusted = adjusted.divide(BigDecimal.valueOf(.1d), scale, BigDecimal.ROUND_FLOOR);
                break;
            case SC_RESOLUTION_PNT05:
                adjusted = adjusted.divide(BigDecimal.valueOf(.05d), scale, BigDecimal.ROUND_FLOOR);
                break;
            case SC_RESOLUTION_PNT01:
                adjusted = adjusted.divide(BigDecimal.valueOf(.01d), scale, BigDecimal.ROUND_FLOOR);
                break;
            case SC_RESOLUTION_PNT005:
                adjusted = adjusted.divide(BigDecimal.valueOf(.005d), scale, BigDecimal.ROUND_FLOOR);
                break;
            case SC_RESOLUTION_PNT001:
                adjusted = adjusted.divide(BigDecimal.valueOf(.001d), scale, BigDecimal.ROUND_FLOOR);
                break;
            case SC_RESOLUTION_60:
                adjusted = adjusted.divide(BigDecimal.valueOf(60), scale, BigDecimal.ROUND_FLOOR);
                break;
            case SC_RESOLUTION_1_165:
                adjusted = adjusted.divide(BigDecimal.valueOf(1.165d), scale, BigDecimal.ROUND_FLOOR);
                break;
            case SC_RESOLUTION_1_418:
                adjusted = adjusted.divide(BigDecimal.valueOf(1.418d), scale, BigDecimal.ROUND_FLOOR);
                break;
            case SC_RESOLUTION_0_267:
                adjusted = adjusted.divide(BigDecimal.valueOf(.267d), scale, BigDecimal.ROUND_FLOOR);
                break;
            case SC_RESOLUTION_0_192:
                adjusted = adjusted.divide(BigDecimal.valueOf(.192d), scale, BigDecimal.ROUND_FLOOR);
                break;
            case SC_RESOLUTION_0_708:
                adjusted = adjusted.divide(BigDecimal.valueOf(.708d), scale, BigDecimal.ROUND_FLOOR);
                break;
            case SC_RESOLUTION_0_071:
                adjusted = adjusted.divide(BigDecimal.valueOf(.071d), scale, BigDecimal.ROUND_FLOOR);
                break;
            case SC_RESOLUTION_0_5621:
                adjusted = adjusted.divide(BigDecimal.valueOf(.5621d), scale, BigDecimal.ROUND_FLOOR);
                break;
            case SC_RESOLUTION_0_2950:
                adjusted = adjusted.divide(BigDecimal.valueOf(.295d), scale, BigDecimal.ROUND_FLOOR);
                break;
            case SC_RESOLUTION_0_02806:
                adjusted = adjusted.divide(BigDecimal.valueOf(.02806d), scale, BigDecimal.ROUND_FLOOR);
                break;
            case SC_RESOLUTION_1_997:
                adjusted = adjusted.divide(BigDecimal.valueOf(1.997d), scale, BigDecimal.ROUND_FLOOR);
                break;
            case SC_RESOLUTION_1_248:
                adjusted = adjusted.divide(BigDecimal.valueOf(1.248d), scale, BigDecimal.ROUND_FLOOR);
                break;
            case SC_RESOLUTION_0_1124:
                adjusted = adjusted.divide(BigDecimal.valueOf(.1124d), scale, BigDecimal.ROUND_FLOOR);
                break;
            case SC_RESOLUTION_0_1403:
                adjusted = adjusted.divide(BigDecimal.valueOf(.1403d), scale, BigDecimal.ROUND_FLOOR);
                break;
            case SC_RESOLUTION_0_0200:
                adjusted = adjusted.divide(BigDecimal.valueOf(.02d), scale, BigDecimal.ROUND_FLOOR);
                break;
            case SC_RESOLUTION_0_0295:
                adjusted = adjusted.divide(BigDecimal.valueOf(.0295d), scale, BigDecimal.ROUND_FLOOR);
                break;
            case SC_RESOLUTION_0_0354:
                adjusted = adjusted.divide(BigDecimal.valueOf(.0354d), scale, BigDecimal.ROUND_FLOOR);
                break;
            case SC_RESOLUTION_0_1475:
                adjusted = adjusted.divide(BigDecimal.valueOf(.1475d), scale, BigDecimal.ROUND_FLOOR);
                break;
            case SC_RESOLUTION_1_332:
                adjusted = adjusted.divide(BigDecimal.valueOf(1.332d), scale, BigDecimal.ROUND_FLOOR);
                break;
            case SC_RESOLUTION_0_1418:
                adjusted = adjusted.divide(BigDecimal.valueOf(.1418d), scale, BigDecimal.ROUND_FLOOR);
                break;
            case SC_RESOLUTION_5_826:
                adjusted = adjusted.divide(BigDecimal.valueOf(5.826d), scale, BigDecimal.ROUND_FLOOR);
                break;
        }

        // Floor division can land just under a whole number when the input was slightly low, so a
        // fractional part of .985 or more is bumped up by one before truncation. Example: 0.06999
        // under SC_RESOLUTION_PNT01 divides to 6.99 at scale 2, which becomes 7.99 and then 7. The
        // bump can only trigger at scale 2 or 3, because at scale 0 the remainder is zero and at
        // scale 1 it is at most .9. Negative values have a negative remainder and are never
        // bumped.
        if (adjusted.remainder(BigDecimal.ONE).compareTo(BigDecimal.valueOf(.985d))
                > -1) {
            adjusted = adjusted.add(BigDecimal.ONE);
        }

        // intValue drops the fraction toward zero, so 7.99 yields 7 and -3.5 yields -3.
        return adjusted.intValue();
    }

    /**
     * Unlike the two conversions, this reads the configuration without a null check, so callers
     * must pass a non-null one.
     */
    public static int getPrecision(A5xSensorConfig sensorConfiguration) {
        return getPrecisionForResolution(sensorConfiguration.getResolution());
    }
    
    /**
     * Decimal places per resolution: 0 for the whole-number factors 1, 5, 10, 100, 1000 and 60; 3
     * for .001 and .005; 2 for .01, .05 and every listed non-round factor; 1 for anything else.
     * Example: SC_RESOLUTION_PNT001 gives 3, while SC_RESOLUTION_PNT1 falls to the default and
     * gives 1.
     */
    public static int getPrecisionForResolution(A4XA5XWireless.SensorConfig.SensorCfg_Resolution resolution) {
        int precision = 1;
        switch (resolution) {
            case SC_RESOLUTION_1:
            case SC_RESOLUTION_5:
            case SC_RESOLUTION_10:
            case SC_RESOLUTION_100:
            case SC_RESOLUTION_1000:
            case SC_RESOLUTION_60:
                precision = 0;
                break;

            case SC_RESOLUTION_PNT001:
            case SC_RESOLUTION_PNT005:
                precision = 3;
                break;

            case SC_RESOLUTION_PNT01:
            case SC_RESOLUTION_PNT05:
                precision = 2;
                break;

            case SC_RESOLUTION_0_0200:
            case SC_RESOLUTION_0_02806:
            case SC_RESOLUTION_0_071:
            case SC_RESOLUTION_0_1124:
            case SC_RESOLUTION_0_1403:
            case SC_RESOLUTION_0_1418:
                precision = 2;
                break;

            case SC_RESOLUTION_0_0295:
            case SC_RESOLUTION_0_0354:
            case SC_RESOLUTION_0_1475:
            case SC_RESOLUTION_0_192:
            case SC_RESOLUTION_0_267:
            case SC_RESOLUTION_0_2950:
            case SC_RESOLUTION_0_5621:
            case SC_RESOLUTION_0_708:
            case SC_RESOLUTION_1_997:

                precision = 2;
                break;

            case SC_RESOLUTION_1_165:
            case SC_RESOLUTION_1_248:
            case SC_RESOLUTION_1_332:
            case SC_RESOLUTION_1_418:
            case SC_RESOLUTION_5_826:
                precision = 2;
                break;
            // Reached by SC_RESOLUTION_PNT5, SC_RESOLUTION_PNT1 and any value not named above. It
            // sets the same value the variable was initialised with.
            default:
                precision = 1;
        }
        return precision;
    }

}
