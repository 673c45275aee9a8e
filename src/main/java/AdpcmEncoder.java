/**
 * 4-bit ADPCM encoder for 16-bit PCM samples.
 */
final class AdpcmEncoder {
    /**
     * slowStepSize is kept 64 times larger than stepSize: reset gives 544 * 64 = 34816, and each
     * update pulls it toward 64 * stepSize.
     */
    private int slowStepSize;
    /**
     * Fast step. updateState moves it 1/32 of the way toward the chosen code's QUANT_LEVELS_B
     * entry and clamps it to 544..5120.
     */
    private int stepSize;
    /**
     * shortTerm follows the QUANT_OFFSETS value of each emitted code with weight 1/32. longTerm
     * follows four times that value with weight 1/128, so shortTerm << 2 and longTerm are on one
     * scale when compared.
     */
    private short shortTerm;
    private short longTerm;
    /**
     * Blend weight for the coding step, kept between 0 and 512 by the updates in updateState.
     */
    private int gainState;
    /**
     * Two pole coefficients: element 1 stays within -12288..12288, and element 0 within plus or
     * minus (15360 minus element 1).
     */
    private int[] fPredictor = {
        0, 0
    };
    /**
     * Six zero coefficients. Each leaks 1/256 per sample and moves by 128 depending on whether the
     * new dq's sign matches the matching differenceHistory entry.
     */
    private int[] bandPredictors = {
        0, 0, 0, 0, 0, 0
    };
    /**
     * 1 for a negative partial signal, 0 otherwise; element 0 is the latest.
     */
    private int[] signHistory = {
        0, 0
    };
    /**
     * Latest six dq values, newest first, in a compact float form: bit length times 64 plus a
     * 6-bit mantissa, minus 1024 for negatives. 32 is the form of zero.
     */
    private short[] differenceHistory = {
        0, 0, 0, 0, 0, 0
    };
    /**
     * Latest two reconstructed samples, in the same float form as differenceHistory.
     */
    private int[] outputHistory = {
        0, 0
    };
    /**
     * Set after an update whose pole2 ends below -11776; while it is set, the next update checks
     * for a transition.
     */
    private byte limitFlag;
    /**
     * Thresholds on the log-domain gap between |diff| and the step. The number of leading entries
     * that are met gives an index of 0..7.
     */
    private static final int[] QUANT_THRESHOLDS = {
        -124, 80, 178, 246, 300, 349, 400
    };
    /**
     * Log-domain reconstruction level for each 4-bit code. Entry i equals entry 15 - i, so a code
     * and its mirror differ only in sign; QUANT_LEVELS_B and QUANT_OFFSETS are mirrored the same
     * way.
     */
    private static final int[] QUANT_LEVELS_A = {
        -2048, 4, 135, 213, 273, 323, 373, 425, 425, 373, 323, 273, 213,
        135, 4, -2048
    };
    /**
     * Target that stepSize moves toward after each code.
     */
    private static final int[] QUANT_LEVELS_B = {
        -384, 576, 1312, 2048, 3584, 6336, 11360, 35904, 35904, 11360, 6336,
        3584, 2048, 1312, 576, -384
    };
    /**
     * Value fed into the shortTerm and longTerm averages for each code.
     */
    private static final int[] QUANT_OFFSETS = {
        0, 0, 0, 512, 512, 512, 1536, 3584, 3584, 1536, 512, 512, 512,
        0, 0, 0
    };

    public AdpcmEncoder() {
        reset();
    }

    /**
     * Histories take 32, the float form of zero. With every coefficient zero, the first prediction
     * comes out as 0.
     */
    private void reset() {
        slowStepSize = 34816;
        stepSize = 544;
        shortTerm = 0;
        longTerm = 0;
        gainState = 0;
        for (int i = 0; i < 2; i++) {
            fPredictor[i] = 0;
            signHistory[i] = 0;
            outputHistory[i] = 32;
        }

        for (int i = 0; i < 6; i++) {
            bandPredictors[i] = 0;
            differenceHistory[i] = 32;
        }

        limitFlag = 0;
    }

    /**
     * Returns the number of bits needed to hold a value from 0 to 32767, using a fixed binary
     * search: 0 gives 0, 1 gives 1, 300 gives 9, and 16384 or more gives 15.
     */
    private static int bitLength(int value) {
        if (value < 256) {
            if (value < 16) {
                if (value < 4) {
                    if (value < 2) {
                        return value;
                    } else {
                        return 2;
                    }
                } else {
                    if (value < 8) {
                        return 3;
                    } else {
                        return 4;
                    }
                }
            } else {
                if (value < 64) {
                    if (value < 32) {
                        return 5;
                    } else {
                        return 6;
                    }
                } else {
                    if (value < 128) {
                        return 7;
                    } else {
                        return 8;
                    }
                }
            }
        } else {
            if (value < 4096) {
                if (value < 1024) {
                    if (value < 512) {
                        return 9;
                    } else {
                        return 10;
                    }
                } else {
                    if (value < 2048) {
                        return 11;
                    } else {
                        return 12;
                    }
                }
            } else {
                if (value < 16384) {
                    if (value < 8192) {
                        return 13;
                    } else {
                        return 14;
                    }
                } else {
                    return 15;
                }
            }
        }
    }

    /**
     * Multiplies a coefficient by a value in the float form of differenceHistory, roughly
     * magnitude times the decoded scale divided by 2048. The value is renormalized to a 6-bit
     * mantissa and an exponent, the mantissas are multiplied with rounding, and the summed
     * exponents set the shift. Example: value 4096 and scale 702 (the form of 1000) give mantissas
     * 32 and 62 and a shift of 7 + 10 - 13 = 4. The product is (1984 + 48) >> 4 = 127, so the
     * result is 2032.
     */
    private final int multiply(int value, int scale) {
        // A negative value's magnitude is cut to 13 bits; a positive one is used whole.
        int magnitude =
                value > 0
                ? value
                : -value & 8191;
        int exponent = bitLength(magnitude) - 6;
        int mantissa;
        if (magnitude == 0) {
            mantissa = 32;
        } else {
            if (exponent >= 0) {
                mantissa = magnitude >> exponent;
            } else {
                mantissa = magnitude << -exponent;
            }
        }
        int shift = exponent + (scale >> 6 & 0xf) - 13;
        int product = (mantissa * (scale & 0x3f) + 48) >> 4;
        int result;
        if (shift >= 0) {
            // Left shifts are cut to 15 bits, so large results wrap.
            result = (product << shift) & 32767;
        } else {
            result = product >> -shift;
        }
        // The sign follows the sign bits of the inputs, so a zero value takes the sign of the
        // scale.
        if ((value ^ scale) < 0) {
            return -result;
        }
        return result;
    }

    /**
     * Adapts the coder after each sample. It checks for a transition, moves stepSize and
     * slowStepSize, and adapts the pole and zero coefficients. It pushes dq, reconstructed and
     * sign into their histories, then sets limitFlag, the averages and gainState. prevStep is the
     * step2 used for coding, nextStep and flags are table entries for the code, difference is dq,
     * and partialSignal is the quantized difference plus half of zeroSum; prediction is not read.
     */
    private final void updateState(int prediction, int prevStep, int nextStep, int flags, int difference,
            int reconstructed, int partialSignal) {
        boolean negative = partialSignal < 0;
        int pole2 = 0;
        // difference carries its sign as a -32768 offset, so its low 15 bits are the magnitude.
        int magnitude = difference & 32767;
        // The threshold is three quarters of a value rebuilt from slowStepSize, with the exponent
        // taken from bits 15 and up and the mantissa being 32 plus bits 10..14. At reset, 34816
        // gives exponent 1 and mantissa 34, so 68 and a threshold of (68 + 34) >> 1 = 51.
        // Exponents above 9 cap the value at 31744.
        short exponent = (short) (slowStepSize >> 15);
        short scaled = (short) (32 + (slowStepSize >> 10 & 31) << exponent);
        short limited;
        if (exponent > 9) {
            limited = 31744;
        } else {
            limited = scaled;
        }
        short threshold = (short) (limited + (limited >> 1) >> 1);
        boolean transition;
        // A transition needs limitFlag from the previous update and a dq magnitude above the
        // threshold.
        if (limitFlag == 0) {
            transition = false;
        } else if (magnitude > threshold) {
            transition = true;
        } else {
            transition = false;
        }
        // Example: prevStep 544 and nextStep 35904 give 544 + (35360 >> 5) = 1649.
        stepSize = prevStep + (nextStep - prevStep >> 5);
        if (stepSize < 544) {
            stepSize = 544;
        } else if (stepSize > 5120) {
            stepSize = 5120;
        }
        slowStepSize += stepSize + (-slowStepSize >> 6);
        // A transition zeroes all eight coefficients and skips their adaptation.
        if (transition) {
            fPredictor[0] = 0;
            fPredictor[1] = 0;
            bandPredictors[0] = 0;
            bandPredictors[1] = 0;
            bandPredictors[2] = 0;
            bandPredictors[3] = 0;
            bandPredictors[4] = 0;
            bandPredictors[5] = 0;
        } else {
            boolean signDiffers = negative ^ signHistory[0] != 0;
            // pole2 leaks 1/128 on every update without a transition, even when partialSignal is
            // 0.
            pole2 = fPredictor[1] - (fPredictor[1] >> 7);
            // With a nonzero partial signal, pole2 first moves by pole1 >> 5, capped at -256 or
            // +255 once |pole1| exceeds 8191. It then moves 128 up when the sign matches the one
            // from two samples back, and 128 down when it differs. The clamp values keep it within
            // -12288..12288.
            if (partialSignal != 0) {
                int pole1;
                if (signDiffers) {
                    pole1 = fPredictor[0];
                } else {
                    pole1 = -fPredictor[0];
                }
                if (pole1 < -8191) {
                    pole2 -= 256;
                } else if (pole1 > 8191) {
                    pole2 += 255;
                } else {
                    pole2 += pole1 >> 5;
                }
                boolean signDiffers2 = negative ^ signHistory[1] != 0;
                if (signDiffers2) {
                    if (pole2 <= -12160) {
                        pole2 = -12288;
                    } else if (pole2 >= 12416) {
                        pole2 = 12288;
                    } else {
                        pole2 -= 128;
                    }
                } else if (pole2 <= -12416) {
                    pole2 = -12288;
                } else if (pole2 >= 12160) {
                    pole2 = 12288;
                } else {
                    pole2 += 128;
                }
            }
            fPredictor[1] = pole2;
            fPredictor[0] -= fPredictor[0] >> 8;
            if (partialSignal != 0) {
                if (!signDiffers) {
                    fPredictor[0] += 192;
                } else {
                    fPredictor[0] -= 192;
                }
            }
            // The bound narrows as pole2 rises: pole2 0 allows plus or minus 15360, but pole2
            // 12288 allows only 3072.
            short poleLimit = (short) (15360 - pole2);
            if (fPredictor[0] < -poleLimit) {
                fPredictor[0] = -poleLimit;
            } else if (fPredictor[0] > poleLimit) {
                fPredictor[0] = poleLimit;
            }
            // This reads differenceHistory before the shift below, so entry band is the dq from
            // band + 1 samples ago. A zero-magnitude dq only leaks.
            for (int band = 0; band < 6; band++) {
                bandPredictors[band] -= bandPredictors[band] >> 8;
                if ((difference & 32767) != 0) {
                    if ((difference ^ differenceHistory[band]) >= 0) {
                        bandPredictors[band] += 128;
                    } else {
                        bandPredictors[band] -= 128;
                    }
                }
            }
        }
        // Example: magnitude 300 has 9 bits and mantissa 300 << 6 >> 9 = 37, so it is stored as
        // 613, or as 613 - 1024 = -411 for a negative dq. A zero magnitude stores 32, or 64544
        // (-992 as a short) when negative.
        for (int pos = 5; pos > 0; pos--) {
            differenceHistory[pos] = differenceHistory[pos - 1];
        }
        if (magnitude == 0) {
            differenceHistory[0] = (short) (difference >= 0 ? 32 : 64544);
        } else {
            int bits = bitLength(magnitude);
            differenceHistory[0]
                    = (short) (difference >= 0
                    ? (bits << 6) + (magnitude << 6 >> bits)
                    : (bits << 6) + (magnitude << 6 >> bits) - 1024);
        }
        // Reconstructed values at or below -32768 store -992, the same form as a negative zero.
        outputHistory[1] = outputHistory[0];
        if (reconstructed == 0) {
            outputHistory[0] = 32;
        } else if (reconstructed > 0) {
            int bits = bitLength(reconstructed);
            outputHistory[0] = (bits << 6) + (reconstructed << 6 >> bits);
        } else if (reconstructed > -32768L) {
            int negValue = -reconstructed;
            int bits = bitLength(negValue);
            outputHistory[0] = (bits << 6) + (negValue << 6 >> bits) - 1024;
        } else {
            outputHistory[0] = (short) 64544;
        }
        signHistory[1] = signHistory[0];
        signHistory[0] = negative ? 1 : 0;
        // limitFlag is set only when no transition occurred and pole2 ended below -11776.
        if (transition || pole2 >= -11776) {
            limitFlag = 0;
        } else {
            limitFlag = 1;
        }
        shortTerm += flags - shortTerm >> 5;
        longTerm += (flags << 2) - longTerm >> 7;
        // diff is the gap between four times the fast average and the slow one.
        int diff;
        if ((diff = (shortTerm << 2) - longTerm) < 0) {
            diff = -diff;
        }
        // gainState of 256 or more makes encodeSample use stepSize alone. It rises toward 512 when
        // prevStep is below 1536, limitFlag is set, or the averages differ by at least longTerm /
        // 8; otherwise it decays toward 0.
        if (transition) {
            gainState = 256;
        } else if (prevStep < 1536) {
            gainState += 512 - gainState >> 4;
        } else if (limitFlag == 1) {
            gainState += 512 - gainState >> 4;
        } else if (diff >= longTerm >> 3) {
            gainState += 512 - gainState >> 4;
        } else {
            gainState += -gainState >> 4;
        }
    }

    /**
     * Codes one 16-bit sample as 4 bits. The input is scaled down by 4 and predicted from six zero
     * terms on past dq values plus two pole terms on past reconstructed values. The difference is
     * compared in the log domain with an adaptive step. The chosen code yields dq, which is added
     * back to the prediction to form the reconstructed sample, and updateState adapts from both.
     * Returns 1..15.
     */
    private final int encodeSample(int value) {
        int scaledInput = value >> 2;
        int zeroSum = multiply(bandPredictors[0] >> 2, differenceHistory[0]);
        for (int band = 1; band < 6; band++) {
            zeroSum += multiply(bandPredictors[band] >> 2, differenceHistory[band]);
        }
        // The whole sum is halved, since >> binds after +.
        int sample
                = zeroSum + multiply(fPredictor[1] >> 2, outputHistory[1])
                + multiply(fPredictor[0] >> 2, outputHistory[0]) >> 1;
        int diff = scaledInput - sample;
        int step2;
        int work;
        // Blends slowStepSize >> 6 toward stepSize by gainState / 4 out of 64, so gainState 128
        // lands halfway.
        if (gainState >= 256) {
            step2 = stepSize;
        } else {
            work = slowStepSize >> 6;
            int delta = stepSize - work;
            int weight = gainState >> 2;
            if (delta > 0) {
                // For a negative delta the + 63 rounds toward zero, so the blend moves the same
                // distance in either direction.
                step2 = work + (delta * weight >> 6);
            } else if (delta < 0) {
                step2 = work + (delta * weight + 63 >> 6);
            } else {
                step2 = work;
            }
        }
        // Takes |diff| into log form: the bit length of |diff| >> 1 times 128, plus 7 fraction
        // bits, minus step2 >> 2. Example: |diff| 300 gives 8 * 128 + 22 = 1046. With step2 4000
        // that is 1046 - 1000 = 46, which meets only the first threshold, so the index is 1.
        work = diff < 0 ? -diff : diff;
        int logDiff = bitLength(work >> 1);
        work = (logDiff << 7) + (work << 7 >> logDiff & 127);
        logDiff = work - (step2 >> 2);
        int index;
        for (index = 0;
                index < 7 && logDiff >= QUANT_THRESHOLDS[index];
                index++) {
        }
        // Negative differences map indexes 0..7 to codes 15..8, and a positive index 0 becomes 15,
        // so code 0 is never produced.
        if (diff < 0) {
            index = 15 - index;
        } else if (index == 0) {
            index = 15;
        }
        int negativeCode = index & 8;
        // Reverses the log step: the level plus step2 >> 2 gives bits 7..10 as the exponent and
        // the low 7 bits as the fraction of a mantissa from 128 to 255. Continuing the example,
        // code 1 gives 4 + 1000 = 1004, exponent 7 and mantissa 236, so dq = 236 << 7 >> 7 = 236.
        work = QUANT_LEVELS_A[index] + (step2 >> 2);
        int dq;
        // A negative level means zero magnitude; negative codes still carry the -32768 marker.
        if (work < 0) {
            dq = negativeCode != 0 ? -32768 : 0;
        } else {
            int mantissa = 128 + (work & 127);
            dq = mantissa << 7 >> 14 - (work >> 7 & 15);
            if (negativeCode != 0) {
                dq -= 32768;
            }
        }
        int reconstructed;
        if (dq < 0) {
            // The low 14 bits of a negative dq are its magnitude here.
            reconstructed = sample - (dq & 16383);
        } else {
            reconstructed = sample + dq;
        }
        int nextStep = QUANT_LEVELS_B[index];
        int flags = QUANT_OFFSETS[index];
        // The last argument is reconstructed minus sample (the quantized difference) plus half of
        // zeroSum.
        updateState(sample, step2, nextStep, flags, dq, reconstructed, reconstructed + (zeroSum >> 1) - sample);
        return index & 15;
    }

    /**
     * Consumes input in pairs and writes count / 2 bytes into Mp3Panel.outputBuffers[slot],
     * first sample in the low nibble. count must be even, or input[count] is read. Predictor state
     * carries over between calls.
     */
    public final void encodeSamples(short[] input, int slot, int outputIndex, int count) {
        int outIndex = outputIndex;
        for (int pos = 0; pos < count; pos += 2) {
            int lo = encodeSample(input[pos]);
            int hi = encodeSample(input[pos + 1]);
            // Example: codes 3 then 12 pack into the byte 0xC3.
            Mp3Panel.outputBuffers[slot][outIndex] = (byte) (hi << 4 | lo & 15);
            outIndex++;
        }
    }

}
