/*
 * Streams each zip entry to a file under the output folder through one 8192-byte buffer; closing
 * the ZipInputStream also closes the given stream.
 */
package com.bravonex.baselib.support;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Unpacks a zipped template package into a folder. */
public class ShareStateSnapshot {
    /** False when the stream is no zip, is empty, or an entry would land outside outputDir. */
    public static boolean unpack(InputStream in, String outputDir) {
        File root = new File(outputDir);
        boolean any = false;
        try (ZipInputStream zip = new ZipInputStream(in)) {
            // The trailing separator stops a sibling folder such as "out2" from passing the prefix
            // test for "out".
            String base = root.getCanonicalPath() + File.separator;
            byte[] buf = new byte[8192];
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                File out = new File(root, e.getName());
                // An entry such as "../x" resolves outside the folder and ends the unpack with
                // false; files already written stay on disk.
                if (!out.getCanonicalPath().startsWith(base)) return false;
                any = true;
                if (e.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Creates parent folders for files whose directory entries are missing or come
                // later in the zip.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    // read returns -1 at the end of the current entry, which ends the copy.
                    for (int n; (n = zip.read(buf)) > 0; ) os.write(buf, 0, n);
                }
            }
        } catch (IOException e) {
            return false;
        }
        // A zip with no entries leaves any false.
        return any;
    }
}
