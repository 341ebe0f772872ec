/*
 * Subclasses the AndroidX FileProvider and adds no behavior of its own.
 */
package com.elneren.apps.reddit_now.utils;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
