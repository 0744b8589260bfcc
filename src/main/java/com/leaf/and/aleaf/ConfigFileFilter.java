package com.leaf.and.aleaf;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts a file only when CustomConfigsActivity.ConfigFileFilter does: a .conf name.
 */
public final class ConfigFileFilter implements FileFilter {
    @Override // java.io.FileFilter
    public final boolean accept(File file) {
        return new CustomConfigsActivity.ConfigFileFilter().accept(file);
    }
}
