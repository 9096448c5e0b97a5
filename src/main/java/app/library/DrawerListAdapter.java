/*
 * Backs an expandable navigation drawer. Group rows come from the supplied GroupItem list, and the
 * child rows of groups 2, 3, 6, 7 and 8 come from fixed string lists built in the constructor.
 * getChildrenCount and getChildView branch on the same group positions, so the two must change
 * together. The first child of group 7 shows a contact block with map, mail and dial actions
 * instead of a title. Group and child ids are plain positions, getChild returns null, and
 * openClassification and openNewspaper start screens from a chosen index.
 */
package app.library;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.download.KeyValue;
import app.download.Session;
import data.GroupItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import tw.edu.galverex.viis.ntl_vilib.ClassificationActivity;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;
import tw.edu.galverex.viis.ntl_vilib.R;

public class DrawerListAdapter extends BaseExpandableListAdapter {

  public Context context;
  /**
   * Held by reference, not copied. Its size is the group count, and each item's hasChild decides
   * whether that group can expand.
   */
  public List<GroupItem> groups;
  /**
   * The constructor leaves this null; openClassification passes whatever it holds at call time.
   */
  public List<KeyValue> classifications;
  /**
   * Children of group 2, in add order, so list index equals child position.
   */
  public List<String> menuItems;
  /**
   * Children of group 3.
   */
  public List<String> libraryTypes;
  /**
   * Children of group 7. Index 0 is an empty placeholder because that child shows the contact
   * block, not a title.
   */
  public List<String> helpItems;
  /**
   * Children of group 6; openNewspaper maps a child index back to a name in this list.
   */
  public List<String> newspaperNames;
  /**
   * Children of group 8.
   */
  public List<String> serviceItems;

  /**
   * Created once from the constructor's context and reused for every group and child view.
   */
  public LayoutInflater inflater;

  /**
   * Child counts follow from the adds below: 4 menu items, 3 library types, 5 newspapers, 4 help
   * rows and 3 service rows.
   */
  public DrawerListAdapter(Context context, List<GroupItem> groups) {
    this.context = context;
    this.groups = groups;
    this.inflater = LayoutInflater.from(context);
    menuItems = new ArrayList<String>();
    menuItems.add(context.getString(R.string.btn_find_books));
    menuItems.add(context.getString(R.string.btn_new_books));
    menuItems.add(context.getString(R.string.btn_topics));
    menuItems.add(context.getString(R.string.btn_popular_resource));

    libraryTypes = new ArrayList<String>();
    libraryTypes.add("即時新聞臺");
    libraryTypes.add("兒童/青少年臺");
    libraryTypes.add("一般大眾臺");

    newspaperNames = new ArrayList<String>();
    newspaperNames.add("聯合報");
    newspaperNames.add("自由時報");
    newspaperNames.add("中國時報");
    newspaperNames.add("ETtoday新聞雲");
    newspaperNames.add("蘋果日報");

    helpItems = new ArrayList<String>();
    helpItems.add("");
    helpItems.add("常見問題");
    helpItems.add("意見反映");
    helpItems.add("操作說明");

    serviceItems = new ArrayList<String>();
    serviceItems.add("輔具介紹");
    serviceItems.add("活動報名");
    serviceItems.add("問卷調查");
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    // Every child row reports itself selectable, including the contact block of group 7.
    return true;
  }

  /**
   * Only builds a KeyValue from the pair; it does not add it to the classifications field.
   */
  public final KeyValue newClassification(String key, String value) {
    KeyValue kv = new KeyValue();
    kv.key = key;
    kv.value = value;
    return kv;
  }

  @Override
  public int getGroupCount() {
    // Dereferences groups directly, so a null list throws here even though getGroup checks for
    // null.
    return groups.size();
  }

  public final boolean isLoggedIn() {
    // True only when a session singleton exists and its user id is non-empty; getInstance is
    // called twice, once for the null check and once for the id.
    return Session.getInstance() != null &&
        !TextUtils.isEmpty(Session.getInstance().getUserId());
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    // A group with children but no matching list still reports 1 child. For example, group 6 gives
    // 5, while a child-bearing group 4 gives 1, and getChildView then returns that child's view
    // with no text set.
    if (groups.get(groupPosition).hasChild()) {
      if (groupPosition == 2 && menuItems != null && menuItems.size() != 0) {
        return menuItems.size();
      }
      if (groupPosition == 3 && libraryTypes != null && libraryTypes.size() != 0) {
        return libraryTypes.size();
      }
      if (groupPosition == 6 && newspaperNames != null && newspaperNames.size() != 0) {
        return newspaperNames.size();
      }
      if (groupPosition == 7 && helpItems != null && helpItems.size() != 0) {
        return helpItems.size();
      }
      if (groupPosition == 8 && serviceItems != null && serviceItems.size() != 0) {
        return serviceItems.size();
      }

      return 1;
    } else {
      // Zero children means the group cannot expand.
      return 0;
    }
  }

  @Override
  public GroupItem getGroup(int groupPosition) {
    if (groups != null)
      return groups.get(groupPosition);
    else
      return null;
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    // Always null; child text is read from the fixed lists by position inside getChildView.
    return null;
  }

  @Override
  public long getGroupId(int groupPosition) {
    // Ids are positions; hasStableIds returns false, so the list does not rely on them surviving
    // data changes.
    return groupPosition;
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    return childPosition;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    // convertView is ignored and a new row is inflated on every call, so the holder tag is never
    // read back here. The null root means the layout's own root layout parameters are not resolved
    // against a parent.
    convertView = inflater.inflate(R.layout.expand_list_item_entry, null);
    GroupViewHolder viewHolder = new GroupViewHolder();
    viewHolder.titleView = (TextView) convertView.findViewById(R.id.list_item_entry_title);
    viewHolder.indicatorView = (ImageView) convertView.findViewById(R.id.expand_indicator);
    convertView.setTag(viewHolder);

    viewHolder.titleView.setText(groups.get(groupPosition).getTitle());

    // Hidden first and shown only for groups with children, so leaf groups never show an arrow.
    viewHolder.indicatorView.setVisibility(View.GONE);
    if (groups.get(groupPosition).hasChild()) {
      viewHolder.indicatorView.setVisibility(View.VISIBLE);

      //依展開狀態切換箭頭圖示與說明
      if (isExpanded) {
        viewHolder.indicatorView.setImageResource(R.drawable.ic_keyboard_arrow_up);
        // Screen readers hear the title plus a phrase that gives the expanded or collapsible
        // state. Groups without children get no description and are read from their text.
        convertView.setContentDescription(groups.get(groupPosition).getTitle() + "次選單已展開");
      } else {
        viewHolder.indicatorView.setImageResource(R.drawable.ic_keyboard_arrow_down);
        convertView.setContentDescription(groups.get(groupPosition).getTitle() + "有次選單可展開");
      }
    }

    return convertView;
  }

  @Override
  public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    // Same fresh inflation as getGroupView; each call builds a new child row and new listeners.
    convertView = inflater.inflate(R.layout.adapter_child_drawer_list, null);
    ChildViewHolder viewHolder = new ChildViewHolder();
    viewHolder.titleView = (TextView) convertView.findViewById(R.id.child_list_item_title);
    viewHolder.infoLayout = (LinearLayout) convertView.findViewById(R.id.child_list_item_info);
    viewHolder.addressView = (TextView) convertView.findViewById(R.id.child_item_address);
    viewHolder.emailView = (TextView) convertView.findViewById(R.id.child_item_email);
    viewHolder.phoneView = (TextView) convertView.findViewById(R.id.child_item_phone);
    convertView.setTag(viewHolder);

    if (groups.get(groupPosition).hasChild()) {
      // A 1-based ordinal, so childPosition 0 becomes "1".
      String child_content_description = String.valueOf(childPosition + 1);
      if (groupPosition == 2 && menuItems != null && menuItems.size() != 0) {
        String title = menuItems.get(childPosition);
        viewHolder.titleView.setText(title);
        // For childPosition 2 with title T, the description becomes the prefix character followed
        // by "3 T".
        viewHolder.titleView.setContentDescription("之" + child_content_description + " " + title);
        viewHolder.titleView.setVisibility(View.VISIBLE);
        viewHolder.infoLayout.setVisibility(View.GONE);
      } else if (groupPosition == 3 && libraryTypes != null && libraryTypes.size() != 0) {
        String title = libraryTypes.get(childPosition);
        viewHolder.titleView.setText(title);
        viewHolder.titleView.setContentDescription("之" + child_content_description + " " + title);
        viewHolder.titleView.setVisibility(View.VISIBLE);
        viewHolder.infoLayout.setVisibility(View.GONE);
      } else if (groupPosition == 6) {
        String title = newspaperNames.get(childPosition);
        viewHolder.titleView.setText(title);
        viewHolder.titleView.setContentDescription("之" + child_content_description + " " + title);
        viewHolder.titleView.setVisibility(View.VISIBLE);
        viewHolder.infoLayout.setVisibility(View.GONE);
      } else if (groupPosition == 7) {
        // Group 7 starts with the info block visible; the else branch below switches back to a
        // plain title for help rows.
        viewHolder.titleView.setVisibility(View.GONE);
        viewHolder.infoLayout.setVisibility(View.VISIBLE);

        if (childPosition == 0) {
          viewHolder.addressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // The map intent is limited to one maps package. resolveActivity returns null when
              // that package is absent, so the tap does nothing instead of throwing
              // ActivityNotFoundException.
              Uri gmmIntentUri = Uri.parse("geo:0.0,0.0?q=示範地點");
              Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
              mapIntent.setPackage("com.google.android.apps.maps");
              if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(mapIntent);
              }
            }
          });
          viewHolder.emailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // ACTION_SENDTO with a mailto: URI resolves only to mail composers.
              Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
              emailIntent.setData(Uri.parse("mailto:contact@mail.example"));
              if (emailIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(emailIntent);
              }
            }
          });
          viewHolder.phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // ACTION_DIAL only opens the dialer with the number filled in. It places no call and
              // needs no call permission.
              Intent dialIntent = new Intent(Intent.ACTION_DIAL);
              dialIntent.setData(Uri.parse("tel:+886-2-00000000"));
              if (dialIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(dialIntent);
              }
            }
          });
        } else {
          // Help rows 1 to 3 show a title but get no ordinal content description, unlike the other
          // groups.
          String title = helpItems.get(childPosition);
          viewHolder.titleView.setText(title);
          viewHolder.titleView.setVisibility(View.VISIBLE);
          viewHolder.infoLayout.setVisibility(View.GONE);
        }
      } else if (groupPosition == 8) {
        String title = serviceItems.get(childPosition);
        viewHolder.titleView.setText(title);
        viewHolder.titleView.setContentDescription("之" + child_content_description + " " + title);
        viewHolder.titleView.setVisibility(View.VISIBLE);
        viewHolder.infoLayout.setVisibility(View.GONE);
      }
    }

    return convertView;
  }

  public void openClassification(int index) {
    // The list goes in as a Serializable extra. The cast throws ClassCastException if its runtime
    // type is not Serializable; a null list passes the cast.
    Bundle b = new Bundle();
    b.putInt("position", index);
    b.putSerializable("classificationList", (Serializable) classifications);
    Intent intent = new Intent();
    intent.putExtras(b);
    intent.setClass(context, ClassificationActivity.class);
    context.startActivity(intent);
  }

  public void openNewspaper(int index) {
    // Valid indices are 0 to 4. The newspaper's name, not its index, is passed on.
    LibraryNavigator.openNewspaper(context, newspaperNames.get(index));
  }

  /**
   * Tagged onto each row; nothing in this class reads the tags back.
   */
  public class GroupViewHolder {
    public TextView titleView;
    public ImageView indicatorView;
  }

  public class ChildViewHolder {
    public TextView titleView;
    public LinearLayout infoLayout;
    public TextView addressView;
    public TextView emailView;
    public TextView phoneView;
  }
}
