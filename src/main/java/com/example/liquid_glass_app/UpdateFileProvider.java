/*
 * FileProvider subclass with no added behaviour; all file-sharing logic comes from androidx
 * FileProvider.
 */
package com.example.liquid_glass_app;

import androidx.core.content.FileProvider;

public final class UpdateFileProvider extends FileProvider {}
