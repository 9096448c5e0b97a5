/*
 * Locates every QR code region in a binary image. FinderDetector supplies candidate finder-pattern
 * triplets, and the inherited ZXing Detector logic turns each one into a DetectorResult. Regions
 * that fail processing are dropped, and an empty array comes back only when all of them fail.
 */
package barcode;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ReaderException;
import com.google.zxing.ResultPointCallback;

import com.google.zxing.qrcode.detector.Detector;
import com.google.zxing.qrcode.detector.FinderPatternInfo;

public final class MultiBarcodeReader extends Detector {
  public static final DetectorResult[] EMPTY_RESULTS = new DetectorResult[0];
  public MultiBarcodeReader(BitMatrix image) {
    super(image);
  }
  public DetectorResult[] decodeMultiple(Map<DecodeHintType,?> hints) throws NotFoundException {
    // The optional callback from the hints is handed to FinderDetector, so callers can observe
    // candidate points as they are found.
    ResultPointCallback resultPointCallback = hints == null ? null :
        (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
    FinderDetector detector = new FinderDetector(getImage(), resultPointCallback);
    FinderPatternInfo[] barcodeCoordinates = detector.detect(hints);
    // Having no triplets raises NotFoundException, while triplets that all fail processing return
    // the empty array instead, so callers must handle both outcomes.
    if (barcodeCoordinates.length == 0){
      throw NotFoundException.getNotFoundInstance();
    }
    Collection<DetectorResult> results = new ArrayList<>();
    for (FinderPatternInfo detectorResult : barcodeCoordinates) {
      try{
        // A ReaderException from one region is caught, so the remaining regions are still tried.
        DetectorResult result = processFinderPatternInfo(detectorResult);
        results.add(result);
      }catch(ReaderException re) {
        // patterns that cannot be processed are skipped
      }
    }
    if (results.isEmpty()) {
      return EMPTY_RESULTS;
    } else {
      return results.toArray(new DetectorResult[results.size()]);
    }
  }
}
