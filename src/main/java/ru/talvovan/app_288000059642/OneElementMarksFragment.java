/*
 * Hosts the mark list for one element by creating a MarkListView and binding it to the views of an
 * inflated layout, then delegating nearly all behavior to it. newInstance packs tab state into
 * fragment arguments, and initViews reads them back when onCreateView first inflates the layout.
 * saveStateExtra and restoreSavedState write and read the element pair and folder id in a Bundle.
 * Once the list view exists, lifecycle callbacks, permission and activity results, back presses
 * and messages are forwarded to it; before that, most of these handlers only log through
 * SessionManager.logNullContract. The element ids are kept both in fields here and in the list
 * view's currentElementId and chatId.
 */
package ru.talvovan.app_288000059642;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import ru.talvovan.app_288000059642.adapters.NumberedTabFragmentStateAdapter;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.callbacks.ItemCallback;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.marks.MarkListView;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000059642.utils.FlowLayout;

public class OneElementMarksFragment extends BaseFragment implements View.OnClickListener {
   private MarkListView markListView;
   /**
    * Set only as the last step of initViews, so a given root is bound once; onCreateView clears it
    * before each fresh inflation, and an early return from initViews leaves it false so a later
    * call can still bind.
    */
   private boolean initialized;
   /**
    * Element id pair, -1 until read from arguments or restored; restoreSavedState treats a
    * negative value in either one as having no current element.
    */
   private int elementNumId;
   private int elementSerId;
   /**
    * Folder passed to the list view when it is built; getFolderId and saveStateExtra read the list
    * view's current folder instead, so this field only holds the initial or restored value.
    */
   private int folderId;
   /**
    * Start mark ids and increment from arguments; a start mark pair is handed to the list view
    * only when both ids are non-negative.
    */
   private int startMarkSerId;
   private int startMarkNumId;
   private int startMarkIncrementId;
   
   /**
    * Every id starts at -1, and initViews resets them to -1 again before it reads the arguments.
    */
   public OneElementMarksFragment() {
      super();
      this.initialized = false;
      this.elementNumId = -1;
      this.elementSerId = -1;
      this.folderId = -1;
      this.startMarkSerId = -1;
      this.startMarkNumId = -1;
      this.startMarkIncrementId = -1;
   }
   
   /**
    * Builds the key "serId:numId=marks"; for example serId 5 and numId 12 give "5:12=marks".
    * getLogTag calls it with the list view's ids.
    */
   public static String marksKey(int serId, int numId) {
      return String.format("%d:%d=marks", Integer.valueOf(serId), Integer.valueOf(numId));
   }

   /**
    * Stores each tab state value under the key that initViews reads: tabId becomes the folder id,
    * tabWidth the start mark increment, and tabHeight and tabGravity the start mark ser and num
    * ids. A null tab state yields an empty bundle, so no key is present for those reads.
    */
   public static OneElementMarksFragment newInstance(NumberedTabFragmentStateAdapter.TabState tabState) {
      Bundle bundle = new Bundle();
      if(tabState != null) {
         bundle.putString("bundle_param_element", tabState.elementString);
         bundle.putString("marks_try_open_reminder", tabState.titleText);
         bundle.putString("marks_search_string", tabState.subtitleKey);
         bundle.putInt("marks_folder_id", tabState.tabId);
         bundle.putInt("start_mark_increment_id", tabState.tabWidth);
         bundle.putInt("start_mark_ser_id", tabState.tabHeight);
         bundle.putInt("start_mark_num_id", tabState.tabGravity);
      }
      OneElementMarksFragment fragment = new OneElementMarksFragment();
      fragment.setArguments(bundle);
      return fragment;
   }
   
   @Override
   public void saveStateExtra(Bundle out) {
      if(out == null) {
         return;
      }
      // Any exception while formatting or writing is swallowed, so saving state never throws to
      // the caller; on failure the bundle may be missing some or all of these keys.
      try {
         String element = Element.formatPair(this.elementSerId, this.elementNumId);
         BundleUtils.putString(out, "bundle_param_element", element);
         BundleUtils.putInt(out, "marks_folder_id", this.getFolderId());
      }
      catch(Exception ignored) {
      }
   }
   
   @Override
   protected void restoreSavedState(Bundle savedInstanceState) {
      super.restoreSavedState(savedInstanceState);
      if(savedInstanceState != null) {
         int serId;
         String currentElement;
         // Because of short-circuit evaluation, serId is assigned only when elementNumId is
         // non-negative, and the else branch relies on that assignment.
         if(this.elementNumId < 0 || (serId = this.elementSerId) < 0) {
            currentElement = "";
         }
         else {
            currentElement = Element.formatKey(serId, this.elementNumId);
         }
         // The fallback for the element lookup is the current pair formatted as a key, or an empty
         // string when either id is negative.
         BundleUtils.BundleValue elementValue = BundleUtils.findString(savedInstanceState, "bundle_param_element", currentElement);
         if(elementValue != null && elementValue.present) {
            // As in initViews, x of the parsed pair becomes the ser id and y becomes the num id.
            SessionManager.IntPair element = Element.parseElementString(elementValue.value);
            this.elementSerId = element.x;
            this.elementNumId = element.y;
            if(this.markListView != null) {
               this.markListView.currentElementId = this.elementSerId;
               this.markListView.chatId = this.elementNumId;
            }
         }
         // The reminder flag and the search text have no field in this class, so they are dropped
         // when the list view has not been created yet.
         BundleUtils.BundleValue reminderValue = BundleUtils.findBoolean(savedInstanceState, "marks_try_open_reminder", false);
         if(reminderValue != null && reminderValue.present) {
            boolean tryOpenReminder = reminderValue.booleanValue;
            if(this.markListView != null) {
               this.markListView.setTryOpenReminder(tryOpenReminder);
            }
         }
         BundleUtils.BundleValue searchValue = BundleUtils.findString(savedInstanceState, "marks_search_string", "");
         if(searchValue != null && searchValue.present) {
            String searchString = searchValue.value;
            if(this.markListView != null) {
               this.markListView.setInitialSearchText(searchString);
            }
         }
         BundleUtils.BundleValue folderValue = BundleUtils.findInt(savedInstanceState, "marks_folder_id", this.folderId);
         if(folderValue != null && folderValue.present) {
            // The folder id is stored in the field and also handed to the list view's
            // markState as an int.
            this.folderId = folderValue.intValue;
            if(this.markListView != null) {
               this.markListView.markState = this.folderId;
            }
         }
      }
   }

   @Override
   public String getLogTag() {
      if(this.markListView != null) {
         return OneElementMarksFragment.marksKey(this.markListView.currentElementId, this.markListView.chatId);
      }
      SessionManager.logNullContract("elementMarksRepresentationController", "getActivityInfoForLast");
      return "";
   }
   
   /**
    * Reads the element, reminder flag, search text, folder and start mark from the argument
    * bundle, builds the MarkListView with those values and five inline callbacks, and then binds
    * every view from the layout to it. It does nothing if it has already run for this root or if
    * rootView is null.
    */
   public void initViews(View rootView, Bundle savedInstanceState) {
      if(this.initialized) {
         return;
      }
      if(rootView == null) {
         return;
      }
      // Resetting first means a null argument bundle leaves every id at -1 instead of values left
      // over from an earlier binding.
      this.elementNumId = -1;
      this.elementSerId = -1;
      this.folderId = -1;
      this.startMarkSerId = -1;
      this.startMarkNumId = -1;
      this.startMarkIncrementId = -1;
      SessionManager.IntPair startMark = null;
      String searchString = "";
      boolean tryOpenReminder = false;
      Bundle args = this.getArgsOrDefault(savedInstanceState);
      if(args != null) {
         // The element string is parsed into a pair; x becomes the ser id and y the num id, the
         // same mapping restoreSavedState uses.
         SessionManager.IntPair element = Element.parseElementString(BundleUtils.getString(args, "bundle_param_element", ""));
         this.elementSerId = element.x;
         this.elementNumId = element.y;
         tryOpenReminder = BundleUtils.getBoolean(args, "marks_try_open_reminder", false);
         searchString = BundleUtils.getString(args, "marks_search_string", "");
         this.folderId = BundleUtils.getInt(args, "marks_folder_id", -1);
         this.startMarkSerId = BundleUtils.getInt(args, "start_mark_ser_id", -1);
         this.startMarkNumId = BundleUtils.getInt(args, "start_mark_num_id", -1);
         // the start mark is only used when both of its ids are valid
         if(this.startMarkSerId >= 0 && this.startMarkNumId >= 0) {
            startMark = new SessionManager.IntPair(this.startMarkSerId, this.startMarkNumId);
         }
         this.startMarkIncrementId = BundleUtils.getInt(args, "start_mark_increment_id", -1);
      }

      // The list view takes the num id before the ser id, which is the reverse of the field order
      // used elsewhere in this class. The inline callbacks send its events back to this fragment.
      this.markListView = new MarkListView(this.getMainActivity(), this, this.elementNumId, this.elementSerId, this.folderId, startMark, this.startMarkIncrementId, tryOpenReminder, searchString, 15, new ItemCallback() {
         @Override
         public void onItemAction(Element element, int position) {
            if(element != null) {
               // A non-null element gets a subscription added with the constant 3; a null element
               // is ignored.
               OneElementMarksFragment.this.addSubscription(element, 3);
            }
         }
      }, new MarkListView.ActionListener() {
         @Override
         public void onDone() {
            // Asks for read access to external storage with request code 15. The answer arrives in
            // onRequestPermissionsResult, which passes every result to the list view.
            OneElementMarksFragment.this.requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 15);
         }
      }
      , new MarkListView.ActionCallback() {
         @Override
         public void onDone() {
            OneElementMarksFragment fragment = OneElementMarksFragment.this;
            // Notifies the text listener, using this fragment's tag as the argument.
            fragment.notifyTextListener(fragment.getTag());
         }
      }
      , new MarkListView.AnchorProvider() {
         @Override
         public Point getPoint() {
            // The list view gets the screen size from the base fragment as its anchor point.
            return OneElementMarksFragment.this.getScreenSize();
         }
      }
      , new MarkListView.SelectionListener() {
         @Override
         public void onChanged(int serId, int numId) {
            // If the selected pair is the element this fragment already shows, and the host is a
            // OneElementActivity with a controller, the host switches to the element info tab;
            // either way the method stops there. Any other pair is opened through
            // BaseActivity.openElement, which takes the num id before the ser id.
            if(OneElementMarksFragment.this.elementSerId == serId && OneElementMarksFragment.this.elementNumId == numId) {
               BaseActivity activity = OneElementMarksFragment.this.getMainActivity();
               if(activity != null && activity instanceof OneElementActivity && ((OneElementActivity)OneElementMarksFragment.this.getMainActivity()).elementRepresentationController != null) {
                  ((OneElementActivity)OneElementMarksFragment.this.getMainActivity()).elementRepresentationController.launchFragment(StringUtils.getString(activity, R.string.action_element_info), null, false);
               }
               return;
            }

            BaseActivity.openElement(OneElementMarksFragment.this.getMainActivity(), numId, serId);
         }
      }
      );

      LinearLayout alarmsLayout = rootView.findViewById(R.id.otherUserMarksAlarmsLayout);
      ImageView alarmImage = rootView.findViewById(R.id.otherUserMarksAlarmImage);
      TextView alarmCaption = rootView.findViewById(R.id.otherUserMarksAlarmCaption);
      RelativeLayout alarmAnimationLayout = rootView.findViewById(R.id.otherUserMarksAlarmAnimationLayout);
      TextView alarmAnimationCountText = rootView.findViewById(R.id.otherUserMarksAlarmAnimationCountText);

      LinearLayout baseLayout = rootView.findViewById(R.id.otherUserMarksBaseLayout);
      LinearLayout filterLayout = rootView.findViewById(R.id.otherUserMarksFilterLayout);

      LinearLayout dropFiltersImgLayout = rootView.findViewById(R.id.otherUserMarksDropFiltersImgLayout);
      ImageView dropFiltersImg = rootView.findViewById(R.id.otherUserMarksDropFiltersImg);

      LinearLayout colorFilterLayout = rootView.findViewById(R.id.otherUserMarksColorFilterLayout);
      Spinner colorFilter = rootView.findViewById(R.id.otherUserMarksColorFilter);
      ImageView colorFilterImage = rootView.findViewById(R.id.otherUserMarksColorFilterImage);

      LinearLayout reminderFilterLayout = rootView.findViewById(R.id.otherUserMarksReminderFilterLayout);
      Spinner reminderFilter = rootView.findViewById(R.id.otherUserMarksReminderFilter);
      ImageView reminderFilterImage = rootView.findViewById(R.id.otherUserMarksReminderFilterImage);

      LinearLayout searchBtnLay = rootView.findViewById(R.id.otherUserMarksSearchBtnLay);
      ImageView searchBtnFromFilters = rootView.findViewById(R.id.otherUserMarksSearchBtnFromFilters);

      LinearLayout searchLayout = rootView.findViewById(R.id.otherUserMarksSearchLayout);
      ImageView searchBtn = rootView.findViewById(R.id.otherUserMarksSearchBtn);

      LinearLayout searchEditLayout = rootView.findViewById(R.id.otherUserMarksSearchEditLayout);
      EditText searchText = rootView.findViewById(R.id.otherUserMarksSearchText);
      ImageView searchProgress = rootView.findViewById(R.id.otherUserMarksSearchProgress);

      LinearLayout searchBtnDefaultLayout = rootView.findViewById(R.id.otherUserMarksSearchBtnDefaultLayout);
      ImageView searchBtnDefault = rootView.findViewById(R.id.otherUserMarksSearchBtnDefault);

      LinearLayout searchNavigationLayout = rootView.findViewById(R.id.otherUserMarksSearchNavigationLayout);
      TextView searchNavigationText = rootView.findViewById(R.id.otherUserMarksSearchNavigationText);
      ImageView searchNavigationNextBtn = rootView.findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
      ImageView searchNavigationPrevBtn = rootView.findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);

      LinearLayout searchCloseLay = rootView.findViewById(R.id.otherUserMarksSearchCloseLay);
      ImageView searchClose = rootView.findViewById(R.id.otherUserMarksSearchClose);

      ScrollView noMarksScrollView = rootView.findViewById(R.id.otherUserMarksNoMarksScrollView);
      LinearLayout noMarksTotalLayout = rootView.findViewById(R.id.otherUserMarksNoMarksTotalLayout);

      LinearLayout noMarksCaptionTopLayout = rootView.findViewById(R.id.otherUserMarksNoMarksCaptionTopLayout);

      LinearLayout noMarksReminderLayout = rootView.findViewById(R.id.otherUserMarksNoMarksReminderLayout);
      TextView noMarksReminderMessage = rootView.findViewById(R.id.otherUserMarksNoMarksReminderMessage);
      TextView noMarksReminderButtonHide = rootView.findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);

      TextView noMarksCaptionText = rootView.findViewById(R.id.otherUserMarksNoMarksCaptionText);
      LinearLayout noMarksAddMarkLayout = rootView.findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
      TextView noMarksAddMarkAddText = rootView.findViewById(R.id.otherUserMarksNoMarksAddMarkAddText);
      LinearLayout noMarksDummyBottomLayout = rootView.findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);

      TextView noMarksCaptionTextInvisible = rootView.findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);
      LinearLayout listViewLayout = rootView.findViewById(R.id.otherUserMarksListViewLayout);

      LinearLayout listViewUpFolderLayout = rootView.findViewById(R.id.otherUserMarksListViewUpFolderLayout);
      LinearLayout listViewCopyCutLayout = rootView.findViewById(R.id.otherUserMarksListViewCopyCutLayout);
      ListView listView = rootView.findViewById(R.id.otherUserMarksListView);

      LinearLayout sendMarkPanel = rootView.findViewById(R.id.otherUserMarksSendMarkPanel);
      Spinner dummySpinner = rootView.findViewById(R.id.otherUserMarksDummySpinner);

      ImageButton btnFlag = rootView.findViewById(R.id.otherUserMarksBtnFlag);
      ImageButton btnReminder = rootView.findViewById(R.id.otherUserMarksBtnReminder);

      LinearLayout markTextLayout = rootView.findViewById(R.id.otherUserMarksMarkTextLayout);
      EditTextWithKeyPrelistener markText = rootView.findViewById(R.id.otherUserMarksMarkText);

      ImageView menuImg = rootView.findViewById(R.id.otherUserMarksMenuImg);
      LinearLayout btnSendLayout = rootView.findViewById(R.id.otherUserMarksBtnSendLayout);
      ImageView btnSend = rootView.findViewById(R.id.otherUserMarksBtnSend);
      TextView sendMarkPanelReminderText = rootView.findViewById(R.id.otherUserMarksSendMarkPanelReminderText);

      ScrollView sendAttachmentsScrollView = rootView.findViewById(R.id.otherUserMarksSendAttachmentsScrollView);
      FlowLayout sendAttachmentsPanel = rootView.findViewById(R.id.otherUserMarksSendAttachmentsPanel);

      ImageView addMarkImg = rootView.findViewById(R.id.otherUserMarksAddMarkImg);
      LinearLayout preloaderLayout = rootView.findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
      ImageView preloaderImageView = rootView.findViewById(R.id.oneElementMarksFragmentPreloaderImageView);
      LinearLayout favoriteLayout = rootView.findViewById(R.id.otherUserMarksFavoriteLayout);
      ImageView favoriteImg = rootView.findViewById(R.id.otherUserMarksFavoriteImg);

      // Arguments must follow bindViews' parameter order exactly. Many neighbouring parameters
      // share types such as LinearLayout and ImageView, so swapping two of them would still
      // compile while binding the wrong view.
      this.markListView.bindViews(alarmsLayout, alarmImage, alarmCaption, alarmAnimationLayout, alarmAnimationCountText, baseLayout, filterLayout,
          dropFiltersImgLayout, dropFiltersImg, colorFilterLayout, colorFilter, colorFilterImage, reminderFilterLayout, reminderFilter,
          reminderFilterImage, searchBtnLay, searchBtnFromFilters, searchLayout, searchBtn, searchEditLayout, searchText, searchProgress,
          searchBtnDefaultLayout, searchBtnDefault, searchNavigationLayout, searchNavigationText, searchNavigationNextBtn,
          searchNavigationPrevBtn, searchCloseLay, searchClose, noMarksScrollView, noMarksTotalLayout, noMarksCaptionTopLayout,
          noMarksReminderLayout, noMarksReminderMessage, noMarksReminderButtonHide, noMarksCaptionText, noMarksAddMarkLayout,
          noMarksAddMarkAddText, noMarksDummyBottomLayout, noMarksCaptionTextInvisible, listViewLayout, listViewUpFolderLayout,
          listViewCopyCutLayout, listView, sendMarkPanel, dummySpinner, btnFlag, btnReminder, markTextLayout, markText, menuImg,
          btnSendLayout, btnSend, sendMarkPanelReminderText, sendAttachmentsScrollView, sendAttachmentsPanel, null, addMarkImg,
          preloaderLayout, preloaderImageView, favoriteLayout, favoriteImg);

      // Set only after binding succeeds, so later calls for the same root return at the first
      // check.
      this.initialized = true;
   }
   
   /**
    * Delegates to the list view's reloadMark; if no list view exists, it only logs.
    */
   public void showCreateFolderDialog() {
      if(this.markListView != null) {
         this.markListView.reloadMark();
      }
      else {
         SessionManager.logNullContract("elementMarksRepresentationController", "showCreateFolderDialog");
      }
   }
   
   /**
    * Clicks delivered to this listener have no effect.
    */
   @Override
   public void onClick(View view) {
   }
   
   @Override
   public void onPause() {
      super.onPause();
      // Every pause resets the list view and reloads it, after the base class has paused.
      if(this.markListView != null) {
         this.markListView.resetAndReload();
      }
      else {
         SessionManager.logNullContract("elementMarksRepresentationController", "onPause");
      }
   }
   
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Results for every request code, including 15 from the permission callback above, are
      // handed to the list view unchanged.
      if(this.markListView != null) {
         this.markListView.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      else {
         SessionManager.logNullContract("elementMarksRepresentationController", "onRequestPermissionsResult");
      }
   }
   
   @Override
   public void onResume() {
      super.onResume();
      if(this.markListView != null) {
         this.markListView.onResume();
      }
      else {
         SessionManager.logNullContract("elementMarksRepresentationController", "onResume");
      }
   }
   
   @Override
   public void onStart() {
      super.onStart();
      if(this.markListView != null) {
         this.markListView.onStart();
      }
      else {
         SessionManager.logNullContract("elementMarksRepresentationController", "onStart");
      }
   }
   
   @Override
   public void onStop() {
      super.onStop();
      if(this.markListView != null) {
         this.markListView.onStop();
      }
      else {
         SessionManager.logNullContract("elementMarksRepresentationController", "onStop");
      }
   }
   
   @Override
   public void onKeyboardShown(int keyboardHeight) {
      super.onKeyboardShown(keyboardHeight);
   }
   
   @Override
   public String describe() {
      String element = String.format("element=%d:%d", Integer.valueOf(this.elementSerId), Integer.valueOf(this.elementNumId));
      return String.format("OneElementMarksFragment>%s", element);
   }
   
   @Override
   public boolean consumeBackPress() {
      // The list view gets the first chance to handle back. The base class decides only when
      // goBack returns false or when no list view exists.
      if(this.markListView != null) {
         if(this.markListView.goBack()) {
            return true;
         }
      }
      else {
         SessionManager.logNullContract("elementMarksRepresentationController", "handleBackPressed");
      }

      return super.consumeBackPress();
   }
   
   @Override
   public boolean handleMessage(Message message) {
      // The list view's result is returned as is; without a list view the message is reported as
      // not handled.
      if(this.markListView != null) {
         return this.markListView.handleMessage(message);
      }
      SessionManager.logNullContract("elementMarksRepresentationController", "handleMessage");
      return false;
   }
   
   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // The value returned by the first call is passed as the second argument of the second call;
      // apart from the base call, nothing else happens here.
      long startTime = SessionManager.getLongStub("OEMF.onActivityCreated>", 0L);
      SessionManager.getLongStub("OEMF.onActivityCreated<", startTime);
   }
   
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if(this.markListView != null) {
         this.markListView.onActivityResult(requestCode, resultCode, data);
      }
      else {
         SessionManager.logNullContract("elementMarksRepresentationController", "onActivityResult");
      }
   }
   
   @Override
   public void onSelected(boolean currentTab) {
      if(this.markListView != null) {
         this.markListView.setLoadingVisible(currentTab);
      }
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      if(this.getContentView() == null) {
         View rootView = inflater.inflate(R.layout.other_user_marks_fragment_layout, container, false);
         this.initialized = false;
         this.setContentView(rootView);
         this.initViews(rootView, savedInstanceState);
      }
      else {
         this.clearContentView();
      }

      return this.getContentView();
   }
   
   /**
    * Passes the mark id to the list view's loadMarkState; logs when the list view is missing.
    */
   public void changeFiltersForMarkToBeVisible(int markId) {
      if(this.markListView != null) {
         this.markListView.loadMarkState(markId);
      }
      else {
         SessionManager.logNullContract("elementMarksRepresentationController", "changeFiltersForMarkToBeVisible");
      }
   }
   
   /**
    * Returns the list view's current folder, or -1 when no list view exists; the folderId field is
    * not read.
    */
   public int getFolderId() {
      int folder = -1;
      if(this.markListView != null) {
         folder = this.markListView.getCurrentFolderId();
      }

      return folder;
   }
}
