/*
 * Callback that receives an Element together with an integer action code.
 */
package ru.talvovan.app_288000059642.callbacks;

import ru.talvovan.app_288000059642.catalog.Element;

public interface ItemCallback {
    void onItemAction(Element item, int action);
}
