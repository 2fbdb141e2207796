/*
 * Converts between ADPCM bytes and 16-bit PCM through a native library, and removes narrow
 * frequency bands from decoded PCM with windowed-sinc FIR filters. decode copies an AdpcmState
 * into the static valprev and index fields, calls the native decoder, then copies those fields
 * back into the state. Both coder entry points are synchronized on the class, which serializes
 * access to those shared fields. filterFrequency reads little-endian samples and scales them to
 * doubles. It then runs three cascaded bandstop convolutions, built at class load from
 * createBandstop and windowHamming, and writes the result back as clamped little-endian shorts.
 */
package de.melrato.sbm;

import android.content.Context;

import de.ralnonor.supportlibrary.log.NLog;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * ADPCM encoder/decoder backed by the native audio library, plus FIR filter helpers.
 */
public class Adpcm {
    private static final String TAG = Adpcm.class.getSimpleName(); 

    /**
     * Adpcm state includes the previous value and index of the coder
     */
    public static class AdpcmState {
        int valprev = 0; /* Previous output value */
        int index = 0; /* Step index of the coder */
    }

    // Last state handed to the native decoder
    public static int valprev = 0;
    public static int index = 0;

    /**
     * Filter order for the 1 kHz notch; createBandstop returns order + 1 taps, so filter1kHz has
     * 95 coefficients.
     */
    final static int filterLength = 94;

    /**
     * Built once at class load for a stop band of 895 to 1105 Hz, then Hamming-windowed in place.
     * Because 8000 is passed as fs, the cutoffs become 895/8000 and 1105/8000 inside createLowpass
     * and createHighpass.
     */
    final static double[] filter1kHz = windowHamming(createBandstop(filterLength,
            1000 - 105, 1000 + 105, 16000 / 2));

    /**
     * Order 86 gives 87 taps for the 1895 to 2105 Hz band; applyFirBandStopFilter uses the filters
     * in the order 1 kHz, 2 kHz, 3 kHz.
     */
    final static double[] filter2kHz = windowHamming(createBandstop(86,
            2000 - 105, 2000 + 105, 16000 / 2));

    /**
     * Order 78 gives 79 taps for the 2895 to 3105 Hz band.
     */
    final static double[] filter3kHz = windowHamming(createBandstop(78,
            3000 - 105, 3000 + 105, 16000 / 2));

    final static double[] filterCoef161 = { 
            -0, -0.000106, 0, 0.000366, 0.000732, 0.000681, -0, -0.001034, -0.001722, -0.001402, 0.0, 0.001752, 0.002702, 0.002051, -0, -0.002258,
            -0.003275, -0.002336, 0, 0.002249, 0.003018, 0.001967, 0, -0.001472, -0.001615, -0.000757, 0, -0.000168, -0.000992, -0.001275, -0,
            0.002520, 0.004488, 0.003837, -0, -0.005146, -0.008158, -0.006353, 0, 0.007355, 0.010954, 0.008044, -0, -0.008313, -0.011679, -0.008064,
            -0, 0.007213, 0.009250, 0.005697, -0, -0.003480, -0.002977, -0.000555, 0, -0.003050, -0.007198, -0.007274, 0, 0.012019, 0.020576, 0.017160,
            -0, -0.022543, -0.035738, -0.027993, -0, 0.033323, 0.050746, 0.038341, -0, -0.042862, -0.063471, -0.046712, 0, 0.049742, 0.071999, 0.051832,
            -0, -0.052899, 0.925000, 
            -0.052899, -0, 0.051832, 0.071999, 0.049742, 0, -0.046712, -0.063471, -0.042862, -0, 0.038341, 0.050746, 0.033323, -0, -0.027993, -0.035738,
            -0.022543, -0, 0.017160, 0.020576, 0.012019, 0, -0.007274, -0.007198, -0.003050, 0, -0.000555, -0.002977, -0.003480, -0, 0.005697, 0.009250,
            0.007213, -0, -0.008064, -0.011679, -0.008313, -0, 0.008044, 0.010954, 0.007355, 0, -0.006353, -0.008158, -0.005146, -0, 0.003837, 0.004488,
            0.002520, -0, -0.001275, -0.000992, -0.000168, 0, -0.000757, -0.001615, -0.001472, 0, 0.001967, 0.003018, 0.002249, 0, -0.002336, -0.003275,
            -0.002258, -0, 0.002051, 0.002702, 0.001752, 0, -0.001402, -0.001722, -0.001034, -0, 0.000681, 0.000732, 0.000366, 0, -0.000106, -0 };

    final static double[] filterCoef57 = { -0.000526, -0.000117, 0, -0.000871, -0.002333, -0.002645, 0, 0.005338, 0.009975, 0.009016, -0, -0.013647,
            -0.023027, -0.019099, -0, 0.025134, 0.039981, 0.031425, -0, -0.037577, -0.057233, -0.043170, 0, 0.047794, 0.070185, 0.051095, -0,
            -0.052815, 0.925, -0.052815, -0, 0.051095, 0.070185, 0.047794, 0, -0.043170, -0.057233, -0.037577, -0, 0.031425, 0.039981,
            0.025134, -0, -0.019099, -0.023027, -0.013647, -0, 0.009016, 0.009975, 0.005338, 0, -0.002645, -0.002333, -0.000871, 0, -0.000117,
            -0.000526 };

    final static double[] filterCoef127HighPass = { 7.3e-05, -0.000133, 0.000118, -0, -0.000175, 0.000296, -0.000247, -0, 0.000335, -0.000546,
            0.000442, 0, -0.000571, 0.00091, -0.000723, -0, 0.000901, -0.001417, 0.00111, -0, -0.001352, 0.002102, -0.001631, -0, 0.001951,
            -0.003009, 0.002317, -0, -0.002736, 0.004196, -0.003214, -0, 0.003759, -0.005743, 0.004383, -0, -0.005098, 0.007772, -0.005923,
            -0, 0.00688, -0.010491, 0.008003, -0, -0.009337, 0.014289, -0.010952, -0, 0.012952, -0.020005, 0.015508, -0, -0.018914, 0.02983,
            -0.023729, -0, 0.03115, -0.05183, 0.044294, -0, -0.074591, 0.158744, -0.224934, 0.25, -0.224934, 0.158744, -0.074591, -0, 0.044294,
            -0.05183, 0.03115, -0, -0.023729, 0.02983, -0.018914, -0, 0.015508, -0.020005, 0.012952, -0, -0.010952, 0.014289, -0.009337, -0,
            0.008003, -0.010491, 0.00688, -0, -0.005923, 0.007772, -0.005098, -0, 0.004383, -0.005743, 0.003759, -0, -0.003214, 0.004196,
            -0.002736, -0, 0.002317, -0.003009, 0.001951, -0, -0.001631, 0.002102, -0.001352, -0, 0.00111, -0.001417, 0.000901, -0, -0.000723,
            0.00091, -0.000571, 0, 0.000442, -0.000546, 0.000335, -0, -0.000247, 0.000296, -0.000175, -0, 0.000118, -0.000133, 7.3e-05 };

    /**
     * Adds a lowpass at fcl to a highpass at fch of the same order, so both arrays have order + 1
     * entries. The passbands below fcl and above fch combine, while the gap between them is
     * attenuated. The returned array is the lowpass array changed in place, and it is not windowed
     * here.
     */
    public static double[] createBandstop(int order, double fcl, double fch, double fs) {
        double[] fir = createLowpass(order, fcl, fs);
        double[] firhp = createHighpass(order, fch, fs);
        // add the highpass response to the lowpass response
        for (int i = 0; i < fir.length; i++) {
            fir[i] += firhp[i];
        }
        return fir;
    }

    /**
     * Create a BANDPASS filter as the complement of the bandstop filter
     */
    public static double[] createBandpass(int order, double fcl, double fch, double fs) {
        double[] fir = createBandstop(order, fcl, fch, fs);

        // Center index of the order + 1 taps; for an even order such as 94 this is 47, the middle
        // of 95 taps.
        int d = order >> 1;

        for (int i = 0; i < fir.length; i++) {
            // Subtracting from a unit impulse at the center inverts the response, so bandstop
            // gains near 1 become near 0 and the notch becomes the passband.
            fir[i] = (i == d ? 1 : 0) - fir[i];
        }
        return fir;
    }

    /**
     * Create a HIGHPASS filter
     */
    public static double[] createHighpass(int order, double fc, double fs) {
        double fracfc = fc / fs;
        double[] fir = new double[order + 1];
        // m = 2 * fc / fs scales the kernel, e.g. fc 1105 and fs 8000 give m = 0.27625.
        final double m = 2 * fracfc;

        int d = order >> 1;

        for (int i = 0; i < fir.length; i++) {
            // A unit impulse at the center minus the lowpass kernel gives the highpass; for an
            // even order the center tap is 1 - m.
            fir[i] = (i == d ? 1 : 0) - sinc((i - d) * m) * m;
        }
        return fir;
    }

    /**
     * Create a LOWPASS filter
     */
    public static double[] createLowpass(int order, double fc, double fs) {
        double fracfc = fc / fs;
        double[] fir = new double[order + 1];
        final double m = 2 * fracfc;

        int d = order >> 1;

        for (int i = 0; i < fir.length; i++) {
            // Windowed-sinc lowpass m * sinc(m * (i - d)), symmetric about index d; the center tap
            // equals m because sinc(0) is 1.
            fir[i] = sinc((i - d) * m) * m;
        }
        return fir;
    }

    public static double sinc(double x) {
        double y = 1;
        // x == 0 is handled apart to avoid 0/0; the limit of sin(pi x)/(pi x) there is 1.
        if (x != 0) {
            double xx = Math.PI * x;
            y = Math.sin(xx) / xx;
        }
        return y;
    }

    /**
     * Applies the weights 0.54 - 0.46 cos(2 pi i / (n - 1)) in place and returns the same array,
     * so the caller's input is altered. The end taps are scaled by 0.08 and, for odd lengths, the
     * center tap by 1.0.
     */
    public static double[] windowHamming(double[] fir) {
        int m = fir.length - 1;
        for (int i = 0; i < fir.length; i++) {
            fir[i] *= 0.54 - 0.46 * Math.cos(2 * Math.PI * i / m);
        }
        return fir;
    }

    /**
     * Chooses which weights createWindow computes.
     */
    private enum WindowType {
        RECTANGULAR, BARTLETT, HANNING, HAMMING, BLACKMAN
    }

    /**
     * Convert two bytes Big-Endian to short
     */
    public static short byte2short(byte[] buf, int bofs) {
        short ret = 0;
        int cnt = 16;

        // Reads bofs as the high byte and bofs + 1 as the low byte: 0x12, 0x34 gives 0x1234, and
        // 0xFF, 0x80 gives 0xFF80, which is -128 as a short.
        for (int i = 0; i < 2; i++) {
            cnt -= 8;
            int val = buf[bofs + i];
            // Adding 256 undoes sign extension; otherwise a low byte such as 0x80 would set every
            // upper bit of the result.
            if (val < 0) {
                val += 256;
            }
            ret |= val << cnt;
        }
        return ret;
    }


	/**
	 * Logs every byte as a signed decimal followed by a colon, e.g. the bytes 1 and -1 become
	 * 1:-1:.
	 */
	public static void printBuffer(String s, byte[] buffer) {

        StringBuilder r = new StringBuilder();
        for (int i = 0; i < buffer.length; i++) {
            r.append(buffer[i] + ":");
        }
        NLog.d(TAG, s + "->buffer:" + r.toString());
    }
    /**
     * Convert short to two bytes Big-Endian
     */
    public static void short2byte(short ival, byte[] buf, int bofs) {
        int cnt = 16;

        for (int i = 0; i < 2; i++) {
            cnt -= 8;
            // Writes the high byte at bofs and the low byte at bofs + 1, the inverse of
            // byte2short; the mask keeps the eight bits each byte needs.
            buf[bofs + i] = (byte) ((ival >> cnt) & 0xFF);
        }
    }

    /**
     * Allocates four output bytes per input byte. The values copied back into state come from the
     * static fields, not from the decodeNative arguments, which Java passes by value. The context
     * is not used.
     */
    public static synchronized byte[] decode(AdpcmState state, byte[] input, int len, Context context) {
        valprev = state.valprev;
        index = state.index;
        byte[] decoded = new byte[len * 4];
        decodeNative(input, len, decoded, valprev, index);
        state.valprev = valprev;
        state.index = index;
        return decoded;
    }


    /**
     * Filter out the noise frequencies
     */
    public static byte[] filterFrequency(byte[] outBuf) {
        return filterFrequency(outBuf, 1.0);
    }

    /**
     * postGain scales the filtered signal before conversion back to shorts, e.g. 0.5 halves the
     * level; results outside the short range are clamped, not wrapped.
     */
    public static byte[] filterFrequency(byte[] outBuf, double postGain) {

        // Get samples
        short[] ilBuff = new short[outBuf.length / 2];
        // The sample count is length / 2, so a trailing odd byte is ignored and the returned
        // buffer is one byte shorter than the input.
        ByteBuffer.wrap(outBuf).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(ilBuff);
        
        // Convert samples to double values (between -1.0 and 1.0)
        double[] dBuff = new double[ilBuff.length];
        for (int i = 0; i < ilBuff.length; i++) {
            double dBuffVal = ilBuff[i];
            // Dividing by 32767 maps -32768 to about -1.00003, which the clamp below pulls back to
            // -1.0.
            dBuffVal /= Short.MAX_VALUE;
            if (dBuffVal > 1.0) {
                dBuffVal = 1.0;
            } else if (dBuffVal < -1.0) {
                dBuffVal = -1.0;
            }
            dBuff[i] = dBuffVal;
        }
        
        // Apply the band stop filter
        double[] outBuf2 = applyFirBandStopFilter(dBuff);

        // Done, convert samples back to bytes
        short[] ilBuffFiltered = new short[outBuf2.length];
        byte[] retBuffFiltered = new byte[ilBuffFiltered.length * 2];
        for (int i = 0; i < outBuf2.length; i++) {
            double outBuf2Val = outBuf2[i]; 
            outBuf2Val *= postGain;
            // rint rounds halves to the even neighbour before the clamp, so 0.5 of a step becomes
            // 0 and 1.5 becomes 2.
            outBuf2Val = Math.rint(outBuf2Val * Short.MAX_VALUE);
            if (outBuf2Val > Short.MAX_VALUE) {
                outBuf2Val = Short.MAX_VALUE;
            }
            if (outBuf2Val < Short.MIN_VALUE) {
                outBuf2Val = Short.MIN_VALUE;
            }
            ilBuffFiltered[i] = (short)outBuf2Val;
        }
        // Put in the buffer
        ByteBuffer.wrap(retBuffFiltered).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(ilBuffFiltered);
        return retBuffFiltered;
    }


    /**
     * Each convolution returns a new array of the input length, so the three notches apply in
     * series and the caller's array is not changed.
     */
    private static double[] applyFirBandStopFilter(double[] signal) {
    signal = convolveFilter(signal, filter1kHz);
    signal = convolveFilter(signal, filter2kHz);
    signal = convolveFilter(signal, filter3kHz);

    return signal;
}


	/**
	 * Computes the full convolution into in.length + dim - 1 values, then keeps in.length of them
	 * starting at (dim - 1) / 2. For the 95-tap filter that offset is 47, so the center tap lines
	 * up with each input sample and the output is not delayed. Samples near the edges see zeros
	 * beyond the buffer, and an empty input gives an empty output.
	 */
	private static double[] convolveFilter(double[] in, double[] filterCoefficients) {
        final int dim = filterCoefficients.length;
        final int length = in.length;
        double[] out = new double[length];
        double[] output = new double[length + filterCoefficients.length - 1];
        
        
        
        for (int i = 0; i < in.length; i++) {
        	double inValue = in[i];
        	for (int j = 0; j < dim; j++) {
                output[i + j] += inValue * filterCoefficients[j];
            }
        }
        // keep the centered part with the length of the input
        int toCutOff = output.length - in.length;
        // Logs on every call, three times for each filterFrequency call.
        NLog.d(TAG, "toCutOff: " + toCutOff);
        System.arraycopy(output, toCutOff / 2, out, 0, output.length - toCutOff);
        return out;
    }

    /**
     * Scale the spectrum of the buffer with a bandstop response
     */
    private static double[] fftFilterFrequency(double[] audioBuffer) {
        // Builds N + 1 bandstop coefficients for 850 to 1150 Hz with fs 8000, where N is the
        // buffer length; below, only indices up to fftSize - 2 and the last one are read.
        double[] filterCoefficients = windowHamming(createBandstop(audioBuffer.length, 850, 1150, 8000));
        int fftSize = audioBuffer.length / 2;
        // The transform size is half the buffer length, so realForward and realInverse work only
        // on the first N / 2 values of fftValues.
        DoubleFFT_1D fft = new DoubleFFT_1D(fftSize);
        double[] fftValues = new double[audioBuffer.length];

        for (int i = 0; i < audioBuffer.length; i++) {
            fftValues[i] = audioBuffer[i];
        }
        fft.realForward(fftValues);
        // In the packed real layout, index 2k holds the real part of bin k. Only real parts are
        // scaled, by the coefficient at bin - 1, and the imaginary parts at 2k + 1 stay unchanged.
        for (int bin = 1; bin < fftSize; bin++) {
            double binFrequency = bin * 8000.0f / fftSize;
            fftValues[bin * 2] = fftValues[bin * 2] * filterCoefficients[bin - 1];
        }
        // For an even transform size, index 1 holds the real value of the Nyquist bin, scaled here
        // by the last coefficient.
        fftValues[1] *= filterCoefficients[filterCoefficients.length - 1];
        // true scales the inverse by 1 / fftSize, so bins left unchanged give back their original
        // samples.
        fft.realInverse(fftValues, true);
        for (int i = 0; i < audioBuffer.length; i++) {
            audioBuffer[i] = fftValues[i];
        }
        return audioBuffer;
    }

    /**
     * Returns window_length taps, or logs an error and returns null when the length is even.
     */
    private static double[] create2TransSinc(int window_length, double Trans_freq1, double Trans_freq2, double Sample_freq) {
        // Creates an ideal sinc bandstop function from the two
        // transition frequencies and the sample frequency.
        // It has to be windowed before it is used for filtering.

        int n;
        double Normalized_Transition_Freq1, Normalized_Transition_Freq2;
        double[] CutoffFrequencyFunction = new double[window_length];

        Normalized_Transition_Freq1 = Trans_freq1 / Sample_freq;
        Normalized_Transition_Freq2 = Trans_freq2 / Sample_freq;

        double m_2;

        m_2 = 0.5 * (window_length - 1);

        // Only odd lengths pass. Then m_2 equals window_length / 2, so n - m_2 is never zero in
        // the loop, and the center tap is set directly.
        if (!((window_length / 2) * 2 == window_length)) {
            int OddEven = window_length / 2;
            // The center tap is 1 - 2 (f2 - f1), e.g. 895/8000 and 1105/8000 give 1 - 0.0525 =
            // 0.9475.
            CutoffFrequencyFunction[OddEven] = 1.0 - 2.0
                    * (Normalized_Transition_Freq2 - Normalized_Transition_Freq1);
            // After the swap Freq1 holds the upper and Freq2 the lower frequency, so each side tap
            // becomes the lower-cutoff sinc minus the upper-cutoff sinc.
            double tmp = Normalized_Transition_Freq1;
            Normalized_Transition_Freq1 = Normalized_Transition_Freq2;
            Normalized_Transition_Freq2 = tmp;

            for (n = 0; n < (window_length / 2); n++) {
                CutoffFrequencyFunction[n] = Math
                        .sin(2.0 * Math.PI * Normalized_Transition_Freq1 * (n - m_2))
                        / (Math.PI * (n - m_2));

                CutoffFrequencyFunction[n] = Math
                        .sin(2.0 * Math.PI * Normalized_Transition_Freq2 * (n - m_2))
                        / (Math.PI * (n - m_2))
                        - CutoffFrequencyFunction[n];
                // Mirroring keeps the taps symmetric; for length 5, n = 0 and 1 also fill indices
                // 4 and 3.
                CutoffFrequencyFunction[(window_length - n) - 1] = CutoffFrequencyFunction[n];
            }
            return CutoffFrequencyFunction;
        } else {
            NLog.e(TAG, "create2TransSinc: For band pass and band stop filters, window length must be odd\n");
            return null;
        }
    }

    private static double[] createWindow(double[] input_function, int window_length,
                                         WindowType window) {
        // Multiplies the input function by the window and returns
        // the result. Passing null as input_function returns the
        // window alone.

        double[] windowed_function = new double[window_length];

        double a0, a1, a2;
        int n, n2;
        double m;
        double tmp;

        // m is the last index, so the cosine windows reach their end values at n = 0 and n =
        // window_length - 1.
        m = window_length - 1;
        n2 = window_length / 2;

        switch (window) {
        case RECTANGULAR:
            for (n = 0; n < window_length; n++) {
                windowed_function[n] = 1;
            }
            break;

        case BARTLETT:
            // Each window computes its first half and mirrors it; for odd lengths the center index
            // is written twice with the same value.
            for (n = 0; n <= n2; n++) {
                tmp = 1.0 - 2.0 * Math.abs(n - m / 2.0) / m;
                windowed_function[n] = tmp;
                windowed_function[(window_length - n) - 1] = tmp;
            }
            break;

        case HANNING:
            a0 = 0.5;
            a1 = 0.5;

            for (n = 0; n <= n2; n++) {
                tmp = a0 - a1 * Math.cos(2.0 * Math.PI * n / m);
                windowed_function[n] = tmp;
                windowed_function[(window_length - n) - 1] = tmp;
            }
            break;

        case HAMMING:
            a0 = 0.54;
            a1 = 0.46;

            for (n = 0; n <= n2; n++) {
                tmp = a0 - a1 * Math.cos(2.0 * Math.PI * n / m);
                windowed_function[n] = tmp;
                windowed_function[(window_length - n) - 1] = tmp;
            }
            break;
        case BLACKMAN:
            a0 = 0.42;
            a1 = 0.5;
            a2 = 0.08;

            for (n = 0; n <= n2; n++) {
                // The Blackman weights come to 0.42 - 0.5 + 0.08 = 0 at both ends and 1.0 at the
                // center.
                tmp = a0 - a1 * Math.cos(2.0 * Math.PI * n / m) + a2 * Math.cos(4.0 * Math.PI * n / m);
                windowed_function[n] = tmp;
                windowed_function[(window_length - n) - 1] = tmp;
            }
            break;
        }

        // A non-null input_function must have at least window_length entries.
        if (input_function != null) {
            for (n = 0; n < window_length; n++) {
                windowed_function[n] *= input_function[n];
            }
        }
        return windowed_function;
    }

    /**
     * Logs index, frequency, magnitude, dB and phase for each bin of Window zero-padded to at
     * least 2048 points. The frequency step is SampleFreq / fft_length, e.g. 8000 / 2048 = 3.90625
     * Hz.
     */
    private static double[] outputFFT(double[] input, double[] Window, int Length, double SampleFreq) {
        // Logs the spectrum of the zero padded window

        int fft_length, i;
        double[] padded_data;
        double[] Save;

        // Lengths under 2048 are padded up to 2048; longer inputs keep their own length, so Window
        // must have at least Length entries.
        if (Length < 2048) {
            fft_length = 2048;
        } else {
            fft_length = Length;
        }
        int result_length = fft_length / 2 + 1;

        padded_data = new double[fft_length];
        Save = new double[result_length];
        DoubleFFT_1D fft = new DoubleFFT_1D(fft_length);

        // Pad input data with 0
        for (i = 0; i < Length; i++) {
            padded_data[i] = Window[i];
        }
        for (i = Length; i < fft_length; i++) {
            padded_data[i] = 0;
        }

        // Execute the FFT on the windowed function.
        fft.realForward(padded_data);

        for (i = 0; i < result_length; i++) {
            double freq = i * SampleFreq / fft_length;
            double mag = Math.sqrt(padded_data[i * 2] * padded_data[i * 2] + padded_data[i * 2 + 1]
                    * padded_data[i * 2 + 1]);
            // A zero magnitude gives negative infinity in dB.
            double magdB = 20.0 * Math.log10(mag);
            double phase = Math.atan2(padded_data[i * 2 + 1], padded_data[i * 2]);

            NLog.d(TAG + "outputFFT", String.format("%02d %f %f %f %f\n",
                            i, freq, mag, magdB, phase));
        }
        return Save;
    }

    /**
     * Encode number of samples to ADPCM nibbles with the native coder.
     * The state and the offsets are not used.
     *
     * @param input buffer containing the samples
     * @param len number of samples to be encoded
     * @param output buffer with encoded data
     */
    public static synchronized int encode(AdpcmState istate, byte[] input, int inp, int len, byte[] output, int outp,
            Context context) {
        // Hands the native coder the static rvalprev and rindex instead of istate, and reports len
        // as the number of samples handled.
        encodeNative(input, len, output, rvalprev, rindex);
        
        return len;
    }

    /**
     * Passed by value to encodeNative; this class never assigns them, unlike valprev and index,
     * which decode refreshes from its state.
     */
    public static int rvalprev = 0;
    public static int rindex = 0;

    private static synchronized native void encodeNative(byte[] input, int len, byte[] output, int valprev, int index);

    private static synchronized native void decodeNative(byte[] input, int len, byte[] output, int valprev, int index);

  
    /**
     * Streaming FIR filter whose state carries across calls. Each getOutputSample call pushes one
     * sample into a circular delay line and returns the dot product of the coefficients with the
     * most recent samples.
     */
    static class FIR {
    	
    	private double[] impulseResponse;
        private double[] delayLine;
        private int length;
        /**
         * Slot for the next input sample; it cycles through 0 to length - 1.
         */
        private int count = 0;

        FIR(double[] coefs) {
            length = coefs.length;

            // The coefficient array is stored by reference, so later changes to it alter the
            // filter.
            impulseResponse = coefs;
            delayLine = new double[length];
        }
    	
		double getOutputSample(double inputSample) {
			double result = 0;
			
			int offset = count;
            
			delayLine[offset] = inputSample;
			
			// walk the circular delay line backwards
			for (int i = 0; i < length; i++) {
				
            	// impulseResponse[0] pairs with the newest sample and each later coefficient with
            	// an older one; with length 3 and count 1 the slots read are 1, 0, 2.
            	result += impulseResponse[i] * delayLine[offset--];
            	if (offset < 0) {
            		offset = length - 1;
            	}
			}
            
            count++;
            // Wrapping makes the newest sample overwrite the oldest once the line is full.
            if (count >= length) {
            	count = 0;
            }
            
            return result;
		}
    }

    static {
        // Runs at class initialization, so the library is loaded before encodeNative or
        // decodeNative can be called.
        System.loadLibrary("native-audio-jni");
    }
}
