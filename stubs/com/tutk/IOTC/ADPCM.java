/*
 * Stand-in replacement for the native camera SDK's ADPCM codec, not the real library. It is plain
 * IMA ADPCM at 4 bits a sample over 16-bit little-endian PCM, low nibble first, so 640 PCM bytes
 * (320 samples) become 160 ADPCM bytes and back. The static methods work on the app's shared
 * encoder and decoder state; the stand-in cameras use their own State objects.
 */
package com.tutk.IOTC;

public class ADPCM {

    private static final int[] STEPS = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552,
            1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484,
            7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385,
            24623, 27086, 29794, 32767
    };
    private static final int[] INDEX_SHIFT = {-1, -1, -1, -1, 2, 4, 6, 8};

    private static final State encoder = new State();
    private static final State decoder = new State();

    /**
     * Predicted sample and step index of one encoder or decoder.
     */
    public static class State {
        private int predicted;
        private int index;

        public void reset() {
            predicted = 0;
            index = 0;
        }

        /** Applies one 4-bit code to the state and returns the new predicted sample. */
        private int apply(int code) {
            int step = STEPS[index];
            int delta = step >> 3;
            if ((code & 4) != 0) delta += step;
            if ((code & 2) != 0) delta += step >> 1;
            if ((code & 1) != 0) delta += step >> 2;
            predicted += (code & 8) != 0 ? -delta : delta;
            predicted = Math.max(-32768, Math.min(32767, predicted));
            index = Math.max(0, Math.min(88, index + INDEX_SHIFT[code & 7]));
            return predicted;
        }

        private int encodeSample(int sample) {
            int step = STEPS[index];
            int diff = sample - predicted;
            int code = 0;
            if (diff < 0) {
                code = 8;
                diff = -diff;
            }
            if (diff >= step) {
                code |= 4;
                diff -= step;
            }
            if (diff >= step >> 1) {
                code |= 2;
                diff -= step >> 1;
            }
            if (diff >= step >> 2) {
                code |= 1;
            }
            apply(code);
            return code;
        }

        /** Encodes pcmLen bytes of PCM into pcmLen / 4 bytes of out; returns that count. */
        public int encode(byte[] pcm, int pcmLen, byte[] out) {
            int samples = pcmLen / 2;
            for (int i = 0; i < samples; i++) {
                int code = encodeSample((short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8)));
                if (i % 2 == 0) {
                    out[i / 2] = (byte) code;
                } else {
                    out[i / 2] |= (byte) (code << 4);
                }
            }
            return samples / 2;
        }

        /** Decodes inLen bytes of ADPCM into inLen * 4 bytes of PCM in out; returns that count. */
        public int decode(byte[] in, int inLen, byte[] out) {
            for (int i = 0; i < inLen; i++) {
                for (int n = 0; n < 2; n++) {
                    int sample = apply((in[i] >> (4 * n)) & 0x0F);
                    out[4 * i + 2 * n] = (byte) sample;
                    out[4 * i + 2 * n + 1] = (byte) (sample >> 8);
                }
            }
            return inLen * 4;
        }
    }

    public static void ResetADPCMDecoder() {
        decoder.reset();
    }

    public static int DecodeADPCM(byte[] in, int inLen, byte[] out) {
        return decoder.decode(in, inLen, out);
    }

    public static void ResetADPCMEncoder() {
        encoder.reset();
    }

    public static int EncodeADPCM(byte[] pcm, int pcmLen, byte[] out) {
        return encoder.encode(pcm, pcmLen, out);
    }
}
