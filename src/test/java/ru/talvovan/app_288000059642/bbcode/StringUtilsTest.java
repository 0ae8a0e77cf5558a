/*
 * Checks that the contact values on an element's info screen become links:
 * StringUtils.applyTemplate puts a value into a template and
 * NotificationViewHelper.htmlToSpannable turns the result into spans. A phone number gets a tel:
 * link and a site its own address, while the fax, built with the third argument set to true, stays
 * plain text.
 */
package ru.talvovan.app_288000059642.bbcode;

import static org.junit.Assert.assertEquals;

import android.text.Spannable;
import android.text.style.URLSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.talvovan.app_288000059642.adapters.NotificationViewHelper;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void infoScreenContactsBecomeLinks() {
        // OneElementInfoFragment fills phone/e-mail/site values this way and shows them as html.
        Spannable phone = NotificationViewHelper.htmlToSpannable(StringUtils.applyTemplate("+7 912 345", "tel:__text__", false));
        assertEquals("+7 912 345", phone.toString());
        URLSpan[] links = phone.getSpans(0, phone.length(), URLSpan.class);
        assertEquals(1, links.length);
        // The spaces are removed from the tel: link while the shown text keeps them.
        assertEquals("tel:+7912345", links[0].getURL());
        Spannable site = NotificationViewHelper.htmlToSpannable(StringUtils.applyTemplate("https://example.org/a", "__text__", false));
        // The "__text__" template makes the value itself the link target.
        assertEquals("https://example.org/a", site.getSpans(0, site.length(), URLSpan.class)[0].getURL());
        // The fax stays plain text.
        Spannable fax = NotificationViewHelper.htmlToSpannable(StringUtils.applyTemplate("+7 912 346", "__text__", true));
        assertEquals("+7 912 346", fax.toString());
        assertEquals(0, fax.getSpans(0, fax.length(), URLSpan.class).length);
    }
}
