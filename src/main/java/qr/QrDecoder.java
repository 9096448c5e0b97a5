/*
 * Decodes a grid of modules into text. BitMatrixParser reads the codewords, and the first 20 are
 * corrected as one Reed-Solomon block over the library's 64-element MaxiCode field. The low four
 * bits of the first codeword then pick the mode, which sets how the rest is split into two
 * interleaved blocks and corrected. The data codewords of both parts are then joined and passed to
 * DecodedBitStreamParser.
 */
package qr;

import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

import java.util.Map;

public final class QrDecoder {

    /**
     * MODE_BOTH takes every codeword of a block; MODE_ODD takes offsets 0, 2, 4… and MODE_EVEN
     * offsets 1, 3, 5…, counted from the block start.
     */
    public static final int MODE_BOTH = 0;

    public static final int MODE_ODD = 1;

    public static final int MODE_EVEN = 2;

    public final ReedSolomonDecoder decoder = new ReedSolomonDecoder(GenericGF.MAXICODE_FIELD_64);

    public DecoderResult decode(BitMatrix bits) throws ChecksumException, NotFoundException {
        return decodeWithHints(bits, null);
    }

    public DecoderResult decodeWithHints(BitMatrix bits, Map<DecodeHintType, ?> hints) throws NotFoundException, ChecksumException {

        BitMatrixParser parser = new BitMatrixParser(bits);

        byte[] codewords = parser.readCodewords();
        // The first block must be corrected before codewords[0] is read, since the mode is taken
        // from it.
        correctErrors(codewords, 0, 10, 10, MODE_BOTH);

        int ver = codewords[0] & 0x0f;
        byte[] originalBytes;

        // Only modes 2 to 5 are accepted; any other value is treated as no symbol found.
        switch (ver) {
            case 2:
            case 3:
            case 4:
                // 84 data and 40 error codewords from index 20, corrected as two halves of 42 data
                // and 20 error each; the buffer of 94 is the 10 primary data codewords plus these
                // 84.
                correctErrors(codewords, 20, 84, 40, MODE_ODD);
                correctErrors(codewords, 20, 84, 40, MODE_EVEN);
                originalBytes = new byte[94];
                break;
            case 5:
                // 68 data and 56 error codewords, giving halves of 34 and 28; 78 is 10 plus 68.
                correctErrors(codewords, 20, 68, 56, MODE_ODD);
                correctErrors(codewords, 20, 68, 56, MODE_EVEN);
                originalBytes = new byte[78];
                break;
            default:
                throw NotFoundException.getNotFoundInstance();
        }

        System.arraycopy(codewords, 0, originalBytes, 0, 10);
        // The primary error codewords at indexes 10 to 19 are skipped, and only the data codewords
        // starting at 20 follow the first 10.
        System.arraycopy(codewords, 20, originalBytes, 10, originalBytes.length - 10);

        return DecodedBitStreamParser.decode(originalBytes, ver);
    }

    /**
     * Copies the chosen codewords as unsigned values into a block of total/divisor entries, e.g.
     * 124 in MODE_ODD gives 62 entries, where offset 4 maps to entry 2. The decoder fixes the
     * block in place using ecCodewords/divisor check symbols and, if it cannot, the failure
     * becomes a ChecksumException. Only data positions are written back, so the error codewords
     * keep their read values.
     */
    public void correctErrors(byte[] codewordBytes, int start, int dataCodewords, int ecCodewords, int mode) throws ChecksumException {

        int total = dataCodewords + ecCodewords;
        int divisor = mode == MODE_BOTH ? 1 : 2;

        int[] codewordsInts = new int[total / divisor];
        for (int i = 0; i < total; i++) {
            if (mode == MODE_BOTH || i % 2 == mode - 1) {
                codewordsInts[i / divisor] = codewordBytes[i + start] & 0xFF;
            }
        }
        try {
            decoder.decode(codewordsInts, ecCodewords / divisor);
        } catch (ReedSolomonException ignored) {
            throw ChecksumException.getChecksumInstance();
        }
        for (int i = 0; i < dataCodewords; i++) {
            if (mode == MODE_BOTH || i % 2 == mode - 1) {
                codewordBytes[i + start] = (byte) codewordsInts[i / divisor];
            }
        }
    }
}
