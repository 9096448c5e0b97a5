package barcode;

import a1.b_2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import u0.m_2;
import u0.t_2;
import u0.u_2;

import x1.d_2;
import x1.e_2;
import x1.f_2;

public final class FinderDetector extends e_2 {
  public static final f_2[] EMPTY_RESULTS = new f_2[0];

  public static final float MODULE_SIZE_DIFF_LIMIT = 0.5f; //0.5px
  public static final float MODULE_SIZE_RATIO_LIMIT = 0.05f; //5%

  public static final float MIN_RATIO = 9.0f;
  public static final float MAX_RATIO = 180.0f;

  public FinderDetector(b_2 image) {
    super(image, null);
  }
  public FinderDetector(b_2 image, u_2 resultPointCallback) {
    super(image, resultPointCallback);
  }
  public f_2[] detect(Map<u0.e_2,?> hints) throws m_2 {
    boolean tryHarder = hints != null && hints.containsKey(u0.e_2.TRY_HARDER);
    boolean pureBarcode = hints != null && hints.containsKey(u0.e_2.PURE_BARCODE);

    b_2 image = a;
    int maxI = image.c;
    int maxJ = image.b;
    // Scans three rows per 228 of height, so height 760 gives a step of 10. The step is at least
    // 3, and exactly 3 under TRY_HARDER.
    int maxR = (int) (maxI / (float)(228) * (float)(3));
    if (maxR < 3 || tryHarder) maxR = 3;
    int[] stateCount = new int[5];
    // Reads every maxR-th row, starting at row maxR - 1.
    for (int iSkip = maxR - 1; iSkip < maxI; iSkip += maxR) {
      stateCount[0] = 0;
      stateCount[1] = 0;
      stateCount[2] = 0;
      stateCount[3] = 0;
      stateCount[4] = 0;
      // currentState indexes stateCount. Even states count pixels where image.d is true, and odd
      // states count pixels where it is false.
      int currentState = 0;
      for (int j = 0; j < maxJ; j++) {
        if (image.d(j, iSkip)) {
          // A true pixel after a false run moves on to the next even state.
          if ((currentState & 1) == 1) {
            currentState++;
          }
          stateCount[currentState]++;
        } else {
          if ((currentState & 1) == 0) {
            // After five runs the pattern is tested. On a miss, the last three counts shift down
            // and the scan resumes at state 3 with the current pixel counted, so no pixels are
            // reread.
            if (currentState == 4) {
              if (e_2.g(stateCount)) {
                if (k(stateCount, iSkip, j, pureBarcode)) {
                  // k accepted this pattern, so the next one starts from empty counts.
                  stateCount[0] = 0;
                  stateCount[1] = 0;
                  stateCount[2] = 0;
                  stateCount[3] = 0;
                  stateCount[4] = 0;
                  currentState = 0;
                } else {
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
              stateCount[++currentState]++;
            }
          } else {
            stateCount[currentState]++;
          }
        }
      }
      // A pattern that reaches the row's end is still tested, with j set to maxJ.
      if (e_2.g(stateCount)) {
        k(stateCount, iSkip, maxJ, pureBarcode);
      }
    }
    d_2[][] triplets = findTriplets();
    Collection<f_2> results = new ArrayList<>();
    for (d_2[] triplet : triplets) {
      t_2.e(triplet);
      f_2 result = new f_2(triplet);
      results.add(result);
    }
    if (results.isEmpty()) {
      return EMPTY_RESULTS;
    }
    return results.toArray(new f_2[results.size()]);
  }
  /**
   * Throws when there are fewer than three centers, or when no combination passes. Exactly three
   * centers are returned as they are, without the size or shape checks.
   */
  public final d_2[][] findTriplets() throws m_2 {
    List<d_2> centers = b;

    int size = centers.size();
    if (size < 3) {
      throw m_2.a();
    }
    if (size == 3) {
      return new d_2[][] {{
          centers.get(0),
          centers.get(1),
          centers.get(2)
      }};
    }
    // Sorting by descending c lets the inner loops break at the first too-large gap, because later
    // centers differ even more.
    Collections.sort(centers, new ModuleSizeComparator());
    List<d_2[]> results = new ArrayList<>();
    for (int i = 0; i < size - 2; i++) {
      d_2 a = centers.get(i);
      if (a == null) continue;
      for (int j = i + 1; j < size - 1; j++) {
        d_2 b = centers.get(j);
        if (b == null) continue;
        float ratio = (a.c - b.c) / Math.min(a.c, b.c);
        // Two centers are rejected only when their gap exceeds 0.5 and also reaches 5%. For
        // example, c values of 10 and 10.4 still pair on the absolute test.
        if (Math.abs(a.c - b.c) > MODULE_SIZE_DIFF_LIMIT && ratio >= MODULE_SIZE_RATIO_LIMIT) {
          break;
        }
        for (int k = j + 1; k < size; k++) {
          d_2 c = centers.get(k);
          if (c == null) continue;
          ratio = (b.c - c.c) / Math.min(b.c, c.c);
          if (Math.abs(b.c - c.c) > MODULE_SIZE_DIFF_LIMIT && ratio >= MODULE_SIZE_RATIO_LIMIT) {
            break;
          }
          d_2[] points = {a,b,c};
          t_2.e(points);
          f_2 detectorResult = new f_2(points);
          float h = t_2.b(detectorResult.b, detectorResult.a);
          float w = t_2.b(detectorResult.c, detectorResult.a);
          float hp = t_2.b(detectorResult.b, detectorResult.c);
          // The sum of the two distances divided by twice a.c must lie in [MIN_RATIO, MAX_RATIO].
          float moduleSize = (h + hp) / (a.c * 2);
          if (moduleSize > MAX_RATIO || moduleSize < MIN_RATIO) {
            continue;
          }
          // h and hp must be within 10% of each other, and w within 10% of sqrt(h² + hp²). For
          // example, h = hp = 100 expects w near 141.4.
          if (!(Math.abs((h - hp) / Math.min(h, hp)) >= 0.1f)) {
            float hSize = (float) Math.sqrt(hp * hp + h * h);
            if (!(Math.abs((w - hSize) / Math.min(w, hSize)) >= 0.1f)) {
              results.add(points);
            }
          }
        }
      }
    }
    if (results.isEmpty()) {
      throw m_2.a();
    }
    d_2[][] res = new d_2[results.size()][];
    return results.toArray(res);
  }
  /**
   * Sorts centers with the largest c first.
   */
  public static final class ModuleSizeComparator implements Comparator<d_2>, Serializable {
    @Override
    public int compare(d_2 center1, d_2 center2) {
      double value = center2.c - center1.c;
      return value < 0.0 ? -1 : value > 0.0 ? 1 : 0;
    }
  }
}
