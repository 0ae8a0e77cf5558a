/*
 * Groups notification entries under the calendar day they belong to, keyed by the local midnight
 * of a seconds-based timestamp. NotificationEntry holds one notification's raw fields, resolves
 * its user from the catalog when it is created, and keeps optional cached text that is dropped
 * when the selected option changes.
 */
package ru.talvovan.app_288000059642.adapters;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.Element;

public class DaySection {
		public List<NotificationEntry> entries = new ArrayList<NotificationEntry>();
		public int timestamp;
		
		public DaySection(int time) {
			Calendar calendar = Calendar.getInstance();
			// Seconds are widened to long before multiplying by 1000, since for example
			// 1,700,000,000 seconds times 1000 lies far beyond the int range.
			calendar.setTimeInMillis((long) time * (long) 1000);
			// Clearing hour, minute, second and millisecond in the default time zone moves the
			// time to that day's local midnight, so entries from the same day yield the same
			// section timestamp.
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			timestamp = (int) (calendar.getTimeInMillis() / 1000);
		}
		
		public void addEntry(NotificationEntry entry) {
			entries.add(entry);
		}
		
		public String getDateLabel() {
			return StringUtils.formatDay(timestamp);
		}
		
		public NotificationEntry getEntry(int index) {
			// Out-of-range indexes return null instead of throwing.
			return index < 0 || index >= entries.size() ? null : entries.get(index);
		}

		public int getEntryCount() {
			return entries.size();
		}

		public static class NotificationEntry {
			public int groupId, sourceId, time, status, userId;
			public String message;
			public ArrayList<String> subtitles;
			public CharSequence spannableText;
			public boolean cacheText;
			public int selectedIndex;
			public boolean resolved;
			public Contact user;
			
			public NotificationEntry(int groupId_, int sourceId_, int userId_, int time_, int status_, String message_) {
				this(groupId_, sourceId_, userId_, time_, status_, message_, null);
			}
			public NotificationEntry(int groupId_, int sourceId_, int userId_, int time_, int status_, String message_, String userCaption) {
				this.groupId = groupId_;
				this.sourceId = sourceId_;
				this.userId = userId_;
				this.time = time_;
				this.status = status_;
				this.message = message_;
				this.spannableText = null;
				this.selectedIndex = -1;
				this.cacheText = false;
				this.subtitles = null;
				this.resolved = false;
				// The user is looked up once, at construction; if the catalog has no such element,
				// user stays null and getUserName gives an empty string. The caption is passed on
				// only when a user was found.
				this.user = (Contact) Catalog.getElement(userId_, 2);
				if (this.user != null && userCaption != null)
					this.user.setCaptionIfPending(userCaption);
			}
			
			public String getStatusIcon() {
				// Only statuses 0 to 2 have an icon, named with status plus one, so status 1 gives
				// the suffix 2; any other value yields an empty string.
				if (status < 0 || status >= 3)
					return "";
				return String.format("@drawable;vmg_stasuses%d", status + 1);
			}
			
			public String getTimeText() {
				return StringUtils.formatTime(time);
			}
			
			public String getUserName() {
				return user == null ? "" : user.getTitle();
			}

			public String getUserPhotoUrl() {
				return Element.getColorFor(user);
			}

			public void setSelectedIndex(int index) {
				// The cached text is discarded only when caching is on and the index really
				// changes, so repeated calls with the same index keep the cache.
				if (selectedIndex != index) {
					selectedIndex = index;
					if (cacheText)
						spannableText = null;
				}
			}
		}

	}
