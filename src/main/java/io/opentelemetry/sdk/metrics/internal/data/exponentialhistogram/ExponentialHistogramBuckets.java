package io.opentelemetry.sdk.metrics.internal.data.exponentialhistogram;

import java.util.List;

import javax.annotation.concurrent.Immutable;

/** {@code ExponentialHistogramBuckets} is an immutable snapshot of histogram buckets. */
@Immutable
public interface ExponentialHistogramBuckets {
  /** Return the scale of this buckets. Lower scale == lower resolution. */
  int getScale();

  /** Return the offset of this buckets. The start index of {@link #getBucketCounts()}. */
  int getOffset();

  /** Return the count of each bucket. */
  List<Long> getBucketCounts();

  /** Return the sum of all bucket counts. */
  long getTotalCount();
}
