/*
 * Subclass of the AndroidX FileProvider that adds no behavior of its own.
 */
package com.pelbeza.helper;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {

}
