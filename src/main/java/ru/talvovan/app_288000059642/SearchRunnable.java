/*
 * With turn_out false, this only shows the search bar with the repeat flag and returns; with
 * turn_out true, it hides the bar and applies the search results. It copies the shared pairs and
 * ranges under a lock on searchData, sorts the ranges, and resets the search index and total. When
 * the first result is not loaded, it shows that result from the local database or requests it.
 * Finally, it replaces the fragment's pairItems and rangeItems and updates the counter.
 */
package ru.talvovan.app_288000059642;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.network.SessionManager.IntPair;
import ru.talvovan.app_288000059642.network.SessionManager.IntTriple;

class SearchRunnable implements Runnable{
    final ChatFragment chat;
    final boolean turn_out;
    final boolean repeat;

    SearchRunnable(ChatFragment chat, boolean turn_out, boolean repeat){
        this.chat = chat;
        this.turn_out = turn_out;
        this.repeat = repeat;
    }

    @Override
    public void run() {
    	if(turn_out)chat.showSearchBar(false,false);
    	else chat.showSearchBar(true, repeat);
        // Only closing the search applies results; opening the bar stops here.
        if(!turn_out)
            return;

        HashSet<IntPair> recent;
        ArrayList<IntTriple> search_results;

		recent = new IntPair.PairSet();
		search_results = new ArrayList<>();

		// Copying under the lock lets the rest of the method work without holding searchData, and
		// a null list simply adds nothing.
		synchronized (chat.searchData) {
			if (chat.searchData.pairs!=null)
				recent.addAll(chat.searchData.pairs);
			if (chat.searchData.ranges != null)
				search_results.addAll(chat.searchData.ranges);
		}
		Collections.sort(search_results, new SessionManager.RangeComparator());

        chat.searchIndex = 0;
        chat.searchTotal = search_results.size();
        boolean first_available = chat.isResultLoaded(search_results);
        SessionManager.logEvent("SEARCHTEST",
                String.format("total=%d last_available=%s", chat.searchTotal, String.valueOf(first_available)));
        if(chat.searchTotal >0) {
			chat.searchIndex = 0;

			if (!first_available) {
				IntTriple range = search_results.get(0);
				if(range!=null) {
                    // A locally stored first result is shown at the current scroll offset;
                    // otherwise a pending request is started with the range weight as its count.
                    if (SqlQueries.Msgs.existsMsg(range.x, range.y)) {
                        chat.showRange(chat, chat.getScrollOffset(), range.x, range.y);
                    } else {
						// the first result is not stored locally yet, so request it
						chat.searchRequest=new ChatFragment.PendingRequest();
						chat.searchRequest.fragment=chat;
                        chat.searchRequest.range=new IntTriple(range.x, range.y, range.weight);
                        chat.searchRequest.scrollMode = 0;
                        chat.searchRequest.highlight =false;
						chat.searchRequest.tag="answer>"+chat.searchRequest.range.toString();
						chat.searchRequest.start(chat.userId,range.weight,20,20);
					}
				}

			}
        }else{
            // turn_out is always true at this point, so an empty result always shows the toast;
            // forcing first_available to false skips the keyboard hiding and the scroll below.
            if(turn_out)Toast.makeText((BaseActivity) chat.getHostActivity(),"Ничего не найдено",Toast.LENGTH_LONG).show();
            first_available = false;
        }
        // The item lists are replaced whether or not an adapter exists; highlights are cleared and
        // the adapter is notified only when it is present.
        if(chat.messagesAdapter !=null) {
            if(first_available) chat.messagesAdapter.clearSpanHighlights();
            chat.pairItems.clear();
            chat.pairItems.addAll(recent);
            chat.rangeItems.clear();
            chat.rangeItems.addAll(search_results);
            chat.messagesAdapter.notifyDataSetChanged();
        }else{
            chat.pairItems.clear();
            chat.pairItems.addAll(recent);
            chat.rangeItems.clear();
            chat.rangeItems.addAll(search_results);
        }
        chat.updateSearchCounter();
        if (first_available) {
            BaseActivity.hideKeyboard(chat.getBaseActivity(), chat.searchInput);
            chat.scrollToItem(0);
        }
    }
}
