/*
 * Holds one disk's name, written byte count and total size, and getDishPer derives the written
 * share as a percentage rounded to two decimals.
 */
package com.pelbevia.client.remoting.body;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class DiskIoStats {
    //磁盘名称
    private String diskName;
    //当前写字节数
    private long writeBytes;
    //磁盘空间
    private long totalSize;

    public String getDiskName() {
        return diskName;
    }

    public void setDiskName(String diskName) {
        this.diskName = diskName;
    }

    public long getWriteBytes() {
        return writeBytes;
    }

    public void setWriteBytes(long writeBytes) {
        this.writeBytes = writeBytes;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public double getDishPer(){
        // Guards the division: when totalSize is 0 the method returns 0 rather than dividing by
        // it.
        if (totalSize == 0) {
            return 0;
        }
        // Example: writeBytes 1 and totalSize 3 give 33.333…, which is formatted to "33.33" and
        // parsed back to 33.33. The cast to double keeps the long division from truncating to 0.
        double diskPer = ((double) writeBytes / totalSize) * 100;
        // The text round trip uses root-locale symbols so the decimal mark is always '.', as
        // parseDouble expects.
        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        String format = df.format(diskPer);

        return Double.parseDouble(format);
    }

    @Override
    public String toString() {
        return "DiskIoStats{" +
                "diskName='" + diskName + '\'' +
                ", writeBytes=" + writeBytes +
                ", totalSize=" + totalSize +
                '}';
    }
}
