/*
 * Stand-in for com.lzy.imagepicker.bean.ImageItem of the ImagePicker library (not served here): one
 * picked image, by its file path. UpdateActivity picks with the platform's image picker and wraps
 * each result in one.
 */
package com.lzy.imagepicker.bean;

import java.io.Serializable;

public class ImageItem implements Serializable {
    /** The image file's path. */
    public String path;
}
