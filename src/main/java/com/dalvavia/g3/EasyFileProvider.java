/*
 * Empty FileProvider subclass; EasyCameraActivity calls the inherited static getUriForFile through
 * it.
 */
package com.dalvavia.g3;

import androidx.core.content.FileProvider;

public class EasyFileProvider extends FileProvider {
}
