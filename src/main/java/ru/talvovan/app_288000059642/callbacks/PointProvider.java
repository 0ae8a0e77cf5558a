/*
 * Supplies a screen size, as an android Point, to the code that asks for it.
 */
package ru.talvovan.app_288000059642.callbacks;

import android.graphics.Point;

public interface PointProvider {
    Point getScreenSize();
}
