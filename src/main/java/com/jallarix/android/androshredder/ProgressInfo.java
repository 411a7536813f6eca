/*
 * Plain mutable holder of four progress values with a getter and setter for each. The fields have
 * package access, so code in this package can read and write them directly as well as through the
 * accessors. Nothing here computes or checks the values; each value stays as the last caller set
 * it.
 */
package com.jallarix.android.androshredder;

/**
 *
 * Describes the progress of a single wipe action
 *
 * @class ProgressInfo
 *
 */
public class ProgressInfo {

        int iteration;
        /**
         * Running byte count kept as a long, so totals past about 2 GB do not overflow.
         */
        long totalBytesWritten;
        int bytesPerSecond;
        String fileName;

    public int getIteration() {
        return iteration;
    }

    public void setIteration(int iteration) {
        this.iteration = iteration;
    }

    public long getTotalBytesWritten() {
        return totalBytesWritten;
    }

    public void setTotalBytesWritten(long totalBytesWritten) {
        this.totalBytesWritten = totalBytesWritten;
    }

    public int getBytesPerSecond() {
        return bytesPerSecond;
    }

    public void setBytesPerSecond(int bytesPerSecond) {
        this.bytesPerSecond = bytesPerSecond;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
