/*
 * Builds a LinearLayout section from a caption and a flag for a separator above it.
 */
package ru.talvovan.app_288000059642.callbacks;

import android.widget.LinearLayout;

public interface SectionFactory {
    LinearLayout createSection(String caption, boolean separatorAbove);
}
