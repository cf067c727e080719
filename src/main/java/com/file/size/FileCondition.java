/*
 * A filter test: accept returns true for the files to keep.
 */
package com.file.size;

import java.io.File;

/** A test that a file must pass to be kept. */
public interface FileCondition {
    boolean accept(File f);
}
