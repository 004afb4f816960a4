/*
 * Orders files newest first: a later lastModified returns -1, an earlier one 1, equal times 0.
 */
package com.lorredex.push;

import java.io.File;
import java.util.Comparator;

final class FileModifiedComparator implements Comparator<File> {

    @Override
    public final int compare(final File file1, final File file2) {
        return file1.lastModified() > file2.lastModified() ? -1 : file1.lastModified() < file2.lastModified() ? 1 : 0;
    }

}
