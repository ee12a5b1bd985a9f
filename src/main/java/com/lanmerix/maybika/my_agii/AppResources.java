package com.lanmerix.maybika.my_agii;

/**
 * Resource arrays that views read under their own names.
 */
final class AppResources {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
