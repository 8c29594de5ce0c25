/*
 * Turns server datamaps into model objects (bridges, contacts, invitations, groups, locations,
 * supported bridge types and avatars) and passes them on through a DataNotifier. parseSubProfile
 * is the sign-in entry point: it parses the user's own profile and then calls the other parsers
 * for each section present, in a fixed order, so handshake progress runs from about 11 to 90 for
 * contacts and then 91 to 95 for groups. The only state shared across calls is the notifier set
 * through setDataNotifier, which must be in place before any method that notifies runs. Under
 * memory pressure, contact and group parsing either skip entries or retry the same index after an
 * OutOfMemoryError.
 */
package com.norverex.core.integration.jswitch;

import com.norverex.core.Log;
import com.norverex.core.constants.GroupAdminConstants;
import com.norverex.core.constants.OnlineConstants;
import com.norverex.core.integration.DataMap;
import com.norverex.core.model.bridge.Bridge;
import com.norverex.core.model.bridge.BridgeType;
import com.norverex.core.model.contact.ContactData;
import com.norverex.core.model.contact.ContactExtendedProfile;
import com.norverex.core.model.contact.Location;
import com.norverex.core.model.contact.LocationAccessControl;
import com.norverex.core.model.group.GroupContactsCollection;
import com.norverex.core.model.group.GroupData;
import com.norverex.core.util.IDUtil;
import com.norverex.core.util.MemoryMonitor;
import com.norverex.core.util.StringUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class DatamapHandler implements ProtocolConstants {
   /**
    * Log tag shared by every message in this class.
    */
   private final String TAG = "DatamapHandler";

   /**
    * Receiver of all parsed results; it stays null until setDataNotifier is called, and any parse
    * path that notifies would then fail with a NullPointerException.
    */
   DataNotifier mDataNotifier;

   /**
    * A bridge id of zero or less yields a plain contact through the one-argument constructor, so
    * callers pass -1 for the user's own contact list and a positive id for bridged contacts.
    */
   private ContactData createContactContainer(long aContactId, long aBridgeId) {
      ContactData contact;
      if (aBridgeId <= 0L) {
         contact = new ContactData(aContactId);
      } else {
         contact = new ContactData(aContactId, aBridgeId);
      }
      return contact;
   }


   /**
    * Builds one Bridge per entry, keyed by bridge id, and skips keys that IDUtil cannot parse
    * (-1). The vector starts with room for all entries, so it does not grow during the loop.
    */
   Vector parseBridge(DataMap mapData) {
      int size = mapData.size();
      Vector bridges = new Vector(size, size);
      String key;
      Bridge bridge;
      long id;

      for (int i = 0; i < size; i++) {
         key = mapData.getKeyAt(i);

         if ((id = IDUtil.parseId(key)) == -1) {
            Log.w(TAG, "Bridge datamap had an ID of -1.");
            continue;
         }

         DataMap bridgeInfo = mapData.getValueDataMap(key); // Has username, domain, bridge-type, and enabled
         bridge = new Bridge(id);

         // A missing bridge-type leaves the type id at -1.
         int type = bridgeInfo.getValueInt("bridge-type", -1);
         String enabled = bridgeInfo.getValueString("enabled");
         String username = bridgeInfo.getValueString("username");
         String domain = bridgeInfo.getValueString("domain");

         bridge.setBridgeTypeId(type);
         // Only the exact string "1" enables the bridge, so a missing or null value and "0" both
         // leave it disabled.
         bridge.setEnabled("1".equals(enabled));
         bridge.setUsername(username);
         bridge.setDomain(domain);

         bridges.addElement(bridge);
      }
      return bridges;
   }


   /**
    * Parses pending contact invitations.
    *
    * @param contacts
    * @return Vector of ContactInvite, or null if contacts is null
    */
   Vector parseContactAdd(DataMap contacts) {

      Vector contactPairs;

      if (contacts == null) {
         return null;
      }

      int size = contacts.size();
      contactPairs = new Vector(size, size);

      for (int i = 0; i < size; i++) {
         String key = contacts.getKeyAt(i);
         // Entries whose key is not a valid id are dropped, so the result can be shorter than the
         // map.
         long id = IDUtil.parseId(key);

         if (id == -1) {
            continue;
         }

         ContactData contact = new ContactData(id);
         DataMap contactInfo = contacts.getValueDataMap(key);

         String name = contactInfo.getValueString("name");
         String mesg = contactInfo.getValueString("mesg");
         String nickname = contactInfo.getValueString("nickname");
         String status = contactInfo.getValueString("status");

         // With no name, the invite still goes out but carries only the id and message; nickname
         // and status are applied only when a name is present.
         if (name != null) {
            contact.setUsername(name);
            contact.setNickName(nickname);
            contact.setStatusMessage(status);

            // The icon id is only logged here and is not stored on the contact.
            int iconId = contactInfo.getValueInt("Icon-Id", -1);
            Log.v(TAG, "handleContactAdd - " + contact.toString() + ", Icon-Id:" + iconId);
         }

         contactPairs.addElement(new ContactInvite(contact, mesg));
      }

      return contactPairs;
   }


   /**
    * Applies a partial update: each field is copied only when present, meaning not null for
    * strings and not -1 for ints, so fields missing from the map keep their current values on the
    * contact. The same method serves the full contact list, group updates and the user's own
    * profile.
    */
   void parseContactUpdate(ContactData data, DataMap contactInfo) {

      String status = contactInfo.getValueString("status");
      // OnlineConstants.get receives -1 when the key is missing; the null check below assumes it
      // can return null.
      OnlineConstants.OnlineStatus onlineStatus = OnlineConstants.get(contactInfo.getValueInt("online-status", -1));
      int deviceType = contactInfo.getValueInt("device-type", -1);
      int state = contactInfo.getValueInt("state", -1);
      String nickname = contactInfo.getValueString("nickname");
      String username = contactInfo.getValueString("username"); // Only applied to bridged contacts
      int privileges = contactInfo.getValueInt("privileges", -1);
      int reputation = contactInfo.getValueInt("rep", -1);

      DataMap extProfile = contactInfo.getValueDataMap("user_data.ext");
      DataMap userDataExtAcl = contactInfo.getValueDataMap("user_acl.ext");
      // The extended profile is replaced only when "user_data.ext" is present; the ACL map is
      // passed on even if it is null.
      if (extProfile != null) {
         parseExtendedProfile(data, extProfile, userDataExtAcl);
      }

      if (privileges != -1) {
         data.setPriviliges(privileges);
      }

      if (reputation != -1) {
         data.setReputation(reputation);
      }

      if (status != null) {
         data.setStatusMessage(status);
      }

      if (onlineStatus != null) {
         data.setOnlineStatus(onlineStatus);
      }

      if (deviceType != -1) {
         data.setDeviceType(deviceType);
      }

      if (nickname != null) {
         data.setNickName(nickname);
      }

      if (state != -1) {
         data.setState(state);
      }

      // CONTACT is read twice: -1 means absent and leaves the flag alone, 1 sets the contact as
      // personal, and any other value clears it.
      if (contactInfo.getValueInt("CONTACT", -1) != -1) {
         data.setPersonalContact(contactInfo.getValueInt("CONTACT", -1) == 1);
      }

      if (data.isBridgedContact() && username != null) {
         data.setUsername(username);
      }

      DataMap loc = contactInfo.getValueDataMap("user_data.loc");
      // Called even when "user_data.loc" is missing; parseUserLocation then returns without
      // touching the location.
      parseUserLocation(data, loc);
   }


   /**
    * Each top-level key is a bridge id, and its contacts sit under that key joined with
    * ".contacts". Passing the positive bridge id makes parseContactsList mark every contact
    * personal, set its username and then notify that the bridge's contacts arrived.
    */
   void parseBridgeContactsList(DataMap mapData) {
      int size = mapData.size();
      long id;
      DataMap map;

      for (int i = 0; i < size; i++) {
         String key = mapData.getKeyAt(i);

         if ((id = IDUtil.parseId(key)) == -1) {
            Log.w(TAG, "Bridge id was -1.");
            continue;
         }

         map = mapData.getValueDataMap(key + ".contacts");
         // An id of 0 still reaches parseContactsList, but createContactContainer then builds an
         // unbridged contact and the personal and username step is skipped.
         parseContactsList(map, id, null, false);
      }
   }


   /**
    * Parses a contact list in batches: contacts are gathered into a vector of capacity 32 and sent
    * to the notifier each time it fills, then the same vector is emptied and reused. Blocked ids
    * are matched against the list; any blocked id not found in it is still sent as a bare blocked
    * contact in the final batch. When bridgeId is not -1, a per-bridge completion notice follows.
    */
   void parseContactsList(DataMap contacts, long bridgeId, DataMap aBlockedContacts, boolean isInSigninState) {
      int i;
      long id;
      int iconId;

      if (contacts == null) {
         return;
      }

      Vector contactVector = new Vector(32, 32);
      Hashtable blockedVector = new Hashtable();

      if (aBlockedContacts != null) {
         // Blocked ids go into a Hashtable (id to id), so duplicates collapse to one entry and
         // removal on match below is constant time. A key that is not a number is logged and
         // skipped.
         for (i = 0; i < aBlockedContacts.size(); i++) {
            try {
               long blockedId = Long.parseLong(aBlockedContacts.getKeyAt(i));

               blockedVector.put(new Long(blockedId), new Long(blockedId));
            } catch (NumberFormatException e) {
               Log.e(TAG, "Couldn't parse blocked contact's identifier.", e);
            }
         }
      }

      int size = contacts.size();

      for (i = 0; i < size; i++) {

         // Update progress bar if handshake
         if (isInSigninState) {
            // Maps position to a handshake progress of 11 to 90. For example, with 100 contacts
            // and i = 50, 50/100 is 0.5, times 80 gives 40, plus 11 gives 51; the last index, 99,
            // gives 0.99 times 80, truncated to 79, plus 11, which is 90.
            int progress = (int) (((float) i / size) * 80.0F) + 11;
            mDataNotifier.notifyHandshakeStatusChange(2, progress);
         }
         try {
            id = IDUtil.parseId(contacts.getKeyAt(i));

            if (id == -1) {
               continue;
            }

            DataMap contactInfo = contacts.getValueDataMapAt(i);

            // Under memory pressure, only personal contacts are kept
            if (MemoryMonitor.getInstance().isMemoryLimited() || !MemoryMonitor.getInstance().isAvailableMemory()) {
               // Only entries with no CONTACT key are dropped; an entry with CONTACT = 0 is still
               // kept.
               if (contactInfo.getValueInt("CONTACT", -1) == -1) {
                  continue;
               }
            }

            ContactData data = createContactContainer(id, bridgeId);
            // Bridged contacts are always marked personal here, and their username is taken
            // directly from the map. The username rule inside parseContactUpdate applies only to
            // contacts it sees as bridged.
            if (bridgeId > 0) {
               data.setPersonalContact(true);
               data.setUsername(contactInfo.getValueString("username"));
            }

            // Store contact's avatar id (Icon-Id)
            iconId = contactInfo.getValueInt("Icon-Id", -1);
            if (iconId != -1) {
               data.setIconId(iconId);
            }

            // Use reusable parse method to parse out contact's details
            parseContactUpdate(data, contactInfo);

            // Blocked contact
            if (blockedVector != null && blockedVector.size() > 0) {
               // Removing the id on a match is what leaves only the unmatched blocked ids for the
               // loop after the list.
               if (blockedVector.remove(new Long(id)) != null) {
                  data.setBlocked(true);
               }
            }

            contactVector.addElement(data);

            // Send to UI so it starts loading!
            if (contactVector.size() == contactVector.capacity()) {
               mDataNotifier.notifyContactDetailsReceived(contactVector);
               contactVector.removeAllElements();
            }
         } catch (OutOfMemoryError e) {
            // When memory is already flagged as limited, the error is rethrown to the caller.
            // Otherwise isAvailableMemory is called and its return value is not used, and i--
            // makes the loop parse the same index again, so an entry can be retried more than
            // once.
            if (MemoryMonitor.getInstance().isMemoryLimited()) {
               throw e;
            } else {
               MemoryMonitor.getInstance().isAvailableMemory();
               // Retry this contact
               i--;
            }
         }
      }

      // The count logged is the size of the map, including entries that were skipped.
      Log.d(TAG, "handleDataMapContactsList: Parsed/Handled " + size + " contacts for bridge " + bridgeId + ".");

      Enumeration blockedEnum = blockedVector.elements();

      // Blocked contacts
      while (blockedEnum.hasMoreElements()) {
         // Blocked ids not found in the list are built as unbridged contacts (bridge id -1) with
         // only the id and the blocked flag set.
         ContactData contact = createContactContainer(((Long) blockedEnum.nextElement()).longValue(), -1);
         contact.setBlocked(true);
         contactVector.addElement(contact);
      }
      blockedVector.clear();

      if (contactVector.size() != 0) {
         mDataNotifier.notifyContactDetailsReceived(contactVector);
      }

      // The user's own list is parsed with bridgeId -1, so only bridge lists produce this notice.
      if (bridgeId != -1) {
         mDataNotifier.notifyBridgeContactsReceived(bridgeId);
      }

   }


   /**
    * Each top-level key is a group id, and its datamap mixes named fields with numeric keys, each
    * one a member's contact id. Each parsed group is sent as details first and then, if any were
    * kept, as its member list. Handshake progress moves from 91 up to 95.
    */
   void parseGroupSub(DataMap subGroup, boolean isInSigninState) {
      int i;
      MemoryMonitor memMonitor = MemoryMonitor.getInstance();

      // This check only logs; parsing goes ahead anyway.
      if (!memMonitor.isAvailableMemory()) {
         Log.w(TAG, "handleGroupSub(): Out of memory parsing groups.");
      }
      int size = subGroup.size();

      for (i = 0; i < size; i++) {

         // Update progress bar if handshake
         if (isInSigninState) {
            // For example, with 4 groups and i = 2, 2/4 is 0.5, times 5 gives 2.5, truncated to 2,
            // plus 91 gives 93.
            int progress = (int) (((float) i / size) * 5.0F) + 91;
            mDataNotifier.notifyHandshakeStatusChange(3, progress);
         }

         try {
            // Parse out group identifier
            long groupId = IDUtil.parseId(subGroup.getKeyAt(i));
            if (groupId == -1) {
               continue;
            }

            // Get subscribe group datamap
            DataMap singleGroup = subGroup.getValueDataMapAt(i);

            // Set new group data
            GroupData groupData = new GroupData(groupId, singleGroup.getValueString("name"));
            // Every group in this map is a subscription, so the flag is always true here.
            groupData.setIsSubscribed(new Boolean(true));

            Log.d(TAG, "Parsing group datamap '" + groupData.getGroupName() + "'");

            // Iterate and parse out all details
            int groupMemberCount = -1;
            int datamapSize = singleGroup.size();
            // Sized to the whole group map, which bounds the number of members it can hold.
            Vector groupContacts = new Vector(datamapSize);
            for (int currKey = 0; currKey < datamapSize; currKey++) {
               // Parse out datamap keyed string description
               String groupKey = singleGroup.getKeyAt(currKey);

               // Is it a numeric key?
               if (!StringUtil.isNumeric(groupKey)) {
                  // Parse main fields..
                  if (groupKey.equalsIgnoreCase("name")) {
                     // Nothing to parse here, name is set above already.
                  } else if (groupKey.equalsIgnoreCase("desc")) {
                     // Parse out group description from main region
                     String desc = singleGroup.getValueString("desc");
                     groupData.setGroupDescription(desc);
                     Log.d(TAG, "  -> Description set (main): " + desc);

                  } else if (groupKey.equalsIgnoreCase("Icon-Id")) {
                     // Parse out group avatar id
                     int iconId = singleGroup.getValueInt("Icon-Id", -1);
                     groupData.setIconId(iconId);
                     Log.d(TAG, "  -> Icon set (main): " + iconId);

                  } else if (groupKey.equalsIgnoreCase("owner")) {
                     // Parse out group owner's contact ID
                     long owner = singleGroup.getValueLong("owner", -1);
                     groupData.setOwnerId(owner);
                     Log.d(TAG, "  -> Owner set (main): " + owner);

                  } else if (groupKey.equalsIgnoreCase("attributes")) {
                     // This is the group's attributes, parse them out!
                     DataMap attr = singleGroup.getValueDataMap("attributes");
                     if (attr == null) {
                        // Skips to the next key of the group map when "attributes" is not itself a
                        // datamap.
                        continue;
                     }
                     // 1000 is outside any valid coordinate and marks a coordinate that has not
                     // been set; the location is built only when both have been replaced.
                     double latitude = 1000;
                     double longitude = 1000;

                     for (int j = 0; j < attr.size(); j++) {
                        try {
                           DataMap attrMap = attr.getValueDataMapAt(j);
                           // Parse out attribute type, determines how attribute is treated (and what data it contains)
                           int attributeKey = attrMap.getValueInt("attribute_type", -1);

                           switch (attributeKey) {
                              case 1: {
                                 // Description - long version
                                 String longDesc = attrMap.getValueString("data");
                                 groupData.setLongDescription(longDesc);
                                 Log.d(TAG, "  -> Long description set (attr): " + longDesc);
                              }
                              break;
                              case 5: {
                                 // Language ID
                                 int langId = attrMap.getValueInt("data", -1);
                                 groupData.setLanguageId(langId);
                                 Log.d(TAG, "  -> Language ID set (attr): " + langId);
                              }
                              break;

                              case 0:
                              case 2:
                              case 3:
                              case 4: {
                                 // Ignored attributes
                              }
                              break;

                              case 6:
                              case 7:
                              case 12:
                              case 14: {
                                 // Ignored attributes
                              }
                              break;

                              case 9: {
                                 // Geo location 1 (Latitude)
                                 latitude = attrMap.getValueDouble("data", 1000);
                              }
                              break;
                              case 10: {
                                 // Geo location 2 (Longitude)
                                 longitude = attrMap.getValueDouble("data", 1000);
                              }
                              break;

                              case 8: {
                                 // Icon (Group Avatar)
                                 int iconId = attrMap.getValueInt("data", -1);
                                 groupData.setIconId(iconId);
                                 Log.d(TAG, "  -> Icon set (attr): " + iconId);
                              }
                              break;

                              case 11: {
                                 // Premium group indicator
                                 if (attrMap.getValueInt("data", -1) != 0) {
                                    groupData.setIsPremium(new Boolean(true));
                                    Log.d(TAG, "  -> Premium flag set. (attr)");
                                    // This break leaves the switch, so a nonzero premium value
                                    // does not reach the adult/mature handling.
                                    break;
                                 }
                                 groupData.setIsPremium(new Boolean(false));
                                 Log.d(TAG, "  -> Premium flag unset. (attr)");
                              }
                              // An unset premium flag goes on to the adult/mature flags

                              case 13: {
                                 // Adult and mature flags
                                 int adult = attrMap.getValueInt("data", -1);
                                 if ((adult & 1) != 0) {
                                    groupData.setIsAdult(new Boolean(true));
                                    Log.d(TAG, "  -> Adult flag set. (attr)");
                                 } else {
                                    groupData.setIsAdult(new Boolean(false));
                                    Log.d(TAG, "  -> Adult flag unset. (attr)");
                                 }
                                 
                                 if ((adult & 2) != 0) {
                                    groupData.setIsMature(new Boolean(true));
                                    Log.d(TAG, "  -> Mature flag set. (attr)");
                                 } else {
                                    groupData.setIsMature(new Boolean(false));
                                    Log.d(TAG, "  -> Mature flag unset. (attr)");
                                 }
                              }
                              break;

                              case 15: {
                                 // Parse Tag #1
                                 String tag = attrMap.getValueString("data");
                                 if (tag != null) {
                                    groupData.setTag1(tag);
                                    Log.d(TAG, "  -> Set tag 1 (attr): " + tag);
                                 }
                              }
                              break;
                              case 16: {
                                 // Parse Tag #2
                                 String tag = attrMap.getValueString("data");
                                 if (tag != null) {
                                    groupData.setTag2(tag);
                                    Log.d(TAG, "  -> Set tag 2 (attr): " + tag);
                                 }
                              }
                              break;
                              case 17: {
                                 // Parse Tag #3
                                 String tag = attrMap.getValueString("data");
                                 if (tag != null) {
                                    groupData.setTag3(tag);
                                    Log.d(TAG, "  -> Set tag 3 (attr): " + tag);
                                 }
                              }
                              break;
                              case 18: {
                                 // Parse Tag #4
                                 String tag = attrMap.getValueString("data");
                                 if (tag != null) {
                                    groupData.setTag4(tag);
                                    Log.d(TAG, "  -> Set tag 4 (attr): " + tag);
                                 }
                              }
                              break;
                              case 19: {
                                 // Parse Tag #5
                                 String tag = attrMap.getValueString("data");
                                 if (tag != null) {
                                    groupData.setTag5(tag);
                                    Log.d(TAG, "  -> Set tag 5 (attr): " + tag);
                                 }
                              }
                              break;

                              case 20: {
                                 // Parse Categories
                                 int category = attrMap.getValueInt("data", -1);
                                 // The Integer is built before the -1 check, but it is only stored
                                 // when a category was given; cases 21 to 24 follow the same rule.
                                 Integer categoryObj = new Integer(category);
                                 if (category != -1) {
                                    groupData.setCategory1(categoryObj);
                                    Log.d(TAG, "  -> Set category 1 (attr): " + category);
                                 }
                              }
                              break;
                              case 21: {
                                 // Parse Categories
                                 int category = attrMap.getValueInt("data", -1);
                                 Integer categoryObj = new Integer(category);
                                 if (category != -1){
                                    groupData.setCategory2(categoryObj);
                                    Log.d(TAG, "  -> Set category 2 (attr): " + category);
                                 }
                              }
                              break;
                              case 22: {
                                 // Parse Categories
                                 int category = attrMap.getValueInt("data", -1);
                                 Integer categoryObj = new Integer(category);
                                 if (category != -1){
                                    groupData.setCategory3(categoryObj);
                                    Log.d(TAG, "  -> Set category 3 (attr): " + category);
                                 }
                              }
                              break;
                              case 23: {
                                 // Parse Categories
                                 int category = attrMap.getValueInt("data", -1);
                                 Integer categoryObj = new Integer(category);
                                 if (category != -1){
                                    groupData.setCategory4(categoryObj);
                                    Log.d(TAG, "  -> Set category 4 (attr): " + category);
                                 }
                              }
                              break;
                              case 24: {
                                 // Parse Categories
                                 int category = attrMap.getValueInt("data", -1);
                                 Integer categoryObj = new Integer(category);
                                 if (category != -1){
                                    groupData.setCategory5(categoryObj);
                                    Log.d(TAG, "  -> Set category 5 (attr): " + category);
                                 }
                              }
                              break;

                              default: {
                                 Log.w(TAG, "Unhandled attribute: " + attributeKey);
                              }
                              break;
                           }
                        } catch (NumberFormatException e) {
                           // Only NumberFormatException is caught per attribute; the remaining
                           // attributes of the group are still read.
                           Log.e(TAG, "Group attrbute key couldn't be parsed as a value.");
                        }
                     }

                     // Set geo-location only if both coordinates were given
                     if (latitude != 1000 && longitude != 1000) {
                        // The Location constructor takes longitude before latitude, the same order
                        // parseUserLocation uses.
                        groupData.setLocation(new Location(null, longitude, latitude, null, -1, null, null, null, 0));
                        Log.d(TAG, "  -> Location set (attr): " + latitude + ", " + longitude);
                     }
                  } else {
                     Log.w(TAG, "Unknown key type: " + groupKey);
                  }
               } else {
                  // Numeric keys are the ids of group members

                  if (groupMemberCount == -1) {
                     // The count stays -1 when the group map has no numeric keys, and setCount
                     // then receives -1.
                     groupMemberCount = 0;
                  }
                  groupMemberCount++; // Counted even when members are not loaded
                  // When memory runs short, members already collected are dropped and no more are
                  // added, but counting continues. The group is still announced with its full
                  // member count and without a member list.
                  if (!memMonitor.isAvailableMemory() || memMonitor.isMemoryLimited()) {
                     if (groupContacts.size() != 0) {
                        Log.w(TAG, "Memory limitation in group '" + groupData.getDisplayName() + "', will not be loaded.");
                        groupContacts.removeAllElements();
                     }
                     continue;
                  }

                  // The key passed StringUtil.isNumeric above; a value too large for a long would
                  // still throw here.
                  long contactId = Long.parseLong(groupKey);
                  DataMap contactMap = singleGroup.getValueDataMapAt(currKey);

                  // Parse out as group admin; normal member when not given
                  GroupAdminConstants.GroupAdminStatus adminStatus = GroupAdminConstants.GROUP_ACTION_NORMAL_MEMBER;

                  if (contactMap != null) {
                     String adminFlag = contactMap.getValueString("capabilities");
                     if (adminFlag != null) {
                        // A capabilities string that is not an integer throws
                        // NumberFormatException, which nothing in this method catches, so
                        // parseGroupSub stops there.
                        adminStatus = GroupAdminConstants.get(Integer.parseInt(adminFlag));
                     }
                  }

                  // Create a GroupContact and send at the end.
                  GroupContactsCollection.GroupContact groupContact = new GroupContactsCollection.GroupContact(contactId);
                  groupContact.setAdminStatus(adminStatus);

                  groupContacts.addElement(groupContact);
               }
            }
            // The member count is kept even if the member vector was emptied on memory issues
            groupData.setCount(groupMemberCount);

            mDataNotifier.notifyGroupDetailsReceived(groupData);

            // Inform listeners about any group contacts
            if (groupContacts.size() > 0) {
               mDataNotifier.notifyGroupContactsReceived(groupData, groupContacts);
            }

         } catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory parsing groups. Exception handle attempt.");
            // If memory is still limited after the error, all remaining groups are abandoned.
            // Otherwise the same group index is tried again after calling isAvailableMemory.
            if (memMonitor.isMemoryLimited()) {
               Log.d(TAG, "Not enough memory was freed to parse even group names.");
               return;
            }
            memMonitor.isAvailableMemory();
            // Retry this group
            i--;
         }
      }
   }

    
   /**
    * Handles a single group event. It sends the group details if a description is present, then
    * the details of one affected contact if given, then a join or leave notice chosen by "type".
    * Nothing is processed while memory is limited.
    */
   void parseGroupUpdate(DataMap map) {
      if (MemoryMonitor.getInstance().isMemoryLimited()) {
         return;
      }
      GroupData targetGroup;

      long groupId = map.getValueLong("group-id", -1);
      if (groupId < 0) {
         Log.w(TAG, "handleDataMapGroupUpdate(): Invalid group ID - less than 0.");
         return;
      }

      // Parse and notify of group details, if present
      targetGroup = new GroupData(groupId, map.getValueString("name"));
      String groupDes = map.getValueString("desc");
      if (groupDes != null) {
         targetGroup.setGroupDescription(groupDes);
         mDataNotifier.notifyGroupUpdated(targetGroup);
      }

      // Unlike group-id, the contact id arrives as a string and goes through IDUtil; without a
      // valid one, no contact details and no join or leave notice are sent.
      long contactId = IDUtil.parseId(map.getValueString("contact-id"));
      if (contactId == -1) {
         return;
      }

      DataMap contactData = map.getValueDataMap("contacts");
      if (contactData != null) {
         // Only the first entry is read; any extra entries are logged and ignored.
         DataMap contactInfo = contactData.getValueDataMapAt(0);
         if (contactInfo != null) {
            if(contactData.size() > 1){
               Log.w(TAG, "handleDataMapGroupUpdate(): > 1 contact provided in datamap");
            }
            // The contact is built from contact-id, not from the key of the entry in "contacts".
            ContactData targetContact = new ContactData(contactId);
            parseContactUpdate(targetContact, contactInfo);
            Log.d(TAG, "handleDataMapGroupUpdate(): Received contact: " + targetContact.getDisplayName());
            mDataNotifier.notifyContactDetailsReceived(targetContact);
         }
      }

      // Join or leave?
      int type = map.getValueInt("type", -1);
      switch (type) {
         case 0: { // Joined group
            // Sets the count to 1 on this fresh GroupData; it carries the size of the change, not
            // the group's total.
            targetGroup.setCount(1); // Notify client of group member count increase
            mDataNotifier.notifyGroupContactJoined(targetGroup, new GroupContactsCollection.GroupContact(contactId));
         }
         break;

         case 1: { // Left group
            mDataNotifier.notifyGroupContactLeft(targetGroup, contactId);
         }
         break;

         default: {
            Log.w(TAG, "handleDataMapGroupUpdate(): Wrong GROUP_UPDATE type: " + type);
         }
      }
   }

   /**
    * Used to parse out subscription when contact is logged in.
    *
    * @param map     Parent map of subscription datamap
    * @param isInSigninState
    * @return the user's own ContactData, or null if no sub-id is present
    */
   ContactData parseSubProfile(DataMap map, boolean isInSigninState) {
      ContactData contactData = null;

      // Handle sub-profile data
      if (map.getValueLong("sub-id", -1) > 0) {
         // A sub-id of 0, negative or missing skips the own-profile part, and null is returned;
         // the other sections below are still parsed.
         ContactData data = new ContactData(map.getValueLong("sub-id", -1));

         // Set main contact elements, for 'me'
         data.setNumberOfRelationships(1); // handle my details
         data.setNumunreadMessages(0);
         // The same partial-update rules as for other contacts apply to the user's own map.
         parseContactUpdate(data, map);
         contactData = data;

         // Parse Facebook key
         DataMap facebook = map.getValueDataMap("user_data.extbridge.pending");
         if (facebook != null) {
            String key = facebook.getValueString("f_req");
            // Only a key exactly 32 characters long is passed on; any other "f_req" value is
            // silently dropped.
            if ((key != null) && key.length() == 32) {
               mDataNotifier.notifyFacebookKeyReceived(key);
            }
         }
      }

      // Contacts list
      DataMap mapData = map.getValueDataMap("contacts");
      if (mapData != null) {
         DataMap blocked_contacts = map.getValueDataMap("blocked");
         // Contacts are parsed before groups, which keeps the two progress ranges (11 to 90, then
         // 91 to 95) in increasing order.
         parseContactsList(mapData, -1, blocked_contacts, isInSigninState);
      }

      mapData = map.getValueDataMap("bridge");
      if (mapData != null) {
         // Each bridge is announced on its own, in map order.
         Vector bridges = parseBridge(mapData);
         for (int i = 0; i < bridges.size(); i++) {
            mDataNotifier.notifyBridgeDetailsReceived((Bridge) bridges.elementAt(i));
         }
      }

      mapData = map.getValueDataMap("user_data.extbridge");
      if (mapData != null) {
         parseExtendedBridgeData(mapData);
      }

      // Pending contact invites
      mapData = map.getValueDataMap("contact_add");
      if (mapData != null) {
         // parseContactAdd returns null only for a null map, which was already excluded here; the
         // null check covers that case.
         Vector invites = parseContactAdd(mapData);
         if (invites != null) {
            for (int i = 0; i < invites.size(); i++) {
               ContactInvite pair = (ContactInvite) invites.elementAt(i);
               mDataNotifier.notifyContactInvitationReceived(pair.mContact, pair.mMessage);
            }
         }
      }

      // Group subscriptions
      mapData = map.getValueDataMap("group_sub");
      if (mapData != null) {
         parseGroupSub(mapData, isInSigninState);
      }

      // Notify of location ACL access
      mapData = map.getValueDataMap("user_acl");
      if (mapData != null) {
         LocationAccessControl acl = parseUserAcl(mapData);
         if (acl != null) {
            mDataNotifier.notifyLocationAccessReceived(acl);
         }
      }

      mapData = map.getValueDataMap("supported_services");
      if (mapData != null) {
         // A non-null map always gives a table, possibly empty, so this notifies whenever
         // "supported_services" is present.
         Hashtable supportedBridges = parseSupportedBridges(mapData);
         if (supportedBridges != null) {
            mDataNotifier.notifyListOfSupportedBridgesReceived(supportedBridges);
         }
      }

      return contactData;
   }


   /**
    * Notifies the last server state of each bridge keyed "b1" to "b9".
    *
    * @param extBridgeData
    */
   void parseExtendedBridgeData(DataMap extBridgeData) {
      for (int i = 0; i < extBridgeData.size(); i++) {
         String key = extBridgeData.getKeyAt(i);
         // Matches only two-character keys that start with 'b' and are not "b0". The second
         // character must be a digit, or Integer.parseInt throws; for example "b3" gives bridge
         // number 3.
         if (key.charAt(0) == 'b' && key.length() == 2 && !key.equals("b0")) {
            DataMap bridge = extBridgeData.getValueDataMap(key);
            int bridgeIdNumber = Integer.parseInt(key.substring(1));
            String lastNickname = bridge.getValueString("nicknameoutline");
            String lastStatus = bridge.getValueString("statusoutline");
            // The last state defaults to 0 when missing, while the nickname and status default to
            // null.
            int lastState = bridge.getValueInt("state", 0);
            Log.e(TAG, "Bridge " + bridgeIdNumber + "'s last state: " + lastState + ", Nick: " + lastNickname + ", status: " + lastStatus);
            mDataNotifier.notifyBridgeServerState(bridgeIdNumber, lastNickname, lastStatus, lastState);
         }
      }


   }


   /**
    * Parses the extended profile ("user_data.ext") and sets it on the contact.
    */
   void parseExtendedProfile(ContactData data, DataMap userDataExt, DataMap extAcl) {
      // Builds a new extended profile from the map and replaces the contact's profile outright, so
      // fields missing from the map become -1 or null rather than keeping older values. The extAcl
      // argument is accepted but not read here.
      String name1 = userDataExt.getValueString("name1");
      String name2 = userDataExt.getValueString("name2");
      String name3 = userDataExt.getValueString("name3");
      String about = userDataExt.getValueString("about"); // Description of user
      int sex = userDataExt.getValueInt("sex", -1);
      int relationStatus = userDataExt.getValueInt("relstatus", -1);
      int after = userDataExt.getValueInt("after", -1);

      int utcOffset = userDataExt.getValueInt("utc_offset", -1);

      // Date of Birth
      int dobDay = userDataExt.getValueInt("dob_d", -1);
      int dobMonth = userDataExt.getValueInt("dob_m", -1);
      int dobYear = userDataExt.getValueInt("dob_y", -1);
      int dobFlag = userDataExt.getValueInt("dob_flags", -1);

      // Spoken language
      int spokenLang = userDataExt.getValueInt("lang", -1);

      // Search opt out
      int optOut = userDataExt.getValueInt("optout", -1);

      // Urls
      DataMap urlMap = userDataExt.getValueDataMap("urls");
      String[] urls = null;
      if (urlMap != null) {
         // The array holds every value of the map in key order, so a map with no entries gives an
         // empty array, while no "urls" map at all leaves it null; tags below follow the same
         // rule.
         urls = new String[urlMap.size()];

         for (int i = 0; i < urlMap.size(); ++i) {
            urls[i] = urlMap.getValueString(urlMap.getKeyAt(i));
         }
      }

      // Tags (interests, talents etc)
      DataMap tagMap = userDataExt.getValueDataMap("tags");
      String[] tags = null;
      if (tagMap != null) {
         tags = new String[tagMap.size()];

         for (int i = 0; i < tagMap.size(); ++i) {
            tags[i] = tagMap.getValueString(tagMap.getKeyAt(i));
         }
      }

      // Home Location
      Location homeLocation = null;
      DataMap locationMap = userDataExt.getValueDataMap("home.loc");
      if (locationMap != null) {
         String locName = locationMap.getValueString("name");
         String locCountry = locationMap.getValueString("country");
         // A missing lat or lon stays at the 1000 sentinel and a missing accuracy stays at -1; the
         // place name fills two of the Location arguments.
         double locLat = locationMap.getValueDouble("lat", 1000);
         double locLon = locationMap.getValueDouble("lon", 1000);
         double locAccuracy = locationMap.getValueDouble("accuracy", -1);

         homeLocation = new Location("", locLon, locLat, locName, locAccuracy, "", locName, locCountry, 0);
      }

      ContactExtendedProfile extProfile = new ContactExtendedProfile();
      extProfile.setFirstName(name1);
      extProfile.setMiddleName(name2);
      extProfile.setSurname(name3);
      extProfile.setAbout(about);
      extProfile.setUrls(urls);
      extProfile.setTags(tags);
      extProfile.setUtcOffset(utcOffset);
      extProfile.setSex(sex);
      extProfile.setRelationshipStatus(relationStatus);
      extProfile.setAfter(after);
      extProfile.setDateOfBirth(dobDay, dobMonth, dobYear); // Set before DOB flag
      extProfile.setDateOfBirthFlag(dobFlag);
      extProfile.setHomeLocation(homeLocation);
      extProfile.setSpokenLanguage(spokenLang);
      // Only the value 1 opts out; a missing value (-1) or 0 keeps the user searchable.
      extProfile.setSearchOptOut(optOut == 1);
      data.setExtendedProfile(extProfile);
   }

   /**
    * Parses a contact avatar datamap.
    *
    * @param map
    */
   ContactIcon parseIcon(DataMap map) {
      String userName = map.getValueString("username");
      int bridgeId = map.getValueInt("bridgeid", -1);
      String checksum = map.getValueString("checksum");

      // The last value of the datamap is the raw icon data
      byte[] avatarPayload = map.getValueAt(map.size() - 1).toByteArray();
      // A missing bridgeid is reported as -1.
      Log.d(TAG, "handleIconDataMap: Received avatar for '" + userName + "' on bridge " + bridgeId + " containing no. of bytes " + avatarPayload.length + " checksum=" + checksum);

      return new ContactIcon(userName, bridgeId, checksum, avatarPayload);
   }

   /**
    * Returns a table of BridgeType instances keyed by bridge type id.
    *
    * @param bridges
    */
   Hashtable parseSupportedBridges(DataMap bridges) {
      Hashtable supportedBridges;

      if (bridges == null) {
         return null;
      }

      // Each key must be an integer string, or Integer.parseInt throws and the whole table is
      // lost. The table keys are Long, so lookups must use a Long; an Integer key never matches.
      supportedBridges = new Hashtable();
      for (int i = 0; i < bridges.size(); i++) {
         int id = Integer.parseInt(bridges.getKeyAt(i));
         DataMap bridge = bridges.getValueDataMapAt(i);

         String bridgeName = bridge.getValueString("service");
         String bridgeDescription = bridge.getValueString("desc");
         // Capabilities and avatar size default to 0 when missing.
         int bridgeCapabilities = bridge.getValueInt("capability", 0);
         int avatarWidth = bridge.getValueInt("avatar-width", 0);
         int avatarHeight = bridge.getValueInt("avatar-height", 0);
         String avatarMime = bridge.getValueString("avatar-type");

         // Arguments go to BridgeType in the order id, name, description, capabilities, height,
         // width, mime type.
         supportedBridges.put(new Long(id), new BridgeType(id, bridgeName, bridgeDescription, bridgeCapabilities, avatarHeight, avatarWidth, avatarMime));
      }
      return supportedBridges;
   }


   /**
    * Location ACL data comes in as an integer code ("a"), defaulting to 14.
    */
   LocationAccessControl parseUserAcl(DataMap acl) {
      DataMap loc = acl.getValueDataMap("loc");
      // Returns null when the map has no "loc" section, and parseSubProfile then sends no access
      // notice.
      return loc == null ? null : new LocationAccessControl(loc.getValueInt("a", 14));
   }


   /**
    * Sets the location on the contact. An empty datamap clears it.
    */
   void parseUserLocation(ContactData data, DataMap loc) {
      // A missing map leaves the contact's location unchanged, which differs from an empty map.
      if (loc == null) {
         return;
      }
      if (loc.isEmpty()) {
         data.setLocation(null);
      } else {
         String lonStr = loc.getValueString("lon");
         String latStr = loc.getValueString("lat");

         // lat. and long. may not be initialised
         if (lonStr == null || latStr == null) {
            Location location = new Location(loc.getValueString("src"),
                    1000, // Initialise invalid
                    1000, // Initialise invalid
                    loc.getValueString("name"),
                    -1, // Initialise invalid
                    loc.getValueString("localname"),
                    loc.getValueString("area"),
                    loc.getValueString("country"),
                    loc.getValueDouble("time", -1));
            data.setLocation(location);
         } else {
            // Set up the location. Use a default double value of 1000 in the case that the location
            // is empty or does not have a proper long or lat
            Location location = new Location(loc.getValueString("src"),
                    loc.getValueDouble("lon", 1000),
                    loc.getValueDouble("lat", 1000),
                    loc.getValueString("name"),
                    loc.getValueDouble("accuracy", -1),
                    loc.getValueString("localname"),
                    loc.getValueString("area"),
                    loc.getValueString("country"),
                    loc.getValueDouble("time", -1));
            data.setLocation(location);
         }
      }
   }

   public void setDataNotifier(DataNotifier dataNotifier) {
      mDataNotifier = dataNotifier;
   }

   /**
    * Pairs an invited contact with the message sent with the invitation; parseSubProfile unpacks
    * it straight into notifyContactInvitationReceived.
    */
   class ContactInvite {
      final ContactData mContact;
      final String mMessage;

      public ContactInvite(ContactData contactData, String message) {
         mContact = contactData;
         mMessage = message;
      }
   }

   /**
    * Holds one parsed avatar: the username and bridge id it belongs to, the checksum sent with it,
    * and the raw image bytes.
    */
   class ContactIcon {
      final String mUserName;
      final String mChecksum;
      final byte[] mAvatarPayload;
      final int mBridgeId;

      public ContactIcon(String username, int bridgeId, String checksum, byte[] payload) {
         mUserName = username;
         mChecksum = checksum;
         mAvatarPayload = payload;
         mBridgeId = bridgeId;
      }
   }
}
