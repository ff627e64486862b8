package com.example.liquid_glass_app;

import o.e_2;

/**
 * Adds no behaviour of its own; everything is inherited.
 */
public final class UpdateFileProvider extends e_2 {}
