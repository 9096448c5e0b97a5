package barcode;

import a1.b_2;
import a1.g_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import u0.e_2;
import u0.m_2;
import u0.q_2;
import u0.u_2;

import x1.c_2;
import x1.f_2;

public final class MultiBarcodeReader extends c_2 {
  public static final g_2[] EMPTY_RESULTS = new g_2[0];
  public MultiBarcodeReader(b_2 image) {
    super(image);
  }
  /**
   * Throws when no regions are detected. When regions exist but none decode, returns the empty
   * array instead.
   */
  public g_2[] decodeMultiple(Map<e_2,?> hints) throws m_2 {
    // hints may be null. Then no callback reaches the detector.
    u_2 resultPointCallback = hints == null ? null :
        (u_2) hints.get(e_2.NEED_RESULT_POINT_CALLBACK);
    FinderDetector detector = new FinderDetector(a, resultPointCallback);
    f_2[] barcodeCoordinates = detector.detect(hints);
    if (barcodeCoordinates.length == 0){
      throw m_2.a();
    }
    Collection<g_2> results = new ArrayList<>();
    for (f_2 detectorResult : barcodeCoordinates) {
      try{
        // A q_2 from one region is caught, so the remaining regions are still tried.
        g_2 result = j(detectorResult);
        results.add(result);
      }catch(q_2 re) {
        // patterns that cannot be processed are skipped
      }
    }
    if (results.isEmpty()) {
      return EMPTY_RESULTS;
    } else {
      return results.toArray(new g_2[results.size()]);
    }
  }
}
