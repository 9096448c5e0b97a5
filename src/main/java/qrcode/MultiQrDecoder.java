package qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.multi.MultipleBarcodeReader;
import com.google.zxing.multi.qrcode.detector.MultiDetector;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.decoder.QRCodeDecoderMetaData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Decodes every QR code found in one image, then merges any Structured Append chunks into an extra
 * result.
 */
public final class MultiQrDecoder
        extends QRCodeReader
        implements MultipleBarcodeReader {

  /**
   * These are zero-length, so one instance can be shared across calls.
   */
  public static final Result[] EMPTY_RESULTS = new Result[0];
  public static final ResultPoint[] EMPTY_POINTS = new ResultPoint[0];

  /**
   * Sort the chunks of a QR Code Structured Append sequence.
   *
   * @param results QR Code results that may be from Structured Append
   * @return The given list, unaltered, if no result is part of a sequence; otherwise a new list
   *         with all given results plus one Result whose raw bytes, byte segments and string
   *         contents, unparsed, are the sorted Structured Append chunks concatenated together
   */
  public static List<Result> processStructuredAppend(List<Result> results) {

    // If no results have Structured Append headers, return unaltered.
    boolean foundSA = false;
    // Scan first so that, without any chunk, the caller gets back the same list instance.
    for (Result result : results) {
      Map<ResultMetadataType, Object> metadata = result.getResultMetadata();
      if (metadata.containsKey(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE)) {
        foundSA = true;
        break;
      }
    }
    if (!foundSA) {
      return results;
    }

    // Make new list of results that we're going to return, which we may
    // Modify here
    List<Result> newResults = new ArrayList<>();

    // Make new list of Structured Append codes that we run across
    List<Result> saResults = new ArrayList<>();

    // All originals are kept in their order; the merged result is appended last.
    for (Result result : results) {
      newResults.add(result);

      // Keep every result, also add SA results to sa array
      Map<ResultMetadataType, Object> metadata = result.getResultMetadata();
      if (metadata.containsKey(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE)) {
        saResults.add(result);
      }
    }

    // Sort the list of structured append results
    Collections.sort(saResults, new StructuredAppendComparator());

    StringBuilder concatedText = new StringBuilder();
    int byteCount = 0;
    int segmentByteCount = 0;
    int byteOffset = 0;
    int segmentOffset = 0;
    // The first pass only sums lengths so both arrays can be allocated at their exact size.
    // Example: raw bytes of 10 and 14 give 24.
    for (Result result : saResults) {
      concatedText.append(result.getText());
      byteCount += result.getRawBytes().length;
      if (result.getResultMetadata().containsKey(ResultMetadataType.BYTE_SEGMENTS)) {
        // This cast assumes the value is an Iterable of byte arrays, as decodeMultiple stores a
        // List<byte[]>.
        Iterable<byte[]> segments = (Iterable<byte[]>)result.getResultMetadata().get(ResultMetadataType.BYTE_SEGMENTS);
        for (byte[] segment : segments) {
          segmentByteCount += segment.length;
        }
      }
    }

    byte[] newRawBytes = new byte[byteCount];
    byte[] newByteSegment = new byte[segmentByteCount];

    for (Result result : saResults) {
      System.arraycopy(result.getRawBytes(), 0, newRawBytes, byteOffset, result.getRawBytes().length);
      byteOffset += result.getRawBytes().length;
      if (result.getResultMetadata().containsKey(ResultMetadataType.BYTE_SEGMENTS)) {
        Iterable<byte[]> segments = (Iterable<byte[]>)result.getResultMetadata().get(ResultMetadataType.BYTE_SEGMENTS);
        for (byte[] segment : segments) {
          System.arraycopy(segment, 0, newByteSegment, segmentOffset, segment.length);
          segmentOffset += segment.length;
        }
      }
    }

    // The merged result has no points and no Structured Append metadata; every chunk's segments
    // are flattened into one array.
    Result newResult = new Result(concatedText.toString(), newRawBytes, EMPTY_POINTS,
      BarcodeFormat.QR_CODE);
    // The merged result gets byte segment metadata only when at least one byte was collected.
    if (newByteSegment.length > 0) {
      List<byte[]> byteSegmentList = new ArrayList<>();
      byteSegmentList.add(newByteSegment);
      newResult.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegmentList);
    }
    newResults.add(newResult);

    return newResults;
  }

  @Override
  public Result[] decodeMultiple(BinaryBitmap image) throws NotFoundException {
    return decodeMultiple(image, null);
  }

  @Override
  public Result[] decodeMultiple(BinaryBitmap image,
                                       Map<DecodeHintType,?> hints) throws NotFoundException {
    List<Result> results = new ArrayList<>();
    MultiDetector reader = new MultiDetector(image.getBlackMatrix());

    // A code that fails to decode is skipped, so one bad code does not lose the others.
    for (DetectorResult codeResult : reader.detectMulti(hints)) {
      try {
        DecoderResult decoderResult = getDecoder().decode(codeResult.getBits(), hints);
        ResultPoint[] points = codeResult.getPoints();

        // If the code was mirrored, correct the result points.
        if (decoderResult.getOther() instanceof QRCodeDecoderMetaData) {
          ((QRCodeDecoderMetaData)decoderResult.getOther()).applyMirroredCorrection(points);
        }

        Result result = new Result(decoderResult.getText(),
          decoderResult.getRawBytes(),
          points, BarcodeFormat.QR_CODE);
        List<byte[]> byteSegments = decoderResult.getByteSegments();
        if (byteSegments != null) {
          result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.getECLevel();
        if (ecLevel != null) {
          result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        if (decoderResult.hasStructuredAppend()) {
          result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE,
            decoderResult.getStructuredAppendSequenceNumber());
          result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_PARITY,
            decoderResult.getStructuredAppendParity());
        }
        results.add(result);
      } catch (ReaderException re) {
        // continue
      }
    }

    // With no decoded code, the shared empty array is returned, never null.
    if (results.isEmpty()) {
      return EMPTY_RESULTS;
    } else {
      results = processStructuredAppend(results);
      return results.toArray(new Result[results.size()]);
    }
  }

  /**
   * Orders by ascending sequence number. Only results carrying that metadata are passed in; a
   * missing key would throw NullPointerException on unboxing. Collections.sort is stable, so
   * duplicate numbers keep their scan order.
   */
  public static final class StructuredAppendComparator implements Comparator<Result>, Serializable {

    @Override
    public int compare(Result a, Result b) {
      // Order by sequence number
      int aNumber = (Integer) a.getResultMetadata().get(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE);
      int bNumber = (Integer) b.getResultMetadata().get(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE);
      // Comparing instead of subtracting cannot overflow.
      return aNumber < bNumber ? -1 : (aNumber > bNumber ? 1 : 0);
    }

  }

}
