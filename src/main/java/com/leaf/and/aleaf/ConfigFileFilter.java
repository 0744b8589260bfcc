package com.leaf.and.aleaf;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts a file only when CustomConfigsActivity.isConfigFile returns true.
 */
public final class ConfigFileFilter implements FileFilter {
    @Override // java.io.FileFilter
    public final boolean accept(File file) {
        return CustomConfigsActivity.isConfigFile(file);
    }
}
