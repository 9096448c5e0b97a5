/*
 * Finds every group of three QR finder patterns in a binary image by extending ZXing's
 * FinderPatternFinder. detect scans sampled rows and counts runs of dark and light pixels. It
 * hands candidate runs to the inherited center checks, which collect possible centers in the
 * superclass. findTriplets groups those centers into threes with similar module sizes and a
 * square, right-angled layout. detect then wraps each group as a FinderPatternInfo for
 * MultiBarcodeReader.
 */
package barcode;

import com.google.zxing.common.BitMatrix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

import com.google.zxing.qrcode.detector.FinderPattern;
import com.google.zxing.qrcode.detector.FinderPatternFinder;
import com.google.zxing.qrcode.detector.FinderPatternInfo;

public final class FinderDetector extends FinderPatternFinder {
  public static final FinderPatternInfo[] EMPTY_RESULTS = new FinderPatternInfo[0];

  public static final float MODULE_SIZE_DIFF_LIMIT = 0.5f; //0.5px
  public static final float MODULE_SIZE_RATIO_LIMIT = 0.05f; //5%

  public static final float MIN_RATIO = 9.0f;
  public static final float MAX_RATIO = 180.0f;

  public FinderDetector(BitMatrix image) {
    super(image, null);
  }
  public FinderDetector(BitMatrix image, ResultPointCallback resultPointCallback) {
    super(image, resultPointCallback);
  }
  public FinderPatternInfo[] detect(Map<DecodeHintType,?> hints) throws NotFoundException {
    boolean tryHarder = hints != null && hints.containsKey(DecodeHintType.TRY_HARDER);
    boolean pureBarcode = hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE);

    BitMatrix image = getImage();
    int maxI = image.getHeight();
    int maxJ = image.getWidth();
    // The row step scales with image height: a 912-pixel-tall image gives 912 / 228 * 3 = 12, so
    // every twelfth row is scanned. Short images and TRY_HARDER fall back to a step of 3.
    int maxR = (int) (maxI / (float)(228) * (float)(3));
    if (maxR < 3 || tryHarder) maxR = 3;
    int[] stateCount = new int[5];
    for (int iSkip = maxR - 1; iSkip < maxI; iSkip += maxR) {
      stateCount[0] = 0;
      stateCount[1] = 0;
      stateCount[2] = 0;
      stateCount[3] = 0;
      stateCount[4] = 0;
      // currentState indexes stateCount. Even states count pixels where image.get is true, and odd
      // states count pixels where it is false.
      int currentState = 0;
      for (int j = 0; j < maxJ; j++) {
        if (image.get(j, iSkip)) {
          // A dark pixel after a light run closes that run, so the state advances to the next even
          // index before counting.
          if ((currentState & 1) == 1) {
            currentState++;
          }
          stateCount[currentState]++;
        } else {
          if ((currentState & 1) == 0) {
            if (currentState == 4) {
              if (foundPatternCross(stateCount)) {
                if (handlePossibleCenter(stateCount, iSkip, j, pureBarcode)) {
                  // handlePossibleCenter accepted this pattern, so the next one starts from empty counts.
                  stateCount[0] = 0;
                  stateCount[1] = 0;
                  stateCount[2] = 0;
                  stateCount[3] = 0;
                  stateCount[4] = 0;
                  currentState = 0;
                } else {
                  // The rejected runs may still end with the start of a real pattern. The last
                  // dark, light and dark runs become the first three, and the current light pixel
                  // starts run 3. For example, [2, 2, 6, 2, 2] becomes [6, 2, 2, 1, 0].
                  stateCount[0] = stateCount[2];
                  stateCount[1] = stateCount[3];
                  stateCount[2] = stateCount[4];
                  stateCount[3] = 1;
                  stateCount[4] = 0;
                  currentState = 3;
                }
              } else {
                stateCount[0] = stateCount[2];
                stateCount[1] = stateCount[3];
                stateCount[2] = stateCount[4];
                stateCount[3] = 1;
                stateCount[4] = 0;
                currentState = 3;
              }
            } else {
              // A light pixel after a dark run other than the fifth moves to the next odd state
              // and is counted there.
              stateCount[++currentState]++;
            }
          } else {
            stateCount[currentState]++;
          }
        }
      }
      // A pattern touching the right edge never sees a closing light pixel, so the runs left at
      // the end of the row are tested with the width as the column.
      if (foundPatternCross(stateCount)) {
        handlePossibleCenter(stateCount, iSkip, maxJ, pureBarcode);
      }
    }
    // findTriplets throws NotFoundException when fewer than three centers were found or no group
    // passes its checks, and that exception leaves detect.
    FinderPattern[][] triplets = findTriplets();
    Collection<FinderPatternInfo> results = new ArrayList<>();
    for (FinderPattern[] triplet : triplets) {
      ResultPoint.orderBestPatterns(triplet);
      FinderPatternInfo result = new FinderPatternInfo(triplet);
      results.add(result);
    }
    if (results.isEmpty()) {
      return EMPTY_RESULTS;
    }
    return results.toArray(new FinderPatternInfo[results.size()]);
  }
  public final FinderPattern[][] findTriplets() throws NotFoundException {
    List<FinderPattern> centers = getPossibleCenters();

    int size = centers.size();
    if (size < 3) {
      throw NotFoundException.getNotFoundInstance();
    }
    if (size == 3) {
      return new FinderPattern[][] {{
          centers.get(0),
          centers.get(1),
          centers.get(2)
      }};
    }
    // Sorting by descending module size lets the inner loops break at the first too-large gap, because later
    // centers differ even more.
    Collections.sort(centers, new ModuleSizeComparator());
    List<FinderPattern[]> results = new ArrayList<>();
    for (int i = 0; i < size - 2; i++) {
      FinderPattern a = centers.get(i);
      if (a == null) continue;
      for (int j = i + 1; j < size - 1; j++) {
        FinderPattern b = centers.get(j);
        if (b == null) continue;
        // Centers are sorted largest first, so a is at least b and the ratio is non-negative. For
        // sizes 20 and 18.9, the gap of 1.1 exceeds 0.5 and 1.1 / 18.9 is about 0.058, so the loop
        // stops.
        float ratio = (a.getEstimatedModuleSize() - b.getEstimatedModuleSize()) / Math.min(a.getEstimatedModuleSize(), b.getEstimatedModuleSize());
        // Two centers are rejected only when their gap exceeds 0.5 and also reaches 5%. For
        // example, module sizes of 10 and 10.4 still pair on the absolute test.
        if (Math.abs(a.getEstimatedModuleSize() - b.getEstimatedModuleSize()) > MODULE_SIZE_DIFF_LIMIT && ratio >= MODULE_SIZE_RATIO_LIMIT) {
          break;
        }
        for (int k = j + 1; k < size; k++) {
          FinderPattern c = centers.get(k);
          if (c == null) continue;
          ratio = (b.getEstimatedModuleSize() - c.getEstimatedModuleSize()) / Math.min(b.getEstimatedModuleSize(), c.getEstimatedModuleSize());
          if (Math.abs(b.getEstimatedModuleSize() - c.getEstimatedModuleSize()) > MODULE_SIZE_DIFF_LIMIT && ratio >= MODULE_SIZE_RATIO_LIMIT) {
            break;
          }
          FinderPattern[] points = {a,b,c};
          ResultPoint.orderBestPatterns(points);
          FinderPatternInfo detectorResult = new FinderPatternInfo(points);
          // After ordering, h and hp are the two sides meeting at the top-left corner, and w is
          // the diagonal between the other two corners.
          float h = ResultPoint.distance(detectorResult.getTopLeft(), detectorResult.getBottomLeft());
          float w = ResultPoint.distance(detectorResult.getTopRight(), detectorResult.getBottomLeft());
          float hp = ResultPoint.distance(detectorResult.getTopLeft(), detectorResult.getTopRight());
          // The sum of the two distances divided by twice a.getEstimatedModuleSize() must lie in [MIN_RATIO, MAX_RATIO].
          float moduleSize = (h + hp) / (a.getEstimatedModuleSize() * 2);
          if (moduleSize > MAX_RATIO || moduleSize < MIN_RATIO) {
            continue;
          }
          // Rejects triplets whose two sides differ by 10% or more of the shorter one, keeping
          // only near-square layouts.
          if (!(Math.abs((h - hp) / Math.min(h, hp)) >= 0.1f)) {
            // The diagonal must lie within 10% of the hypotenuse implied by the two sides, which
            // checks for a right angle. Sides of 210 imply about 297, so a measured diagonal of
            // 300 passes.
            float hSize = (float) Math.sqrt(hp * hp + h * h);
            if (!(Math.abs((w - hSize) / Math.min(w, hSize)) >= 0.1f)) {
              results.add(points);
            }
          }
        }
      }
    }
    if (results.isEmpty()) {
      throw NotFoundException.getNotFoundInstance();
    }
    FinderPattern[][] res = new FinderPattern[results.size()][];
    return results.toArray(res);
  }
  /**
   * Sorts centers with the largest module size first.
   */
  public static final class ModuleSizeComparator implements Comparator<FinderPattern>, Serializable {
    @Override
    public int compare(FinderPattern center1, FinderPattern center2) {
      // A larger center1 makes the difference negative and returns -1, placing it first. Equal
      // sizes return 0, so the stable sort keeps their relative order.
      double value = center2.getEstimatedModuleSize() - center1.getEstimatedModuleSize();
      return value < 0.0 ? -1 : value > 0.0 ? 1 : 0;
    }
  }
}
