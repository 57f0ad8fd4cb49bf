/*
 * Groups image-related string tags in a nested holder class whose private constructor blocks
 * instances.
 */
package com.obvovan.misc;

public final class Constants {

    public final class ImageTags {

        public static final String END_PAGE = "endPage";
        public static final String IMAGE = "image";
        public static final String NO_IMAGES = "noImages";

        private ImageTags() {
        }
    }
}
