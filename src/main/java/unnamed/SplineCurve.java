/*
 * Fits a fixed-point cubic spline through up to seven points and samples it row by row into a
 * table, which drawRightBars and drawLeftBars draw as layered bars. computeSlopeFactors must run
 * first, because its reciprocals drive the tangent solve in computeTangents. computeCoefficients
 * runs that solve for xs and ys, giving four coefficients per segment. fillHistogram uses the ys
 * start values to find each row's segment and evaluates the xs cubic there, shifted by offset.
 * addPoint, removePoint and shiftOffset move the points, and recomputeTail refreshes only the
 * final xs segments.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SplineCurve {
  /**
   * Capacity is seven points; addPoint past that throws an index exception.
   */
  public int[] xs = new int[7];

  public int[] ys = new int[7];

  public int pointCount;

  /**
   * Scroll amount in 8.8 fixed point; fillHistogram shifts rows by its integer part.
   */
  public int offset;

  public int[] slopeFactors;

  public int[] tangentTemp;

  public int[] tangents;

  /**
   * Four entries per segment, c0 to c3, as computeTangents writes them.
   */
  public int[] coeffsX;

  public int[] coeffsY;

  public int[] histogram;

  /**
   * Fills 8.8 reciprocals for the elimination of a tridiagonal system with diagonal 2 at the ends
   * and 4 inside. The first is 128, one half; the next is 2^24/(1024-128)>>8 = 73, about 1/3.5. At
   * least two points are needed, or the last line indexes -1.
   */
  public void computeSlopeFactors() {
    int lastIndex = this.pointCount - 1;

    this.slopeFactors = new int[lastIndex + 1];
    this.slopeFactors[0] = 128;

    for (int i = 1; i < lastIndex; i++) {
      this.slopeFactors[i] = (16777216 / (1024 - this.slopeFactors[i - 1])) >> 8;
    }

    this.slopeFactors[lastIndex] = (16777216 / (512 - this.slopeFactors[lastIndex - 1])) >> 8;
  }

  public void computeCoefficients() {
    if (this.coeffsX == null) {
      this.coeffsX = new int[this.pointCount - 1 << 2];
    }

    if (this.coeffsY == null) {
      this.coeffsY = new int[this.pointCount - 1 << 2];
    }

    computeTangents(this.pointCount - 1, this.xs, this.coeffsX, 0);
    computeTangents(this.pointCount - 1, this.ys, this.coeffsY, 0);
  }

  /**
   * Reruns the solve for xs only, treating index pointCount-3 as the first row, which rewrites the
   * coefficients of the last two segments.
   */
  public void recomputeTail() {
    computeTangents(this.pointCount - 1, this.xs, this.coeffsX, this.pointCount - 3);
  }

  // Evaluates the cubic segment in 8.8 fixed point (Horner form)
  public int evalCubic(int c0, int c1, int c2, int c3, int t) {
    return (((((c3 * t >> 8) + c2) * t >> 8) + c1) * t >> 8) + c0;
  }

  /**
   * Walks rows from highX down to lowX, stepping back one segment whenever the row lies before the
   * current segment's start. Each sample is stored at the row plus the integer part of offset. t
   * grows by 8 per row, so a row 16 past a segment start evaluates at t = 128, the segment's
   * midpoint.
   */
  public void fillHistogram(int lowX, int highX) {
    if (this.histogram == null) {
      // Allocates 32 entries per point.
      this.histogram = new int[this.pointCount << 5];
    }

    int base = this.offset >> 8;
    int from = lowX - base;
    int to = highX - base;
    int i = (this.pointCount - 1 << 2) - 4;

    while (from <= to) {
      int segmentStart = this.coeffsY[i] >> 8;

      if (to < segmentStart) {
        i -= 4;
      } else {
        while (to >= segmentStart && to >= from) {
          int value = evalCubic(this.coeffsX[i], this.coeffsX[i + 1], this.coeffsX[i + 2], this.coeffsX[i + 3], to - segmentStart << 3);
          this.histogram[to + base] = value;
          to--;
        }
      }
    }
  }

  /**
   * Solves the tangents from index start to n by forward elimination into tangentTemp and
   * back-substitution into tangents. Each segment then gets c0 = p0, c1 = d0, c2 = 3(p1-p0) - 2d0
   * - d1 and c3 = 2(p0-p1) + d0 + d1, so its cubic runs from p0 at t = 0 to p1 at t = 1. The
   * constants 768 and 512 are 3 and 2 in 8.8.
   */
  protected int[] computeTangents(int n, int[] pts, int[] coeffs, int start) {
    if (this.tangentTemp == null || this.tangentTemp.length != n + 1) {
      this.tangentTemp = new int[n + 1];
    }

    if (this.tangents == null || this.tangents.length != n + 1) {
      this.tangents = new int[n + 1];
    }

    this.tangentTemp[start] = ((768 * (pts[start + 1] - pts[start])) * this.slopeFactors[start]) >> 16;

    for (int i = start + 1; i < n; i++) {
      this.tangentTemp[i] = ((768 * (pts[i + 1] - pts[i - 1]) - this.tangentTemp[i - 1]) * this.slopeFactors[i]) >> 16;
    }

    this.tangentTemp[n] = ((768 * (pts[n] - pts[n - 1]) - this.tangentTemp[n - 1]) * this.slopeFactors[n]) >> 16;
    this.tangents[n] = this.tangentTemp[n];

    for (int i = n - 1; i >= start; i--) {
      this.tangents[i] = this.tangentTemp[i] - (this.slopeFactors[i] * this.tangents[i + 1] >> 8);
    }

    for (int idx = start << 2; idx < n << 2; idx += 4) {
      int i = idx >> 2;
      coeffs[idx] = pts[i];
      coeffs[idx + 1] = this.tangents[i];
      coeffs[idx + 2] = (768 * (pts[i + 1] - pts[i]) >> 8) - (512 * this.tangents[i] >> 8) - this.tangents[i + 1];
      coeffs[idx + 3] = (512 * (pts[i] - pts[i + 1]) >> 8) + this.tangents[i] + this.tangents[i + 1];
    }

    return coeffs;
  }

  public void addPoint(int x, int y) {
    this.xs[this.pointCount] = x;
    this.ys[this.pointCount++] = y;
  }

  public void shiftOffset(int dx) {
    this.offset += dx;
  }

  /**
   * Drops the first point: xs and the xs coefficients move down one slot, the last x becomes
   * lastX, and offset returns to zero. ys and coeffsY are left as they are.
   */
  public void removePoint(int lastX) {
    int i = 0;

    while (i < this.pointCount - 1) {
      int ci = i << 2;
      this.xs[i] = this.xs[i + 1];

      if (i != this.pointCount - 2) {
        this.coeffsX[ci] = this.coeffsX[ci + 4];
        this.coeffsX[ci + 1] = this.coeffsX[ci + 5];
        this.coeffsX[ci + 2] = this.coeffsX[ci + 6];
        this.coeffsX[ci + 3] = this.coeffsX[ci + 7];
      }

      i++;
    }

    this.xs[this.pointCount - 1] = lastX;
    this.offset = 0;
  }

  /**
   * Makes three passes over rows p to 127. Each pass draws a line inward from the right edge whose
   * length is the histogram value times a shrinking scale, so the narrower later passes overlay
   * the wider ones. For example, a value of 10240 gives 49, 37 and 31 pixels.
   */
  public void drawRightBars(Graphics gfx, int p) {
    gfx.setColor(-12290134);

    int y = p;
    while (y < 128) {
      gfx.drawLine(128 - (this.histogram[y] * 81664 >> 24), y, 128, y);
      y++;
    }

    gfx.setColor(-10053172);
    y = p;

    while (y < 128) {
      gfx.drawLine(128 - (this.histogram[y] * 60928 >> 24), y, 128, y);
      y++;
    }

    gfx.setColor(-13159);
    y = p;

    while (y < 128) {
      gfx.drawLine(128 - (this.histogram[y] * 51200 >> 24), y, 128, y);
      y++;
    }
  }

  /**
   * Applies the same layering from the left edge with smaller scales; a value of 10240 gives 44,
   * 30 and 22 pixels.
   */
  public void drawLeftBars(Graphics gfx, int p) {
    gfx.setColor(-12290134);

    int y = p;
    while (y < 128) {
      gfx.drawLine(0, y, this.histogram[y] * 72704 >> 24, y);
      y++;
    }

    gfx.setColor(-10053172);
    y = p;

    while (y < 128) {
      gfx.drawLine(0, y, this.histogram[y] * 50432 >> 24, y);
      y++;
    }

    gfx.setColor(-13159);
    y = p;

    while (y < 128) {
      gfx.drawLine(0, y, this.histogram[y] * 36608 >> 24, y);
      y++;
    }
  }
}
