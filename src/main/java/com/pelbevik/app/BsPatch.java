/*
 * Rebuilds a new file in memory from an old file and a bsdiff-format patch. apply reads both files
 * whole and checks the 32-byte header. It then bzip2-decodes the control, diff and extra blocks
 * through bunzip2 and replays the control entries to fill one output array, which it writes to
 * newFile. readOffset decodes the signed 8-byte integers used in the header and in the control
 * block. Any failure is caught, the partial output file is deleted and false is returned.
 */
package com.pelbevik.app;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

/**
 * 纯 Java 实现的 bspatch。
 * 格式：32字节文件头(BSDIFF40) + control块 + diff块 + extra块，三块内容分别是 bzip2 压缩的。
 * 用 Apache commons-compress 做 bzip2 解压。
 */
public class BsPatch {

    private static final String TAG = "BsPatch";

    public static boolean apply(File oldFile, File patchFile, File newFile) {
        try {
            byte[] oldData = readAll(new FileInputStream(oldFile));
            byte[] patch = readAll(new FileInputStream(patchFile));
            if (patch.length < 32) throw new java.io.IOException("patch too small");
            // 文件头魔数
            byte[] magic = "BSDIFF40".getBytes("US-ASCII");
            for (int i = 0; i < 8; i++) if (patch[i] != magic[i]) throw new java.io.IOException("bad magic");
            // Header fields at offsets 8, 16 and 24 hold the compressed control length, the
            // compressed diff length and the size of the rebuilt file.
            long ctrlLen = readOffset(patch, 8);
            long diffLen = readOffset(patch, 16);
            long newSize = readOffset(patch, 24);
            // The whole result lives in one byte array, so newSize is capped at 512 MiB, and a
            // non-positive value in any field rejects the patch.
            if (ctrlLen <= 0 || diffLen <= 0 || newSize <= 0 || newSize > 512L * 1024 * 1024)
                throw new java.io.IOException("bad header: ctrl=" + ctrlLen + " diff=" + diffLen + " new=" + newSize);
            int p = 32;
            // Only the control and diff lengths are checked against the patch size, and the extra
            // block takes whatever bytes follow them. For example, a 1000-byte patch with ctrl 100
            // and diff 300 leaves 1000-32-100-300 = 568 bytes of extra.
            if (32 + ctrlLen + diffLen > patch.length) throw new java.io.IOException("truncated patch");
            byte[] ctrl = bunzip2(patch, p, (int) ctrlLen); p += ctrlLen;
            byte[] diff = bunzip2(patch, p, (int) diffLen); p += diffLen;
            byte[] extra = bunzip2(patch, p, patch.length - p);
            byte[] newData = new byte[(int) newSize];
            int ctrlPos = 0, diffPos = 0, extraPos = 0;
            long newPos = 0, oldPos = 0;
            while (newPos < newSize) {
                // Each control entry is 24 bytes: add length, copy length and seek adjustment.
                // Running out of entries before newSize is reached is an error.
                if (ctrlPos + 24 > ctrl.length) throw new java.io.IOException("ctrl overflow");
                long addLen = readOffset(ctrl, ctrlPos);
                long copyLen = readOffset(ctrl, ctrlPos + 8);
                long seekAdj = readOffset(ctrl, ctrlPos + 16);
                ctrlPos += 24;
                // 参数合法性校验（被损坏的patch经常会读出负数或超大值，必须挡住）
                if (addLen < 0 || copyLen < 0) throw new java.io.IOException("bad ctrl len");
                // An entry that would run past newSize is clipped. For example, with newSize 100,
                // newPos 90, addLen 15 and copyLen 5, addLen becomes 10 and copyLen becomes
                // 100-90-10 = 0.
                if (newPos + addLen + copyLen > newSize) {
                    if (newPos + addLen > newSize) addLen = newSize - newPos;   // 截到边界
                    copyLen = newSize - newPos - addLen;
                }
                // add-diff
                for (long i = 0; i < addLen; i++) {
                    long oi = oldPos + i;
                    // Old or diff bytes outside their arrays read as 0, so an old cursor moved
                    // below zero or past the end adds nothing instead of throwing. The byte cast
                    // keeps the sum modulo 256.
                    int ov = (oi >= 0 && oi < oldData.length) ? (oldData[(int) oi] & 0xFF) : 0;
                    long di = diffPos + i;
                    int dv = (di >= 0 && di < diff.length) ? (diff[(int) di] & 0xFF) : 0;
                    newData[(int) (newPos + i)] = (byte) (ov + dv);
                }
                newPos += addLen; oldPos += addLen; diffPos += addLen;
                // copy-extra
                for (long i = 0; i < copyLen; i++) {
                    long ei = extraPos + i;
                    newData[(int) (newPos + i)] = (byte) ((ei >= 0 && ei < extra.length) ? (extra[(int) ei] & 0xFF) : 0);
                }
                // seekAdj may be negative. It moves only the old-file cursor, and only after both
                // the add and copy phases of the entry.
                newPos += copyLen; oldPos += seekAdj; extraPos += copyLen;
            }
            try (FileOutputStream out = new FileOutputStream(newFile)) { out.write(newData); out.flush(); }
            return true;
        } catch (Throwable t) {
            // 任何异常都返回 false，坚决不能让它崩掉进程
            Log.e(TAG, "apply failed: " + t.getClass().getSimpleName() + " " + t.getMessage());
            // Removes any partly written output, so a false result leaves no output file behind.
            try { if (newFile.exists()) newFile.delete(); } catch (Throwable ignore) {}
            return false;
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[32768]; int n;
        // Reading stops at the first read that returns 0 or -1, and the stream is closed in the
        // finally block even on error.
        try { while ((n = in.read(b)) > 0) bo.write(b, 0, n); }
        finally { in.close(); }
        return bo.toByteArray();
    }

    private static long readOffset(byte[] b, int off) {
        // 8字节，小端，MSB 是符号位
        boolean neg = (b[off + 7] & 0x80) != 0;
        long y = b[off + 7] & 0x7f;
        for (int i = 6; i >= 0; i--) { y = (y << 8) | (b[off + i] & 0xFF); }
        return neg ? -y : y;
    }

    private static byte[] bunzip2(byte[] data, int off, int len) throws java.io.IOException {
        // 块长度不合法时返回空数组
        if (len <= 0) return new byte[0];
        // The buffer starts at four times the compressed length, with a 4 KiB floor, and grows as
        // needed.
        ByteArrayOutputStream bo = new ByteArrayOutputStream(Math.max(4096, len * 4));
        BZip2CompressorInputStream bz = null;
        try {
            // false makes the stream stop after the first bzip2 stream instead of reading further
            // concatenated streams.
            bz = new BZip2CompressorInputStream(new ByteArrayInputStream(data, off, len), false);
            byte[] b = new byte[32768]; int n;
            while ((n = bz.read(b)) > 0) bo.write(b, 0, n);
        } finally { if (bz != null) { try { bz.close(); } catch (Throwable ignore) {} } }
        return bo.toByteArray();
    }
}
